package com.dorsarel.gicpic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the app, as Android and Qt open it: Robolectric builds PSMainActivity through
 * create, start and resume, then this prints what came up, including each helper that the Qt side
 * takes through the getters. Surefire's default run leaves it out: run it with
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        // create, start and resume run in that order before anything below is read.
        PSMainActivity activity = Robolectric.buildActivity(PSMainActivity.class).create().start().resume().get();

        System.out.println("requested orientation: " + activity.getRequestedOrientation());
        // Eight hex digits, so the alpha byte is printed too.
        System.out.printf("status bar colour: 0x%08X%n", activity.getWindow().getStatusBarColor());
        System.out.printf("navigation bar colour: 0x%08X%n", activity.getWindow().getNavigationBarColor());
        System.out.println("PSMainActivity.getInstance() is the running activity: " + (PSMainActivity.getInstance() == activity));
        Object[] helpers = { activity.getPhotoPicker(), activity.getPhotoSaver(), activity.getFilePicker(), activity.getFileSaver(),
                activity.getFileSharer(), activity.getFileImporter(), activity.getStoreAccessor(), activity.getFontHelper(),
                activity.getUtilities(), activity.getResourceImporter(), activity.getFileImporterExporter() };
        // Each helper prints through toString, so a getter that returns null shows as null.
        for (Object helper : helpers)
            System.out.println("helper for Qt: " + helper);
        System.out.println("store name: " + activity.getStoreAccessor().getStoreName());
    }
}
