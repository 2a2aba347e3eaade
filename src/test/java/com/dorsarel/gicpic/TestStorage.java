/*
 * Serves content URIs of one authority from files in the cache folder. putDocument writes the
 * bytes and remembers the MIME type. query answers a display name and a file path, openFile opens
 * that file, and insert only records its values and returns a URI ending in the display name. The
 * maps and lastInsert are static, so all instances share one state.
 */
package com.dorsarel.gicpic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's storage in tests: the documents that a picker hands back and the media store's
 * images, each a file in the cache folder with a name and a type.
 */
public class TestStorage extends ContentProvider
{
    static final String AUTHORITY = "com.dorsarel.gicpic.teststorage";
    /**
     * The map is keyed by the full URI string, so getType gives null for a URI that was never put.
     */
    private static final Map<String, String> types = new HashMap<>();
    // A display name other than the URI's last segment, as the media store gives its images
    static final Map<String, String> names = new HashMap<>();
    /**
     * Each insert replaces this value, and it stays null until the first insert.
     */
    static ContentValues lastInsert = null;

    static Uri putDocument(Context context, String name, String type, byte[] bytes) throws IOException
    {
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
        Files.write(file(context, uri).toPath(), bytes);
        types.put(uri.toString(), type);
        return uri;
    }

    static byte[] read(Context context, Uri uri) throws IOException
    {
        return Files.readAllBytes(file(context, uri).toPath());
    }

    private static File file(Context context, Uri uri)
    {
        // Only the last path segment picks the file, so an inserted .../x URI and a document named
        // x share cacheDir/x.
        return new File(context.getCacheDir(), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA });
        // Projection and selection are ignored, and there is always one row. For example, /42 with
        // a names entry of DSC0001.JPG gives (DSC0001.JPG, cacheDir/42).
        cursor.addRow(new Object[] { names.getOrDefault(uri.toString(), uri.getLastPathSegment()), file(getContext(), uri).getPath() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) { return types.get(uri.toString()); }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        lastInsert = values;
        return uri.buildUpon().appendPath(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Mode w opens the file write-only, creating and truncating it, while a read of a missing
        // file throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Nothing is removed, and 0 rows are reported.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
