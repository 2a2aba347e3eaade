/*
 * Takes a file that another app opens with this app or shares to it, and copies it in through
 * PSUtilities.importFileFromUri under the name "FileImported". Unlike the picker-based helpers, it
 * starts no activity and uses no request code, because the Intent alone carries the document. The
 * helper reports back to importFileCallback. That method forwards the state, origin path,
 * destination path and error message to the native Qt side on the UI thread. FileJobsTest expects
 * a text document to end up as FileImported.txt in the app's files directory, and expects an
 * ACTION_MAIN Intent to be ignored.
 */
package com.dorsarel.gicpic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PSFileImporter
{
    //================================================================================================
    // Variables
    //================================================================================================
    private Activity activity = null;

    //================================================================================================
    // Constructor
    //================================================================================================
    public PSFileImporter(Activity act) { activity = act; }

    //================================================================================================
    // Interface Functions
    //================================================================================================
    // A file opened with the app (ACTION_VIEW) or shared to it (ACTION_SEND); other intents are left alone
    public void onNewIntent(Intent intent)
    {
        // Stays null for any other action, and also when the Intent has no data or stream; in
        // either case nothing is imported or reported.
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
            uri = intent.getData();
        else if (Intent.ACTION_SEND.equals(intent.getAction()))
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri != null)
            PSUtilities.importFileFromUri(activity, uri, "FileImported", this::importFileCallback);
    }

    //================================================================================================
    // Inner Functions
    //================================================================================================
    private void importFileCallback(int state, String originPath, String destPath, String errorMessage)
    {
        // The native call is always made on the UI thread, whatever thread the helper reports
        // from.
        PSUtilities.runOnUiThread(() -> androidCallQt_ImportFileCallback(state, originPath, destPath, errorMessage));
    }

    //================================================================================================
    // Native Functions Declaration
    //================================================================================================
    private native void androidCallQt_ImportFileCallback(int state, String originPath, String destPath, String errorMessage);
}
