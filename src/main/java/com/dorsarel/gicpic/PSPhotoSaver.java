/*
 * Copies a temporary image into the device's shared Pictures collection through MediaStore and
 * reports the outcome to native code. savePhoto stores the paths and posts a message to a
 * main-thread handler, which starts the permission check with showRequestedPermission false. From
 * Android Q on, the save runs at once; before Q, the WRITE_EXTERNAL_STORAGE permission is checked
 * and may be requested. The hosting activity must forward onRequestPermissionsResult here, so that
 * the check runs again with true and a second denial is reported instead of asked again. Results,
 * codes 1, -1, -2 or -10, and popup open/close requests all reach native code on the main thread.
 */
package com.dorsarel.gicpic;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PSPhotoSaver {

    /**
     * Marks this class's permission request, so onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_PERMISSION_CODE = 209;

    private Activity    activity = null;
    private Handler     handler = null;

    private String originalFilePath = null;
    /**
     * Set by savePhoto and read later on the main thread by savePhotoToGallery; a second savePhoto
     * before the posted message runs overwrites it.
     */
    private String temporaryPhotoPath = null;

    public PSPhotoSaver(Activity activ) {
        activity = activ;
        // Bound to the main looper, so the permission check and the request always run on the UI
        // thread whatever thread called savePhoto.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // False marks a first attempt, so a missing permission leads to a request rather
                // than to a denial result.
                if (msg.obj != null && msg.obj.equals("savePhoto"))
                    checkPermissionAndSavePhoto(false);
            }
        };
    }

    //posts the save request to the main thread, the result is reported through savePhotoCallback
    public void savePhoto(String OriginalFilePath, String TemporaryPhotoPath) {
        originalFilePath = OriginalFilePath;
        temporaryPhotoPath = TemporaryPhotoPath;
        Message msg = Message.obtain();
        msg.obj = "savePhoto";
        handler.sendMessage(msg);
    }

    /**
     * The parameter is true only when called again after the permission dialog returned. Before Q
     * the cases are tried in order: granted saves; rationale wanted reports -2; denied after a
     * request reports -1; otherwise the popup opens and the system dialog is requested.
     */
    private void checkPermissionAndSavePhoto(boolean showRequestedPermission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            savePhotoToGallery();
        }
        else {
            boolean allowWriteExternalPermission = (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (allowWriteExternalPermission) {
                savePhotoToGallery();
            }
            else if (shouldShowRequestPermissionRationale) {
                // This branch comes before the showRequestedPermission test, so a denial that the
                // system wants explained reports -2 even on the re-check.
                savePhotoCallback(-2, "", "");
            }
            else if (showRequestedPermission) {
                savePhotoCallback(-1, "", "");
            }
            else {
                // The popup is opened before the request and is closed in
                // onRequestPermissionsResult.
                openStoragePermissionRationalePopup();
                //the result of the request arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_CODE);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Only a result with entries closes the popup and re-runs the check; empty arrays
            // leave both untouched.
            if (permissions.length > 0 && grantResults.length > 0) {
                closeStoragePermissionRationalePopup();
                checkPermissionAndSavePhoto(true);
            }
        }
    }

    /**
     * Takes the app label, names the target after the current time with the source's extension,
     * inserts an empty MediaStore image row, copies the temporary file into it, then reports 1
     * with the gallery path or -10 with the copy error.
     */
    private void savePhotoToGallery() {
        String applicationLabel;
        try {
            PackageManager packageManager = activity.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
            // From Q on, the app label names the subfolder under Pictures, so saved photos group by
            // app.
            applicationLabel = (String) packageManager.getApplicationLabel(applicationInfo);
        }
        catch (Exception e) {
            // A failure to read the label ends the save with -10 and the exception message before
            // any row is inserted.
            androidCallQt_SavePhotoCallback(-10, "", e.getMessage());
            return;
        }

        String sourceFilePath = temporaryPhotoPath;
        // Fourteen digits of local time; a temporary file ending in ".png" gives a name of those
        // digits followed by ".png".
        String targetFileName = PSUtilities.generateNewDateFileName();
        targetFileName += ".";
        targetFileName += PSUtilities.getPathExtension(sourceFilePath);

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, targetFileName);
        // A wildcard image MIME type is stored whatever the real format is.
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
        // RELATIVE_PATH is a Q-and-later column that older media providers reject; before Q the
        // provider places the file itself, and this insert relies on the storage permission
        // checked above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + applicationLabel);
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        String result = PSUtilities.saveFileToUri(activity, sourceFilePath, uri);
        if (result == null){}
        else if (result.equals("OK"))
        {
            // Ask the media scanner to scan the source file
            MediaScannerConnection.scanFile(activity, new String[]{sourceFilePath}, null, null);
            // The path comes from the MediaStore DATA column, or the URI's own path when that
            // lookup gives nothing.
            savePhotoCallback(1, PSUtilities.getRealPhotoPathFromURI(activity, uri), "");
        }
        else {
            // The copy failed, so the empty entry is taken out of the gallery again.
            if (uri != null)
                activity.getContentResolver().delete(uri, null, null);
            savePhotoCallback(-10, "", result);
        }
    }

    private void runOnUiThread(Runnable runnable) {
        // Runs the task at once on the main thread, otherwise posts it there, so each native call
        // happens on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        }
        else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    //Result 1-Success, -1-PermissionDenied, -2-PermissionDeniedAndShouldShowRequestPermissionRationale, -10-SaveProcessFailed
    private void savePhotoCallback(int result, String photoLibraryPath, String notes) {
        // Result 1 carries the gallery path; failures carry an empty path and, for -10, the error
        // text in notes.
        runOnUiThread(() -> androidCallQt_SavePhotoCallback(result, photoLibraryPath, notes));
    }

    //android call qt function
    private native void androidCallQt_SavePhotoCallback(int result, String photoLibraryPath, String notes);

    private void openStoragePermissionRationalePopup() {
        // Asks native code to show the dialog that explains the storage request while the system
        // prompt is open.
        runOnUiThread(() -> androidCallQt_OpenStoragePermissionRationalePopup());
    }

    private native void androidCallQt_OpenStoragePermissionRationalePopup();

    private void closeStoragePermissionRationalePopup() {
        // Called only once a non-empty permission result arrives.
        runOnUiThread(() -> androidCallQt_CloseStoragePermissionRationalePopup());
    }

    private native void androidCallQt_CloseStoragePermissionRationalePopup();
}
