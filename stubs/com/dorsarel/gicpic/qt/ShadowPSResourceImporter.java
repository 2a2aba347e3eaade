// Stand-in for the Qt C++ side (see QtSide): receives the androidCallQt_* natives of PSResourceImporter.
package com.dorsarel.gicpic.qt;

import com.dorsarel.gicpic.PSResourceImporter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PSResourceImporter.class)
public class ShadowPSResourceImporter
{
    @Implementation
    protected void androidCallQt_ImportResourceCallback(int state, String originPath, String destPath, String errorMessage)
    {
        QtSide.call("androidCallQt_ImportResourceCallback", state, originPath, destPath, errorMessage);
    }
}
