/*
 * Runs the activity's photo picker and photo saver under Robolectric and checks, in order, the
 * calls they make to Qt. A pick starts a gallery intent, and the test answers it with a
 * TestStorage URI. The picker then copies the photo to PhotoPicked.jpg in the files folder.
 * Without permission, the picker requests both media permissions and reports a denial or a
 * rationale as a negative state. A save inserts a media row through TestStorage, whose insert and
 * openFile put the bytes in the cache folder.
 */
package com.dorsarel.gicpic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class PhotoJobsTest extends AppTestBase
{
    /**
     * The picker's request must list both permissions in this order, since assertArrayEquals
     * compares them position by position.
     */
    private static final String[] MEDIA_PERMISSIONS = { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED };

    @Test
    public void pickPhotoWithPermissionCopiesThePickedPhoto() throws Exception
    {
        // READ_MEDIA_IMAGES alone is enough for the picker to go straight to the gallery, with no
        // permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Uri photo = TestStorage.putDocument(activity, "a.jpg", "image/jpeg", BYTES);

        activity.getPhotoPicker().pickPhoto();
        idle();
        // receiveResult needs this same intent, because it looks up the request code that the
        // intent was started with.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));

        File copy = new File(activity.getFilesDir(), "PhotoPicked.jpg");
        // Each record line is name(args), with the args joined by ", ". The empty error message
        // therefore leaves a trailing ", )", whereas a null would print as null.
        assertEquals(List.of("androidCallQt_PickPhotoCallback(1, /a.jpg, " + copy + ", )"), record());
        assertArrayEquals(BYTES, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void pickPhotoTakesAnUpperCaseExtension() throws Exception
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Uri photo = TestStorage.putDocument(activity, "42", "image/jpeg", BYTES);
        TestStorage.names.put(photo.toString(), "DSC0001.JPG");

        activity.getPhotoPicker().pickPhoto();
        idle();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));

        File copy = new File(activity.getFilesDir(), "PhotoPicked.jpg");
        // The origin stays the URI path /42, not the display name, and the upper-case DSC0001.JPG
        // still gives a copy ending in a lower-case .jpg.
        assertEquals(List.of("androidCallQt_PickPhotoCallback(1, /42, " + copy + ", )"), record());
    }

    @Test
    public void pickPhotoWithoutPermissionAsksForItAndReportsADenial()
    {
        activity.getPhotoPicker().pickPhoto();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(MEDIA_PERMISSIONS, request.requestedPermissions);
        // The rationale popup is asked for at once, before any answer to the permission request.
        assertEquals(List.of("androidCallQt_OpenStoragePermissionRationalePopup()"), record());

        int[] denied = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // A denial closes the popup first and then reports state -1 with empty paths and an empty
        // message.
        assertEquals(Arrays.asList("androidCallQt_OpenStoragePermissionRationalePopup()",
                "androidCallQt_CloseStoragePermissionRationalePopup()",
                "androidCallQt_PickPhotoCallback(-1, , , )"), record());
    }

    @Test
    public void pickPhotoReportsMinusTwoWhenTheSystemWouldShowARationale()
    {
        // With the rationale flag set for both permissions, the picker reports -2, and the record
        // shows no popup call.
        for (String permission : MEDIA_PERMISSIONS)
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);

        activity.getPhotoPicker().pickPhoto();
        idle();
        assertEquals(List.of("androidCallQt_PickPhotoCallback(-2, , , )"), record());
    }

    @Test
    public void savePhotoFilesItUnderPicturesOfTheApp() throws Exception
    {
        File temporary = new File(activity.getFilesDir(), "edited.png");
        Files.write(temporary.toPath(), BYTES);

        // The saved display name must be 14 digits plus .png, so the name a from this path is not
        // kept.
        activity.getPhotoSaver().savePhoto("/DCIM/a.png", temporary.getPath());
        idle();
        String name = TestStorage.lastInsert.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        assertTrue(name, name.matches("\\d{14}\\.png"));
        assertEquals("Pictures/GicPic", TestStorage.lastInsert.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // TestStorage.insert appends the display name to the URI, and openFile maps that last
        // segment into the cache folder. The written bytes therefore land at cacheDir/name.
        File saved = new File(activity.getCacheDir(), name);
        assertEquals(List.of("androidCallQt_SavePhotoCallback(1, " + saved + ", )"), record());
        assertArrayEquals(BYTES, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void savePhotoBeforeQLeavesOutTheRelativePathColumn() throws Exception
    {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File temporary = new File(activity.getFilesDir(), "edited.png");
        Files.write(temporary.toPath(), BYTES);

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to P (28) so that the save takes the path used before Q, where
        // RELATIVE_PATH does not exist.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try
        {
            activity.getPhotoSaver().savePhoto("/DCIM/a.png", temporary.getPath());
            idle();
        }
        finally
        {
            // The restore sits in finally, so a failing save cannot leave later tests on the
            // forced SDK level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertFalse(TestStorage.lastInsert.containsKey(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(record().toString(), record().get(0).startsWith("androidCallQt_SavePhotoCallback(1, "));
    }

    @Test
    public void savePhotoOfAMissingFileReportsTheError()
    {
        activity.getPhotoSaver().savePhoto("/DCIM/a.png", activity.getFilesDir() + "/missing.png");
        idle();
        assertEquals(1, record().size());
        // A missing source gives state -10, an empty path and an error message that starts with
        // the shown text.
        assertTrue(record().get(0), record().get(0).startsWith("androidCallQt_SavePhotoCallback(-10, , Error while saving file to URI: "));
    }
}
