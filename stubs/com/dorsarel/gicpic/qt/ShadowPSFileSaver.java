// Stand-in for the Qt C++ side (see QtSide): receives the androidCallQt_* natives of PSFileSaver.
package com.dorsarel.gicpic.qt;

import com.dorsarel.gicpic.PSFileSaver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PSFileSaver.class)
public class ShadowPSFileSaver
{
    @Implementation
    protected void androidCallQt_SaveFileCallback(int result, String filePath, String notes)
    {
        QtSide.call("androidCallQt_SaveFileCallback", result, filePath, notes);
    }
}
