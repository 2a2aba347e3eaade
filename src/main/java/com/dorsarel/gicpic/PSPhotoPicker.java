/*
 * Lets the user pick one image from the gallery and hands a copy of it to the Qt side through
 * native callbacks. pickPhoto() posts to the main thread, where the media or storage permission
 * for the running Android version is checked. If it is granted, the gallery opens; otherwise a
 * rationale popup is shown and the permission is requested. The main activity forwards the
 * permission answer and the gallery result back here: the permission answer repeats the check in
 * mandatory mode, and the gallery result copies the chosen image into the temp folder.
 */
package com.dorsarel.gicpic;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PSPhotoPicker
{
    //================================================================================================
    // Variables
    //================================================================================================
    private Activity activity = null;
    /**
     * Checked in onRequestPermissionsResult. The activity forwards permission results to other
     * helpers as well, and this code is how a request is recognized as this picker's.
     */
    private static final int REQUEST_PERMISSION_CODE = 109;
    /**
     * Checked in onActivityResult, because every activity result is forwarded here.
     */
    private static final int PICK_PHOTO_CODE = 999999;

    /**
     * Created on the first pickPhoto() call and then reused; it is bound to the main looper, so
     * the permission checks and the gallery launch run on the UI thread.
     */
    private Handler handler = null;

    //================================================================================================
    // Constructor
    //================================================================================================
    public PSPhotoPicker(Activity act) { activity = act; }

    //================================================================================================
    // Interface Functions
    //================================================================================================
    public void pickPhoto()
    {
        Message message = Message.obtain();
        // The handler matches this command string in obj.
        message.obj = "pickPhoto";

        if (handler == null)
        {
            handler = new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (msg.obj != null)
                    {
                        if (msg.obj.equals("pickPhoto"))
                            checkPermissionAndPickPhoto(false);
                    }
                }
            };
        }

        // Sending the message instead of calling directly moves the work to the main thread, even
        // when Qt calls in from its own thread.
        handler.sendMessage(message);
    }

    //================================================================================================
    // Inner Functions
    //================================================================================================
    private void checkPermissionAndPickPhoto(boolean bMandatory)
    {
        // bMandatory is false for a new request and true for the recheck after the permission
        // dialog. In both modes a granted permission opens the gallery, but the recheck reports -1
        // instead of asking again, so the dialog appears at most once per pick. Android 14 and
        // later accept either full image access or user-selected access, Android 13 needs
        // READ_MEDIA_IMAGES, and older versions use READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        {
            int storagePermissionStateImages = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
            int storagePermissionStateVisual = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);

            boolean shouldRequestImages = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES);
            boolean shouldRequestVisual = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);

            if (storagePermissionStateImages == PackageManager.PERMISSION_GRANTED || storagePermissionStateVisual == PackageManager.PERMISSION_GRANTED)
                openGallery();
            else
            {
                // shouldShowRequestPermissionRationale is true after an earlier denial; here both
                // permissions must return true before -2 is reported in place of a new request.
                if (shouldRequestImages && shouldRequestVisual)
                    pickPhotoCallback(-2, "", "", "");
                else
                {
                    if (bMandatory)
                        pickPhotoCallback(-1, "", "", "");
                    else
                    {
                        // The popup opens before the system dialog and is closed in
                        // onRequestPermissionsResult.
                        openStoragePermissionRationalePopup();
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, REQUEST_PERMISSION_CODE);
                    }
                }
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            int storagePermissionStateImages = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
            boolean shouldRequestImages = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES);

            if (storagePermissionStateImages == PackageManager.PERMISSION_GRANTED)
                openGallery();
            else
            {
                if (shouldRequestImages)
                    pickPhotoCallback(-2, "", "", "");
                else
                {
                    if (bMandatory)
                        pickPhotoCallback(-1, "", "", "");
                    else
                    {
                        openStoragePermissionRationalePopup();
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_MEDIA_IMAGES }, REQUEST_PERMISSION_CODE);
                    }
                }
            }
        }
        else
        {
            int storagePermissionState = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

            if (storagePermissionState == PackageManager.PERMISSION_GRANTED)
                openGallery();
            else
            {
                if (shouldRequest)
                    pickPhotoCallback(-2, "", "", "");
                else
                {
                    if (bMandatory)
                        pickPhotoCallback(-1, "", "", "");
                    else
                    {
                        openStoragePermissionRationalePopup();
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
                    }
                }
            }
        }
    }

    private void openGallery()
    {
        // ACTION_PICK on the external images collection lets the user choose one image; the answer
        // comes back through the activity's onActivityResult with PICK_PHOTO_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, PICK_PHOTO_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == REQUEST_PERMISSION_CODE)
        {
            // Empty arrays arrive when the permission dialog is cancelled or interrupted, and then
            // no recheck follows.
            if (permissions.length > 0 && grantResults.length > 0)
            {
                closeStoragePermissionRationalePopup();
                // Rechecks the live permission state rather than reading grantResults, so
                // user-selected access on Android 14 also counts as granted.
                checkPermissionAndPickPhoto(true);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PICK_PHOTO_CODE)
        {
            // A cancelled pick, a missing intent or a missing URI produces no callback.
            if(resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    Uri uri = data.getData();
                    if (uri != null)
                        loadPhotoFromUri(uri);
                }
            }
        }
    }

    private void loadPhotoFromUri(Uri uri)
    {
        String extension = PSUtilities.getFileExtension(activity, uri);
        // An extension shorter than three characters, including an empty one, ends the pick
        // silently; "jpg" has length 3 and passes.
        if (extension.length() < 3)
            return;

        String originPath = PSUtilities.getFilePathFromUri(activity, uri);
        // Every pick is copied to the same name in the temp folder with the source's extension; an
        // extension of jpg gives <temp>/PhotoPicked.jpg.
        String destPath = PSUtilities.getTempFolderPath(activity) + "/PhotoPicked." + extension;

        // "OK" means the copy succeeded and is reported as state 1 with destPath. Any other string
        // is treated as error text and reported as -10, and a null result sends no report.
        String result = PSUtilities.loadFileFromUri(activity, uri, destPath);
        if (result != null)
        {
            if (result.equals("OK"))
                pickPhotoCallback(1, originPath, destPath, "");
            else
                pickPhotoCallback(-10, originPath, "", result);
        }
    }

    private void runOnUiThread(Runnable runnable)
    {
        // Runs the task inline when already on the main thread, so calls made from the main-looper
        // handler stay synchronous; from other threads the task is posted to the main looper.
        Looper mainLooper = Looper.getMainLooper();
        if (Looper.myLooper() == mainLooper)
            runnable.run();
        else
            new Handler(mainLooper).post(runnable);
    }

    private void pickPhotoCallback(int state, String originPath, String destPath, String errorMessage)
    {
        // originPath is the source location resolved from the URI, and destPath is the copy that
        // Qt should read. Both are empty for permission outcomes, and the error message is empty
        // except for state -10.
        runOnUiThread(() -> androidCallQt_PickPhotoCallback(state, originPath, destPath, errorMessage));
    }

    private void openStoragePermissionRationalePopup()
    {
        runOnUiThread(() -> androidCallQt_OpenStoragePermissionRationalePopup());
    }

    private void closeStoragePermissionRationalePopup()
    {
        runOnUiThread(() -> androidCallQt_CloseStoragePermissionRationalePopup());
    }

    //================================================================================================
    // Native Functions Declaration
    //================================================================================================
    private native void androidCallQt_PickPhotoCallback(int state, String originPath, String destPath, String errorMessage);
    /**
     * The bodies of these three methods live in native code loaded by the Qt app, so renaming them
     * breaks the link to that code.
     */
    private native void androidCallQt_OpenStoragePermissionRationalePopup();
    private native void androidCallQt_CloseStoragePermissionRationalePopup();
}
