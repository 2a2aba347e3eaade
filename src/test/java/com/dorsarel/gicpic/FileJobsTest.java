/*
 * Drives each file job through the activity's helpers and plays the system picker or creator with
 * Robolectric's shadow activity. Each test checks the Intent that was started, the result handed
 * back, the lines that reached the Qt side and the bytes on disk. Copy-in jobs must leave the
 * document's bytes in the app's files directory, named after the job plus the document's
 * extension, and report state 1 with the origin and copy paths. Write-out jobs must fill the
 * created document with the source file and report 1 with its path. An unreadable document or
 * source must report -10, and a cancelled dialog must report nothing.
 */
package com.dorsarel.gicpic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileJobsTest extends AppTestBase
{
    // Plays the document picker: hands back a document and checks the copy that the helper reports
    private void openDocumentAndCheckCopy(String callback, String copyName) throws Exception
    {
        // The document exists in TestStorage before the result is delivered, so the copy helper
        // can read it.
        Uri document = TestStorage.putDocument(activity, "notes.txt", "text/plain", BYTES);
        // Runs the message the helper posted, which is what starts the picker.
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        // Delivers RESULT_OK with the document to the activity, under the request code the helper
        // used.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));

        File copy = new File(activity.getFilesDir(), copyName);
        // The origin is the document's path in TestStorage and the message is empty; for example,
        // notes.txt picked by the file picker is expected at FilePicked.txt.
        assertEquals(List.of(callback + "(1, /notes.txt, " + copy + ", )"), record());
        assertArrayEquals(BYTES, Files.readAllBytes(copy.toPath()));
    }

    // Plays the document creator: hands back a new document and checks what the helper wrote into it
    private void createDocumentAndCheckWrite(String callback) throws Exception
    {
        // Runs the posted message, so the creator has been started before it is read back.
        idle();
        Intent creator = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, creator.getAction());
        // The suggested title must be exactly fourteen digits followed by .png.
        assertTrue(creator.getStringExtra(Intent.EXTRA_TITLE).matches("\\d{14}\\.png"));
        // The new document starts empty, so any bytes read from it later came from the write.
        Uri document = TestStorage.putDocument(activity, "new.png", "image/png", new byte[0]);
        shadowOf(activity).receiveResult(creator, Activity.RESULT_OK, new Intent().setData(document));

        // Write-out jobs report only the document's path and an empty note.
        assertEquals(List.of(callback + "(1, /new.png, )"), record());
        assertArrayEquals(BYTES, TestStorage.read(activity, document));
    }

    private String sourceFile() throws Exception
    {
        // Source for the write-out jobs; it holds BYTES so the written document can be compared
        // byte for byte.
        File source = new File(activity.getFilesDir(), "edited.png");
        Files.write(source.toPath(), BYTES);
        return source.getPath();
    }

    @Test
    public void pickFileCopiesTheDocumentIn() throws Exception
    {
        activity.getFilePicker().pickFile();
        openDocumentAndCheckCopy("androidCallQt_PickFileCallback", "FilePicked.txt");
    }

    @Test
    public void importResourceCopiesTheDocumentIn() throws Exception
    {
        activity.getResourceImporter().importResource();
        openDocumentAndCheckCopy("androidCallQt_ImportResourceCallback", "ResourceImported.txt");
    }

    @Test
    public void importFileCopiesTheDocumentIn() throws Exception
    {
        activity.getFileImporterExporter().importFile();
        openDocumentAndCheckCopy("androidCallQt_ImportFileCallback", "FileImported.txt");
    }

    @Test
    public void saveFileWritesTheSourceOut() throws Exception
    {
        activity.getFileSaver().saveFile(sourceFile());
        createDocumentAndCheckWrite("androidCallQt_SaveFileCallback");
    }

    @Test
    public void exportFileWritesTheSourceOut() throws Exception
    {
        activity.getFileImporterExporter().exportFile(sourceFile());
        createDocumentAndCheckWrite("androidCallQt_ExportFileCallback");
    }

    @Test
    public void aFileOpenedOrSharedWithTheAppIsCopiedIn() throws Exception
    {
        Uri document = TestStorage.putDocument(activity, "notes.txt", "text/plain", BYTES);
        File copy = new File(activity.getFilesDir(), "FileImported.txt");
        String reported = "androidCallQt_ImportFileCallback(1, /notes.txt, " + copy + ", )";

        // Delivered as a new Intent to the running activity; no picker is involved, so no result
        // has to be received.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, document));
        assertEquals(List.of(reported), record());
        assertArrayEquals(BYTES, Files.readAllBytes(copy.toPath()));

        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, document));
        // A second import reports the same line, with the same destination path, FileImported.txt.
        assertEquals(List.of(reported, reported), record());

        // ACTION_MAIN with the same data is ignored, so the count stays at two.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).setData(document));
        assertEquals(2, record().size());
    }

    @Test
    public void aDocumentOrSourceThatCannotBeReadReportsMinusTen() throws Exception
    {
        activity.getFilePicker().pickFile();
        // Neither the document nor the source file exists, so both jobs are expected to fail.
        activity.getFileSaver().saveFile(activity.getFilesDir() + "/missing.png");
        idle();
        Uri missing = Uri.parse("content://" + TestStorage.AUTHORITY + "/missing.txt");
        // Answers the two started requests in turn with the same missing document.
        for (int i = 0; i < 2; i++)
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(missing));

        List<String> reported = new ArrayList<>(record());
        // Sorted so the assertions do not depend on which failure reaches the Qt side first.
        Collections.sort(reported);
        assertEquals(2, reported.size());
        // Only the start of each message is checked; the text after it is not asserted.
        assertTrue(reported.get(0), reported.get(0).startsWith("androidCallQt_PickFileCallback(-10, /missing.txt, , Error while loading file from URI: "));
        assertTrue(reported.get(1), reported.get(1).startsWith("androidCallQt_SaveFileCallback(-10, , Error while saving file to URI: "));
    }

    @Test
    public void aCancelledPickerOrCreatorReportsNothing() throws Exception
    {
        Uri document = TestStorage.putDocument(activity, "notes.txt", "text/plain", BYTES);
        activity.getFilePicker().pickFile();
        activity.getResourceImporter().importResource();
        activity.getFileImporterExporter().importFile();
        activity.getFileSaver().saveFile(sourceFile());
        activity.getFileImporterExporter().exportFile(sourceFile());
        idle();
        // Five helpers started five requests; each is answered with RESULT_CANCELED even though a
        // document is attached, and none may report.
        for (int i = 0; i < 5; i++)
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent().setData(document));
        assertEquals(List.of(), record());
    }
}
