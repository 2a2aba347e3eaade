/*
 * Lets the Qt side import a resource document picked with the system picker, copying it into the
 * app under the name "ResourceImported". importResource posts a message, and the main-looper
 * Handler opens the picker under request code 303. The activity's result comes back to
 * onActivityResult, which starts the copy only when the code matches and a document was chosen.
 * The copy helper's state, origin path, destination path and error message are passed on to the
 * native Qt side on the UI thread.
 */
package com.dorsarel.gicpic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PSResourceImporter
{
    //================================================================================================
    // Variables
    //================================================================================================
    private Activity activity = null;
    /**
     * Kept apart from the 301, 302, 304 and 305 of the other helpers, so a result meant for them
     * is ignored here.
     */
    private static final int IMPORT_RESOURCE_CODE = 303;

    private Handler handler = null;

    //================================================================================================
    // Constructor
    //================================================================================================
    public PSResourceImporter(Activity act)
    {
        activity = act;
        // Uses the main looper, so startActivityForResult always runs on the main thread,
        // whichever thread importResource comes from.
        handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Messages without obj, or with another string, start nothing.
                if (msg.obj != null && msg.obj.equals("importResource"))
                    activity.startActivityForResult(PSUtilities.newOpenDocumentIntent(), IMPORT_RESOURCE_CODE);
            }
        };
    }

    //================================================================================================
    // Interface Functions
    //================================================================================================
    public void importResource()
    {
        // Only posts the job; the picker opens once the main looper runs this message.
        Message message = Message.obtain();
        message.obj = "importResource";
        handler.sendMessage(message);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Uri uri = PSUtilities.getResultUri(resultCode, data);
        // A null uri, as FileJobsTest expects from a cancelled picker, ends the call with nothing
        // reported. A text document is expected to be copied as ResourceImported.txt.
        if (requestCode == IMPORT_RESOURCE_CODE && uri != null)
            PSUtilities.importFileFromUri(activity, uri, "ResourceImported", this::importResourceCallback);
    }

    //================================================================================================
    // Inner Functions
    //================================================================================================
    private void importResourceCallback(int state, String originPath, String destPath, String errorMessage)
    {
        // The native call is made on the UI thread, whichever thread the copy helper reports from.
        PSUtilities.runOnUiThread(() -> androidCallQt_ImportResourceCallback(state, originPath, destPath, errorMessage));
    }

    //================================================================================================
    // Native Functions Declaration
    //================================================================================================
    private native void androidCallQt_ImportResourceCallback(int state, String originPath, String destPath, String errorMessage);
}
