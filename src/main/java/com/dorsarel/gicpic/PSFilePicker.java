/*
 * Lets the Qt side pick a document with the system picker and have it copied into the app.
 * pickFile only posts a message to a main-looper Handler, and the handler opens the picker under
 * request code 301. The activity's result reaches onActivityResult, which copies the chosen
 * document under the name "FilePicked". The copy's state, origin path, destination path and error
 * message are forwarded to the native Qt side on the UI thread.
 */
package com.dorsarel.gicpic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PSFilePicker
{
    //================================================================================================
    // Variables
    //================================================================================================
    private Activity activity = null;
    /**
     * Compared in onActivityResult, so results for other request codes are ignored.
     */
    private static final int PICK_FILE_CODE = 301;

    private Handler handler = null;

    //================================================================================================
    // Constructor
    //================================================================================================
    public PSFilePicker(Activity act)
    {
        activity = act;
        // Uses the main looper so the picker is started from the main thread, even when pickFile
        // is called from another one.
        handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Any message other than "pickFile", or one with no obj, starts nothing.
                if (msg.obj != null && msg.obj.equals("pickFile"))
                    activity.startActivityForResult(PSUtilities.newOpenDocumentIntent(), PICK_FILE_CODE);
            }
        };
    }

    //================================================================================================
    // Interface Functions
    //================================================================================================
    public void pickFile()
    {
        // Message.obtain takes a message from the system pool; obj names the job that the handler
        // checks for.
        Message message = Message.obtain();
        message.obj = "pickFile";
        handler.sendMessage(message);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Uri uri = PSUtilities.getResultUri(resultCode, data);
        // A null uri, as FileJobsTest expects from a cancelled picker, ends the call with nothing
        // reported. The same test expects a text document to be copied as FilePicked.txt, and an
        // unreadable one to report state -10.
        if (requestCode == PICK_FILE_CODE && uri != null)
            PSUtilities.importFileFromUri(activity, uri, "FilePicked", this::pickFileCallback);
    }

    //================================================================================================
    // Inner Functions
    //================================================================================================
    private void pickFileCallback(int state, String originPath, String destPath, String errorMessage)
    {
        // The native call is made on the UI thread, whichever thread the copy helper reports from.
        PSUtilities.runOnUiThread(() -> androidCallQt_PickFileCallback(state, originPath, destPath, errorMessage));
    }

    //================================================================================================
    // Native Functions Declaration
    //================================================================================================
    private native void androidCallQt_PickFileCallback(int state, String originPath, String destPath, String errorMessage);
}
