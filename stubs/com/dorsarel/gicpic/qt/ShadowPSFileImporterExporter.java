// Stand-in for the Qt C++ side (see QtSide): receives the androidCallQt_* natives of PSFileImporterExporter.
package com.dorsarel.gicpic.qt;

import com.dorsarel.gicpic.PSFileImporterExporter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PSFileImporterExporter.class)
public class ShadowPSFileImporterExporter
{
    @Implementation
    protected void androidCallQt_ImportFileCallback(int state, String originPath, String destPath, String errorMessage)
    {
        // This callback is logged under the same name as PSFileImporter's, so the record lines
        // look alike.
        QtSide.call("androidCallQt_ImportFileCallback", state, originPath, destPath, errorMessage);
    }

    @Implementation
    protected void androidCallQt_ExportFileCallback(int result, String filePath, String notes)
    {
        QtSide.call("androidCallQt_ExportFileCallback", result, filePath, notes);
    }
}
