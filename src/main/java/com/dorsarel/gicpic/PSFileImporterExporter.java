/*
 * Lets the Qt side import a document through the system picker, or export a local file through the
 * document creator, with one main-thread Handler and one onActivityResult shared by both jobs.
 * importFile and exportFile only post a message. The handler then starts the picker under request
 * code 304 or the creator under 305. When the result comes back, the request code decides whether
 * the chosen document is copied in or written out. Each helper callback is forwarded to its native
 * function on the UI thread. exportFile must set srcPath before its message runs, because both the
 * creator Intent and the later write read it.
 */
package com.dorsarel.gicpic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PSFileImporterExporter
{
    //================================================================================================
    // Variables
    //================================================================================================
    private Activity activity = null;
    /**
     * These codes are distinct from the 301, 302 and 303 used by PSFilePicker, PSFileSaver and
     * PSResourceImporter, so each helper acts only on its own result.
     */
    private static final int IMPORT_FILE_CODE = 304;
    private static final int EXPORT_FILE_CODE = 305;

    /**
     * Bound to the main looper, so startActivityForResult always runs on the main thread,
     * whichever thread importFile or exportFile is called from.
     */
    private Handler handler = null;
    /**
     * Set by exportFile and read twice: to build the creator Intent and as the file written once a
     * document is chosen. A later exportFile call replaces it.
     */
    private String srcPath = null;

    //================================================================================================
    // Constructor
    //================================================================================================
    public PSFileImporterExporter(Activity act)
    {
        activity = act;
        handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Messages are told apart by the string in obj; any other obj, or none, starts
                // nothing.
                if (msg.obj != null)
                {
                    if (msg.obj.equals("importFile"))
                        activity.startActivityForResult(PSUtilities.newOpenDocumentIntent(), IMPORT_FILE_CODE);
                    if (msg.obj.equals("exportFile"))
                        activity.startActivityForResult(PSUtilities.newCreateDocumentIntent(srcPath), EXPORT_FILE_CODE);
                }
            }
        };
    }

    //================================================================================================
    // Interface Functions
    //================================================================================================
    public void importFile()
    {
        Message message = Message.obtain();
        message.obj = "importFile";
        handler.sendMessage(message);
    }

    public void exportFile(String qtSrcPath)
    {
        srcPath = qtSrcPath;

        Message message = Message.obtain();
        message.obj = "exportFile";
        handler.sendMessage(message);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // FileJobsTest expects a cancelled picker or creator to report nothing, and a null uri
        // ends the call here.
        Uri uri = PSUtilities.getResultUri(resultCode, data);
        if (uri == null)
            return;

        // A request code other than 304 or 305 falls through both checks and does nothing.
        if (requestCode == IMPORT_FILE_CODE)
            PSUtilities.importFileFromUri(activity, uri, "FileImported", this::importFileCallback);
        if (requestCode == EXPORT_FILE_CODE)
            PSUtilities.exportFileToUri(activity, srcPath, uri, this::exportFileCallback);
    }

    //================================================================================================
    // Inner Functions
    //================================================================================================
    private void importFileCallback(int state, String originPath, String destPath, String errorMessage)
    {
        PSUtilities.runOnUiThread(() -> androidCallQt_ImportFileCallback(state, originPath, destPath, errorMessage));
    }

    //Result 1-Success, -10-ExportProcessFailed
    private void exportFileCallback(int result, String filePath, String notes)
    {
        // The native call is made on the UI thread, whichever thread the write helper reports
        // from.
        PSUtilities.runOnUiThread(() -> androidCallQt_ExportFileCallback(result, filePath, notes));
    }

    //================================================================================================
    // Native Functions Declaration
    //================================================================================================
    private native void androidCallQt_ImportFileCallback(int state, String originPath, String destPath, String errorMessage);
    private native void androidCallQt_ExportFileCallback(int result, String filePath, String notes);
}
