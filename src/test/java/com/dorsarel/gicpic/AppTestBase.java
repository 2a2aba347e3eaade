package com.dorsarel.gicpic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorsarel.gicpic.qt.QtSide;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Starts PSMainActivity as the app opens, with the device's storage of TestStorage, and reads what
 * reached the Qt side.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    /**
     * Content that every copy and write must reproduce byte for byte. It includes a zero and a
     * 0xFF byte.
     */
    static final byte[] BYTES = { 'G', 'i', 'c', 0, 1, 2, (byte) 0xFF };

    ActivityController<PSMainActivity> controller;
    PSMainActivity activity;

    @Before
    public void startApp()
    {
        Robolectric.setupContentProvider(TestStorage.class, TestStorage.AUTHORITY);
        // The same TestStorage also answers for the "media" authority.
        Robolectric.setupContentProvider(TestStorage.class, "media");
        controller = Robolectric.buildActivity(PSMainActivity.class).setup();
        activity = controller.get();
        // Runs the messages posted during startup. The record is then cleared so each test sees
        // only its own calls.
        idle();
        QtSide.clearRecord();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> record()
    {
        return QtSide.getRecord();
    }

    // For work that reports from a thread of its own
    static List<String> awaitRecord() throws InterruptedException
    {
        // Waits at most 500 × 10 ms, about 5 s. If nothing has been reported by then, the record
        // is returned empty.
        for (int i = 0; i < 500 && record().isEmpty(); i++)
        {
            Thread.sleep(10);
            idle();
        }
        return record();
    }
}
