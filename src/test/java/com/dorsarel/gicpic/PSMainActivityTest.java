/*
 * Checks what PSMainActivity sets up at start. On a default-sized screen it locks portrait, paints
 * the status and navigation bars black, points the static instance at the started activity, and
 * gives each helper getter a non-null object. On a screen of 600 by 800 dp it leaves the
 * orientation unspecified.
 */
package com.dorsarel.gicpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class PSMainActivityTest extends AppTestBase
{
    @Test
    public void startOnAPhoneKeepsPortraitWithBlackBarsAndCreatesTheHelpers()
    {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // 0xFF000000 is opaque black: alpha FF and every colour channel zero.
        assertEquals(0xFF000000, activity.getWindow().getStatusBarColor());
        assertEquals(0xFF000000, activity.getWindow().getNavigationBarColor());
        // The same object as the started activity, not merely an equal one.
        assertSame(activity, PSMainActivity.getInstance());
        Object[] helpers = { activity.getPhotoPicker(), activity.getPhotoSaver(), activity.getFilePicker(), activity.getFileSaver(),
                activity.getFileSharer(), activity.getFileImporter(), activity.getStoreAccessor(), activity.getFontHelper(),
                activity.getUtilities(), activity.getResourceImporter(), activity.getFileImporterExporter() };
        for (Object helper : helpers)
            assertNotNull(helper);
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp")
    public void startOnALargeScreenLeavesTheOrientationOpen()
    {
        // The qualifiers give a 600dp wide screen, which is expected to skip the portrait lock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
