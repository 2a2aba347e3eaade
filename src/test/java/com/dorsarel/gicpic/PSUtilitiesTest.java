/*
 * Checks three PSUtilities helpers on their own: turning a path string into a Uri, and taking an
 * extension from a path or from a document.
 */
package com.dorsarel.gicpic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class PSUtilitiesTest extends AppTestBase
{
    @Test
    public void getUriFromPathKeepsUrisAndTurnsExistingFilesIntoFileUris() throws Exception
    {
        // null gives null, and a content Uri string comes back unchanged as a Uri.
        assertNull(PSUtilities.getUriFromPath(null));
        Uri content = Uri.parse("content://" + TestStorage.AUTHORITY + "/a.jpg");
        assertEquals(content, PSUtilities.getUriFromPath(content.toString()));

        File file = new File(activity.getFilesDir(), "a.jpg");
        Files.write(file.toPath(), BYTES);
        assertEquals(Uri.fromFile(file), PSUtilities.getUriFromPath(file.getPath()));
        // A plain path gives a file Uri only when the file exists; a missing file gives null.
        assertNull(PSUtilities.getUriFromPath(activity.getFilesDir() + "/missing.jpg"));
    }

    @Test
    public void getPathExtensionKnowsTheAppsTypesOnly()
    {
        assertEquals("png", PSUtilities.getPathExtension("/DCIM/Photo.PNG"));
        // Case is folded, so PNG gives png, while txt gives an empty string.
        assertEquals("", PSUtilities.getPathExtension("/Download/notes.txt"));
    }

    @Test
    public void getFileExtensionNewTakesTheMimeTypeThenThePath() throws Exception
    {
        // The MIME type wins when it is present: image/png gives png even though the name has no
        // extension.
        assertEquals("png", PSUtilities.getFileExtensionNew(activity, TestStorage.putDocument(activity, "picture", "image/png", BYTES)));
        // With no MIME type the extension comes from the name, lower-cased, so TXT gives txt.
        assertEquals("txt", PSUtilities.getFileExtensionNew(activity, TestStorage.putDocument(activity, "notes.TXT", null, BYTES)));
    }
}
