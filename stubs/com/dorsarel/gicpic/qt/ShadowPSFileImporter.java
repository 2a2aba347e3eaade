// Stand-in for the Qt C++ side (see QtSide): receives the androidCallQt_* natives of PSFileImporter.
package com.dorsarel.gicpic.qt;

import com.dorsarel.gicpic.PSFileImporter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PSFileImporter.class)
public class ShadowPSFileImporter
{
    @Implementation
    protected void androidCallQt_ImportFileCallback(int state, String originPath, String destPath, String errorMessage)
    {
        QtSide.call("androidCallQt_ImportFileCallback", state, originPath, destPath, errorMessage);
    }
}
