/*
 * Static helpers for turning paths into URIs and back, guessing file extensions, copying bytes
 * between local files and content URIs, and building document picker intents. importFileFromUri
 * and exportFileToUri tie these together: they work out the extension and paths, copy through
 * loadFileFromUri or saveFileToUri, and map the "OK" or error string those return to callback
 * codes 1 or -10. The copy helpers report failures as strings rather than exceptions, so callers
 * test for "OK". Only gotoAppSettingsPage needs an instance, for the activity it was built with.
 */
package com.dorsarel.gicpic;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PSUtilities {
    /**
     * Used only by gotoAppSettingsPage; the static helpers take their activity as an argument.
     */
    private Activity activity = null;

    public PSUtilities(Activity activ) {
        activity = activ;
    }

    public void gotoAppSettingsPage() {
        // A "package" URI with this app's package name makes the settings intent open this app's
        // details screen.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Returns content and file URIs as they are; a path with no scheme becomes a document URI
     * ("/document/<id>") or a file URI. Returns null for null input, or a plain file that does not
     * exist.
     */
    public static Uri getUriFromPath(String path) {
        if (path == null)
            return null;
        Uri fileUri = Uri.parse(path);
        if (fileUri == null)
            return null;
        String scheme = fileUri.getScheme();
        if (scheme != null && (scheme.contains("content") || scheme.contains("file")))
            return fileUri;

        if (path.startsWith("/document/")) {
            // Every "/document/" is removed, so "/document/primary:Pictures/a.png" becomes the
            // document id "primary:Pictures/a.png" under the primary storage tree.
            String documentId = path.replace("/document/", "");
            fileUri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"), documentId);
            if (fileUri != null)
                return fileUri;
        }

        File file = new File(path);
        // Existence is checked only for plain paths; content, file and document URIs are returned
        // without checking.
        if (!file.exists()) {
            return null;
        }
        return Uri.fromFile(file);
    }

    public static String getRealPhotoPathFromURI(Activity activ, Uri contentUri) {
        String filePath = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        try {
            try (Cursor cursor = activ.getContentResolver().query(contentUri, proj, null, null, null)) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        filePath = cursor.getString(columnIndex);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (filePath == null) {
            filePath = contentUri.getPath();
        }
        return filePath;
    }

    public static String getFilePathFromUri(Activity activ, Uri uri) {
        String filePath = null;
        // 判断URI是否为document URI
        if (DocumentsContract.isDocumentUri(activ, uri)) {
            // Document ids on primary external storage look like "primary:relative/path"
            String docId = DocumentsContract.getDocumentId(uri);
            // For "primary:DCIM/a.jpg" this yields "<external storage>/DCIM/a.jpg", and for the root
            // "primary:" the storage folder itself; an id without a colon makes split[1] throw.
            String[] split = docId.split(":", -1);
            String type = split[0];
            // Ids on any other volume skip this branch and fall back to the URI's path below.
            if ("primary".equalsIgnoreCase(type)) {
                filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        }
        if (filePath == null) {
            filePath = uri.getPath();
        }
        return filePath;
    }

    public static String getTempFolderPath(Activity activ) {
        // The app's private files folder, which importFileFromUri uses as the copy destination.
        return activ.getFilesDir().getAbsolutePath();
    }

    public static String generateNewDateFileName() {
        // Local time to the second, so two calls within one second give the same name.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        return formatter.format(new Date());
    }

    /**
     * Matches by substring, in this order, so "a.png.jpg" yields "png".
     */
    public static String getPathExtension(String filePath) {
        // The whole path is searched, so a folder such as "/x.png/y" also yields "png"; a null
        // path throws NullPointerException.
        filePath = filePath.toLowerCase();
        if (filePath.contains(".gpd"))
            return "gpd";
        if (filePath.contains(".png"))
            return "png";
        if (filePath.contains(".jpg"))
               return "jpg";
        if (filePath.contains(".jpeg"))
            return "jpeg";
        if (filePath.contains(".psd"))
            return "psd";
        return "";
    }

    /**
     * Tries the display name after its last dot, then the extension mapped from the MIME type, and
     * keeps only the gpd, png, jpg, jpeg and psd forms. For "photo.JPEG" it returns "jpeg"; for
     * "scan.webp" no known form matches, so the URI path is searched instead.
     */
    public static String getFileExtension(Activity activity, Uri uri) {
        String[] projection = { OpenableColumns.DISPLAY_NAME };
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        String extension = null;
        if (cursor != null && cursor.moveToFirst()) {
            String fileName = cursor.getString(0);
            int index = (fileName != null) ? fileName.lastIndexOf(".") : -1;
            if (index != -1) {
                extension = fileName.substring(index + 1).toLowerCase();
            }
        }
        if (cursor != null)
            cursor.close();
        if (extension == null) {
            ContentResolver contentResolver = activity.getContentResolver();
            String mimeType = contentResolver.getType(uri);
            // With neither a dotted display name nor a MIME type, the result is empty and the URI
            // path is never searched.
            if (mimeType == null)
                return "";
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(mimeType);
        }
        if (extension == null)
            return "";
        else if (extension.contains("gpd"))
            return "gpd";
        else if ( extension.contains("png"))
            return "png";
        else if (extension.contains("jpg"))
            return "jpg";
        else if (extension.contains("jpeg"))
            return "jpeg";
        else if (extension.contains("psd"))
            return "psd";

        String filePath = uri.getPath().toLowerCase();
        if (filePath.contains(".gpd"))
            return "gpd";
        if (filePath.contains(".png"))
            return "png";
        if (filePath.contains(".jpg"))
            return "jpg";
        if (filePath.contains(".jpeg"))
            return "jpeg";
        if (filePath.contains(".psd"))
            return "psd";
        return "";
    }

    /**
     * Tries the MIME type mapping first, then the path from getFilePathFromUri, then the display
     * name, and lowercases whatever it finds. Unlike getFileExtension it returns any extension,
     * not only the known forms, and gives "" when all three fail.
     */
    public static String getFileExtensionNew(Activity activity, Uri uri) {
        ContentResolver contentResolver = activity.getContentResolver();
        String mimeType = contentResolver.getType(uri);
        String extension = null;

        if (mimeType != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getExtensionFromMimeType(mimeType);
        }
        if (extension == null) {
            String filePath = getFilePathFromUri(activity, uri);
            if (filePath != null) {
                // Only a dot in the last path segment counts, so "/a.b/file" has no extension.
                int index = filePath.lastIndexOf(".");
                if (index > filePath.lastIndexOf("/")) {
                    extension = filePath.substring(index + 1);
                }
            }
        }
        if (extension == null) {
            Cursor cursor = contentResolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String fileName = cursor.getString(0);
                int index = (fileName != null) ? fileName.lastIndexOf(".") : -1;
                if (index != -1) {
                    extension = fileName.substring(index + 1);
                }
            }
            if (cursor != null)
                cursor.close();
        }
        if (extension != null) {
            extension = extension.toLowerCase();
        }
        else {
            extension = "";
        }
        return extension;
    }

    /**
     * Copies the local file into the URI's output stream in 4096-byte chunks and returns "OK" or
     * an error message rather than throwing. The finally block closes both streams on every exit,
     * including the early return below.
     */
    static String saveFileToUri(Activity activ, String srcPath, Uri uri) {
        FileInputStream inStream = null;
        OutputStream outStream = null;

        try {
            inStream = new FileInputStream(srcPath);
            // Open an OutputStream for the targeted URI
            outStream = activ.getContentResolver().openOutputStream(uri);
            if (outStream == null) {
                // This return still runs the finally block, which closes the already opened input
                // file.
                return "Failed to open output stream for URI: " + uri.toString();
            }
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, bytesRead);
            }
            outStream.flush();
            return "OK";
        } catch (Exception e) {
            return "Error while saving file to URI: " + e.getMessage();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Log.e("PSUtilities", "Error closing input stream", e);
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Log.e("PSUtilities", "Error closing output stream", e);
                }
            }
        }
    }

    /**
     * The reverse of saveFileToUri: reads the URI and creates or overwrites the file at srcPath,
     * returning "OK" or an error message.
     */
    static String loadFileFromUri(Activity activ, Uri uri, String srcPath) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = activ.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                return "Failed to open input stream for URI: " + uri.toString();
            }

            outputStream = new FileOutputStream(srcPath);
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();

            return "OK";
        } catch (Exception e) {
            Log.e("PSUtilities", "Error while loading file from URI: " + uri.toString(), e);
            return "Error while loading file from URI: " + e.getMessage();
        } finally {
            // Close streams
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("PSUtilities", "Error closing input stream", e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("PSUtilities", "Error closing output stream", e);
                }
            }
        }
    }

    /**
     * Runs the callback at once on the main thread, or posts it there from another thread.
     */
    static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on the main thread, so the task runs at once instead of waiting in the
            // queue.
            runnable.run();
        }
        else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    /**
     * The URI that a picker or document activity returned, or null when it was cancelled.
     */
    static Uri getResultUri(int resultCode, Intent data) {
        // A cancelled picker or one that returned no intent both give null, so callers test one
        // value.
        if (resultCode != Activity.RESULT_OK || data == null)
            return null;
        return data.getData();
    }

    static Intent newOpenDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Accepts documents of any MIME type; callers judge the type afterwards from the
        // extension.
        intent.setType("*/*");
        return intent;
    }

    /**
     * The new document is named like a saved photo, after the time and the source's extension.
     */
    static Intent newCreateDocumentIntent(String srcPath) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // A source ending in ".psd" suggests a title of fourteen time digits followed by ".psd";
        // the user may change it in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, generateNewDateFileName() + "." + getPathExtension(srcPath));
        return intent;
    }

    /**
     * Takes the arguments of the androidCallQt_*Callback(state, originPath, destPath, errorMessage)
     * natives.
     */
    interface ImportCallback {
        void call(int state, String originPath, String destPath, String errorMessage);
    }

    /**
     * Takes the arguments of the androidCallQt_*Callback(result, filePath, notes) natives.
     */
    interface ExportCallback {
        void call(int result, String filePath, String notes);
    }

    /**
     * Copies the file at uri into the temp folder as fileName.<extension>, reporting 1 with both
     * paths or -10 with loadFileFromUri's message.
     */
    static void importFileFromUri(Activity activ, Uri uri, String fileName, ImportCallback callback) {
        String extension = getFileExtensionNew(activ, uri);
        String originPath = getFilePathFromUri(activ, uri);
        // The extension is read before copying; when none is found the name ends in a bare dot, so
        // fileName "img" gives "<files folder>/img.".
        String destPath = getTempFolderPath(activ) + "/" + fileName + "." + extension;

        String result = loadFileFromUri(activ, uri, destPath);
        // loadFileFromUri returns a non-null string, and any value other than "OK" is passed on as
        // the error message.
        if (result.equals("OK"))
            callback.call(1, originPath, destPath, "");
        else
            callback.call(-10, originPath, "", result);
    }

    /**
     * Writes the file at srcPath into the document at uri, reporting 1 with the document's path or
     * -10 with saveFileToUri's message.
     */
    static void exportFileToUri(Activity activ, String srcPath, Uri uri, ExportCallback callback) {
        // The document's path is looked up only on success; a failure reports an empty path and
        // the copy error.
        String result = saveFileToUri(activ, srcPath, uri);
        if (result.equals("OK"))
            callback.call(1, getFilePathFromUri(activ, uri), "");
        else
            callback.call(-10, "", result);
    }
}
