// Stand-in for the Qt C++ side (see QtSide): receives the androidCallQt_* natives of PSStoreAccessor.
package com.dorsarel.gicpic.qt;

import com.dorsarel.gicpic.PSStoreAccessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PSStoreAccessor.class)
public class ShadowPSStoreAccessor
{
    @Implementation
    protected void androidCallQt_PayCallback(String payMethod, String commodity, int startTimeInSeconds, int osType, int userId, int result, String notes)
    {
        QtSide.call("androidCallQt_PayCallback", payMethod, commodity, startTimeInSeconds, osType, userId, result, notes);
    }
}
