// Stand-in for the Qt C++ side (see QtSide): receives the androidCallQt_* natives of PSPhotoPicker.
package com.dorsarel.gicpic.qt;

import com.dorsarel.gicpic.PSPhotoPicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PSPhotoPicker.class)
public class ShadowPSPhotoPicker
{
    @Implementation
    protected void androidCallQt_PickPhotoCallback(int state, String originPath, String destPath, String errorMessage)
    {
        QtSide.call("androidCallQt_PickPhotoCallback", state, originPath, destPath, errorMessage);
    }

    @Implementation
    protected void androidCallQt_OpenStoragePermissionRationalePopup()
    {
        // Nothing opens here, and only the record line shows that Qt was asked.
        QtSide.call("androidCallQt_OpenStoragePermissionRationalePopup");
    }

    @Implementation
    protected void androidCallQt_CloseStoragePermissionRationalePopup()
    {
        QtSide.call("androidCallQt_CloseStoragePermissionRationalePopup");
    }
}
