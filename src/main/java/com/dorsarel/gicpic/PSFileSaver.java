/*
 * Lets the Qt side save a local file to a document that the user creates through the system
 * document creator. saveFile records the source path and posts a message. The main-looper Handler
 * then starts the creator under request code 302. When the activity passes the result on,
 * onActivityResult writes the source file into the chosen document. The write's result, document
 * path and notes reach the native Qt side on the UI thread. The creator Intent and the write both
 * read srcPath, so the last saveFile call decides both.
 */
package com.dorsarel.gicpic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PSFileSaver
{
    //================================================================================================
    // Variables
    //================================================================================================
    private Activity activity = null;
    /**
     * Distinct from the 301, 303, 304 and 305 of the other helpers, so only this saver acts on its
     * own result.
     */
    private static final int SAVE_FILE_CODE = 302;

    /**
     * Tied to the main looper, so the creator is always started on the main thread.
     */
    private Handler handler = null;
    /**
     * Read when the creator Intent is built and again when the chosen document is written.
     */
    private String srcPath = null;

    //================================================================================================
    // Constructor
    //================================================================================================
    public PSFileSaver(Activity act)
    {
        activity = act;
        handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.obj != null && msg.obj.equals("saveFile"))
                    activity.startActivityForResult(PSUtilities.newCreateDocumentIntent(srcPath), SAVE_FILE_CODE);
            }
        };
    }

    //================================================================================================
    // Interface Functions
    //================================================================================================
    public void saveFile(String qtSrcPath)
    {
        // Stored before the message is posted, because the handler reads it when it builds the
        // creator Intent.
        srcPath = qtSrcPath;

        Message message = Message.obtain();
        message.obj = "saveFile";
        handler.sendMessage(message);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Uri uri = PSUtilities.getResultUri(resultCode, data);
        // A null uri ends the call with nothing reported; FileJobsTest expects a missing source to
        // report -10.
        if (requestCode == SAVE_FILE_CODE && uri != null)
            PSUtilities.exportFileToUri(activity, srcPath, uri, this::saveFileCallback);
    }

    //================================================================================================
    // Inner Functions
    //================================================================================================
    //Result 1-Success, -10-SaveProcessFailed
    private void saveFileCallback(int result, String filePath, String notes)
    {
        // The native call is made on the UI thread, whichever thread the write helper reports
        // from.
        PSUtilities.runOnUiThread(() -> androidCallQt_SaveFileCallback(result, filePath, notes));
    }

    //================================================================================================
    // Native Functions Declaration
    //================================================================================================
    private native void androidCallQt_SaveFileCallback(int result, String filePath, String notes);
}
