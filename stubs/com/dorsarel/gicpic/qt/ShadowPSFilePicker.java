// Stand-in for the Qt C++ side (see QtSide): receives the androidCallQt_* natives of PSFilePicker.
package com.dorsarel.gicpic.qt;

import com.dorsarel.gicpic.PSFilePicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PSFilePicker.class)
public class ShadowPSFilePicker
{
    @Implementation
    protected void androidCallQt_PickFileCallback(int state, String originPath, String destPath, String errorMessage)
    {
        QtSide.call("androidCallQt_PickFileCallback", state, originPath, destPath, errorMessage);
    }
}
