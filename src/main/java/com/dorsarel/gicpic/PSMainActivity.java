/*
 * Main Qt activity. It sets up the splash screen, black system bars and screen orientation, then
 * creates one instance of each platform helper and exposes them through getters and the static
 * getInstance(). Android callbacks that the helpers depend on arrive here and are forwarded to
 * them: activity results, permission results and new intents. The helpers exist only after
 * onCreate has run, so every getter returns null before then.
 */
package com.dorsarel.gicpic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.splashscreen.SplashScreen;

import org.qtproject.qt.android.bindings.QtActivity;

public class PSMainActivity extends QtActivity
{
    //================================================================================================
    // Variables
    //================================================================================================
    private static PSMainActivity instance = null;
    private PSPhotoPicker photoPicker = null;
    private PSPhotoSaver photoSaver = null;
    private PSFilePicker filePicker = null;
    private PSFileSaver fileSaver = null;
    private PSFileSharer fileSharer = null;
    private PSFileImporter fileImporter = null;
    private PSStoreAccessor storeAccessor = null;
    private PSFontHelper fontHelper = null;
    private PSUtilities utilities = null;
    private PSResourceImporter resourceImporter = null;
    private PSFileImporterExporter fileImporterExporter = null;

    //================================================================================================
    // Functions Override
    //================================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The androidx splash screen must be installed before super.onCreate, so that the splash
        // theme is swapped out before the window content is created.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // Set Window Flag
        Window window = this.getWindow();
        // The bar colors set below take effect only when the window draws the system bar
        // backgrounds, so this flag comes first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);

        // Set Window Orientation
        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;

        // Dividing pixels by density gives size in dp. For example, 1080x2400 px at density 2.625
        // is about 411x914 dp, so the screen stays portrait, while 1600x2560 px at density 2 is
        // 800x1280 dp, so it may rotate.
        float dpScale = displayMetrics.density;
        float widthDp = widthPixels / dpScale;
        float heightDp = heightPixels / dpScale;
        if (widthDp >= 500 && heightDp >= 500)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Set before the helpers are built, so a helper that calls getInstance() during
        // construction sees this activity. If the activity is recreated, the static holds the
        // newest one.
        instance = this;
        photoPicker = new PSPhotoPicker(this);
        photoSaver = new PSPhotoSaver(this);
        filePicker = new PSFilePicker(this);
        fileSaver = new PSFileSaver(this);
        fileSharer = new PSFileSharer(this);
        fileImporter = new PSFileImporter(this);
        storeAccessor = new PSStoreAccessor(this);
        fontHelper = new PSFontHelper(this);
        utilities = new PSUtilities(this);
        resourceImporter = new PSResourceImporter(this);
        fileImporterExporter = new PSFileImporterExporter(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls return this intent rather
        // than the launch intent.
        setIntent(intent);

        fileImporter.onNewIntent(intent);
    }

    @Override
    public  void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed to all five helpers in turn; PSPhotoPicker acts only on its own
        // request code and ignores the rest.
        filePicker.onActivityResult(requestCode, resultCode, data);
        fileSaver.onActivityResult(requestCode, resultCode, data);

        photoPicker.onActivityResult(requestCode, resultCode, data);

        resourceImporter.onActivityResult(requestCode, resultCode, data);

        fileImporterExporter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the photo picker and the photo saver receive permission results, and the request
        // code tells them apart.
        photoPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        photoSaver.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //================================================================================================
    // Interface Functions
    //================================================================================================
    static public PSMainActivity getInstance() { return instance; }
    public PSPhotoPicker getPhotoPicker() { return photoPicker; }
    public PSPhotoSaver getPhotoSaver() { return photoSaver; }
    public PSFilePicker getFilePicker() { return filePicker; }
    public PSFileSaver getFileSaver() { return fileSaver; }
    public PSFileSharer getFileSharer() { return fileSharer; }
    public PSFileImporter getFileImporter() { return fileImporter; }
    public PSStoreAccessor getStoreAccessor() { return storeAccessor; }
    public PSFontHelper getFontHelper() { return fontHelper; }
    public PSUtilities getUtilities() { return utilities; }
    public  PSResourceImporter getResourceImporter() { return resourceImporter; }
    public PSFileImporterExporter getFileImporterExporter() { return fileImporterExporter; }
}
