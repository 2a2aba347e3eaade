// Stand-in for the Qt C++ side (see QtSide): receives the androidCallQt_* natives of PSPhotoSaver.
package com.dorsarel.gicpic.qt;

import com.dorsarel.gicpic.PSPhotoSaver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Calls go to QtSide.call as the method name followed by the arguments in order.
 */
@Implements(PSPhotoSaver.class)
public class ShadowPSPhotoSaver
{
    @Implementation
    protected void androidCallQt_SavePhotoCallback(int result, String photoLibraryPath, String notes)
    {
        QtSide.call("androidCallQt_SavePhotoCallback", result, photoLibraryPath, notes);
    }

    @Implementation
    protected void androidCallQt_OpenStoragePermissionRationalePopup()
    {
        QtSide.call("androidCallQt_OpenStoragePermissionRationalePopup");
    }

    @Implementation
    protected void androidCallQt_CloseStoragePermissionRationalePopup()
    {
        QtSide.call("androidCallQt_CloseStoragePermissionRationalePopup");
    }
}
