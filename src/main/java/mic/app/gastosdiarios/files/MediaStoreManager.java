/*
 * Manages JPEG images in the device's shared image collection through one ContentResolver, and
 * switches on the Android version between absolute-path DATA rows (before Android 10) and
 * RELATIVE_PATH rows (Android 10 and later). queryFolder is the common folder lookup. cleanFolder,
 * queryAndDelete, deleteImagesIfExistsOnPicturesFolder and insertImagesToPicturesFolder walk its
 * cursor and remove rows by id through delete. New rows come from the insert overloads or
 * copyAndInsert. After creating a row, the three-argument insert and copyAndInsert stream the
 * source file's bytes into the returned Uri through writeOutputStream and getBytes.
 * insertImagesToPicturesFolder can delete a same-named destination row before it inserts the copy.
 */
package mic.app.gastosdiarios.files;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreManager {

    private static final String TAG = "MEDIA_STORE_MANAGER";
    /**
     * Together with BITMAP_WIDTH_MAX this fixes the longer side after resizeBitmap at 2000 pixels,
     * so smaller images are scaled up as well as larger ones scaled down.
     */
    private static final int BITMAP_WIDTH_MAX = 2000;
    private static final int BITMAP_HEIGHT_MAX = 2000;

    /**
     * Every query, insert, delete and output stream in this class goes through this resolver,
     * taken from the Context at construction.
     */
    private final ContentResolver contentResolver;

    public MediaStoreManager(Context context) {
        contentResolver = context.getContentResolver();
    }

    /**
     * Reads the whole file into memory, sizing the buffer from available() before one read call.
     * An IOException is logged and rethrown unchecked; the callers shown here catch Throwable and
     * turn it into a false result.
     */
    private byte[] getBytes(File file) {
        byte[] content = new byte[0];
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            content = new byte[fileInputStream.available()];
            fileInputStream.read(content);
            fileInputStream.close();
        } catch (IOException e) {
            Log.i(TAG, "error: " + e.getMessage());
            Log.e(TAG, e.getMessage());
            throw new RuntimeException(e);
        }
        return content;
    }

    /**
     * Keeps the aspect ratio and sets the longer side to 2000. For example, 4000x3000 has ratio
     * 1.333, so width is 2000 and height 2000/1.333 = 1500. A 1000x2000 image has ratio 0.5, so
     * height is 2000 and width is 1000.
     */
    private static Bitmap resizeBitmap(Bitmap originalBitmap) {
        try {
            int width;
            int height;
            float widthHeightRatio = (float) originalBitmap.getWidth() / originalBitmap.getHeight();
            // A ratio below 1 means the image is taller than wide, so height is the side pinned to
            // the maximum; square images take the width branch.
            if (widthHeightRatio < 1) {
                height = BITMAP_HEIGHT_MAX;
                width = (int) (widthHeightRatio * height);
            } else {
                width = BITMAP_WIDTH_MAX;
                height = (int) (width / widthHeightRatio);
            }
            return Bitmap.createScaledBitmap(originalBitmap, width, height, true);
        } catch (RuntimeException e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
        // Reached only when scaling throws an unchecked exception; the caller then gets the
        // unscaled original.
        return originalBitmap;
    }

    /**
     * The resolver opens the target, so uri can be a content Uri from insert or a file Uri from
     * copyFile. The whole source is loaded first and then written in one call.
     */
    private void writeOutputStream(File file, Uri uri) throws IOException {
        byte[] content = getBytes(file);
        OutputStream outputStream = contentResolver.openOutputStream(uri);
        outputStream.write(content);
        outputStream.close();
    }

    /**
     * Deletes every image row that queryFolder matches for pathFile, one id at a time. Any
     * unchecked exception, including one caused by a null cursor, is logged and ends the pass.
     */
    public void cleanFolder(String pathFile) {
        Log.i(TAG, "cleanFolder(): " + pathFile);
        try {
            Cursor cursor = queryFolder(pathFile);
            Log.i(TAG, "count: " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    // delete returns true whenever the resolver call did not throw, so the log
                    // line does not prove a row was removed.
                    boolean deleted = delete(id);
                    if (deleted) {
                        Log.i(TAG, "deleted: " + pathFile + displayName);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "cleanFolder(): " + e.getMessage());
        }
    }

    /**
     * Warning: Not use for Android 10 next.
     */
    public boolean copyAndInsert(File source, File destination) {
        // Before Android 10 the new row stores the destination's absolute path in DATA, and the
        // source bytes are then written through the returned Uri. On Android 10 and later it
        // returns false without touching the store.
        boolean result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.i(TAG, "copyAndInsert(): " + source.getAbsolutePath() + " -> " + destination.getAbsolutePath());
            ContentValues newValues = new ContentValues();
            newValues.put(MediaStore.MediaColumns.TITLE, destination.getName());
            newValues.put(MediaStore.MediaColumns.DISPLAY_NAME, destination.getName());
            // The MIME type is fixed to JPEG whatever the file holds; the other insert methods do
            // the same.
            newValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            newValues.put(MediaStore.MediaColumns.DATA, destination.getAbsolutePath());
            Uri uri;
            try {
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newValues);
                writeOutputStream(source, uri);
                result = true;
            } catch (Throwable t) {
                Log.e(TAG, "copyAndInsert(): " + t.getMessage());
                result = false;
            }
        } else {
            Log.e(TAG, "copyAndInsert(): CALLED FROM WRONG API!");
            result = false;
        }
        return result;
    }

    public boolean copyFile(File source, File destination) {
        // Writes source straight to destination through a file Uri, so no MediaStore row is
        // created or changed. Any failure yields false.
        boolean result;
        try {
            writeOutputStream(source, Uri.fromFile(destination));
            result = true;
        } catch (Throwable t) {
            Log.e(TAG, "copyFile(): " + t.getMessage());
            result = false;
        }
        return result;
    }

    public boolean delete(long id) {
        // Builds the image row's content Uri from its id and deletes it. The deleted-row count is
        // ignored, so true only means no exception was thrown.
        boolean result;
        try {
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            Log.i(TAG, "delete(): " + deleteUri);
            contentResolver.delete(deleteUri, null, null);
            result = true;
        } catch (Throwable t) {
            Log.e(TAG, "delete(): " + t.getMessage());
            result = false;
        }
        return result;
    }

    public void deleteImagesIfExistsOnPicturesFolder(String pathDestination, File destinationDir) {
        // For each row in pathDestination whose display name also exists as a file in
        // destinationDir, removes all rows of that name via queryAndDelete. That call opens a
        // second cursor over the same folder while this one is still open. There is no catch here,
        // so a null cursor or query failure reaches the caller.
        Cursor cursor = queryFolder(pathDestination);
        if (cursor.moveToFirst()) {
            do {
                String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                File destinationFile = new File(destinationDir, displayName);
                boolean hasFileOnDestination = destinationFile.exists();
                if (hasFileOnDestination) {
                    queryAndDelete(displayName, pathDestination);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    public Bitmap getBitmap(Uri uri) {
        // Returns null when decoding throws IOException. Otherwise it returns the image scaled by
        // resizeBitmap.
        Bitmap bitmap = null;
        try {
            bitmap = resizeBitmap(MediaStore.Images.Media.getBitmap(contentResolver, uri));
        } catch (IOException e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
        return bitmap;
    }

    /**
     * Get the external file path
     * from the url of the MediaStore.
     */
    public String getPath(Uri uri) {
        // Stays empty when the query yields no cursor or no row, so callers receive "" rather than
        // null in those cases.
        String result = "";
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                result = cursor.getString(index);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Warning: Not use for Android 10 next.
     */
    public boolean insert(File file) {
        // Registers an already existing file by its absolute path without copying any bytes. It
        // works only before Android 10 and returns false on later versions or on error.
        boolean result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Log.i(TAG, "insert(): " + file.getAbsolutePath());
            ContentValues newValues = new ContentValues();
            newValues.put(MediaStore.MediaColumns.TITLE, file.getName());
            newValues.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            newValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            newValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            try {
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newValues);
                result = true;
            } catch (Throwable t) {
                Log.e(TAG, "insert(): " + t.getMessage());
                result = false;
            }
        } else {
            Log.e(TAG, "insert(): CALLED FROM WRONG API!");
            result = false;
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public boolean insert(File source, String pathDestination, String fileDisplayName) {
        // Android 10 and later: the store files the new row under RELATIVE_PATH pathDestination
        // with fileDisplayName, and the source bytes are then streamed into it. Any failure,
        // including one during the write, returns false; a row created before a failed write is
        // not removed.
        boolean result;
        Log.i(TAG, "insert(): " + pathDestination + fileDisplayName);
        ContentValues newValues = new ContentValues();
        newValues.put(MediaStore.MediaColumns.TITLE, fileDisplayName);
        newValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileDisplayName);
        newValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        newValues.put(MediaStore.MediaColumns.RELATIVE_PATH, pathDestination);
        Uri uri;
        try {
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newValues);
            writeOutputStream(source, uri);
            result = true;
        } catch (Throwable t) {
            Log.e(TAG, "insert(): " + t.getMessage());
            result = false;
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void insertFolderOnPictures(String folderName) {
        // Inserts a row that carries only a relative path under Pictures and IS_PENDING false. No
        // bytes are written, and the returned Uri is discarded.
        ContentValues newValues = new ContentValues();
        newValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folderName);
        newValues.put(MediaStore.MediaColumns.IS_PENDING, false);
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newValues);
    }

    /**
     * Copies each name from getListNames found in a fixed folder under the external storage root.
     * It uses the RELATIVE_PATH insert on Android 10 and later and copyAndInsert into
     * destinationDir before that. Names missing from the folder are skipped silently. A missing
     * folder is only logged, and the boolean results of the inserts are ignored.
     */
    public void insertImagesToDCIMFolder(String pathDestination, File destinationDir) {
        Log.i(TAG, "insertImagesToDCIMFolder()");
        File baseDir = new File(Environment.getExternalStorageDirectory(), "BBVA");
        if (baseDir.exists()) {
            List<String> list = getListNames();
            for (String fileName : list) {
                File file = new File(baseDir, fileName);
                if (file.exists()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        insert(file, pathDestination, fileName);
                    } else {
                        copyAndInsert(file, new File(destinationDir, fileName));
                    }
                }
            }
        } else {
            Log.e(TAG, "FOLDER NOT FOUND: " + baseDir.getAbsolutePath());
        }
    }

    /**
     * Fixed list of JPEG file names shared by insertImagesToDCIMFolder and queryMediaStore; each
     * call builds a new list.
     */
    private List<String> getListNames() {
        List<String> list = new ArrayList<>();
        list.add("2021-04-26_07-12-30.jpg");
        list.add("2021-04-30_09-55-00.jpg");
        list.add("2021-05-12_08-55-19.jpg");
        list.add("2021-05-18_05-07-16.jpg");
        list.add("2021-05-18_05-07-56.jpg");
        list.add("2021-05-18_05-18-13.jpg");
        list.add("2021-05-18_05-19-07.jpg");
        list.add("2021-05-18_09-45-42.jpg");
        list.add("2021-05-29_09-47-37.jpg");
        list.add("2021-05-31_11-04-07.jpg");
        list.add("2021-06-01_02-19-20.jpg");
        list.add("2021-06-02_02-11-02.jpg");
        list.add("2021-06-07_09-52-09.jpg");
        list.add("2021-06-12_03-13-18.jpg");
        list.add("2021-06-14_09-25-32.jpg");
        list.add("2021-06-21_06-01-22.jpg");
        list.add("2021-06-29_10-07-38.jpg");
        list.add("2021-07-01_09-29-01.jpg");
        list.add("2021-07-05_02-05-13.jpg");
        list.add("2021-07-11_09-07-22.jpg");
        list.add("2021-07-14_09-08-19.jpg");
        list.add("2021-07-16_07-50-47.jpg");
        list.add("2021-07-18_05-48-21.jpg");
        list.add("2021-07-23_12-31-17.jpg");
        list.add("2021-07-24_09-52-03.jpg");
        list.add("2021-07-31_04-41-01.jpg");
        list.add("2021-07-31_04-41-40.jpg");
        list.add("2021-07-31_04-44-26.jpg");
        list.add("2021-08-06_12-10-39.jpg");
        list.add("2021-08-07_06-35-24.jpg");
        list.add("2021-08-16_01-27-49.jpg");
        list.add("2021-08-21_10-44-21.jpg");
        return list;
    }

    /**
     * For each image row under pathSource, reads the file from DATA. When destinationDir already
     * holds that name, it deletes the same-named rows in pathDestination, then inserts a copy if
     * the source file still exists. The first unchecked exception is logged and ends the whole
     * pass, closing no cursor.
     */
    public void insertImagesToPicturesFolder(String pathDestination, String pathSource, File destinationDir) {
        Log.i(TAG, "insertImagesToPicturesFolder()");
        try {
            Cursor cursor = queryFolder(pathSource);
            Log.i(TAG, "count: " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    // DATA holds the absolute path. If it is null, new File throws, and the outer
                    // catch stops the loop.
                    int indexPath = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String filePath = cursor.getString(indexPath);
                    File file = new File(filePath);
                    String fileName = file.getName();
                    File destinationFile = new File(destinationDir, fileName);
                    boolean hasFileOnDestination = destinationFile.exists();
                    if (hasFileOnDestination) {
                        queryAndDelete(file.getName(), pathDestination);
                    }
                    // A row can outlive its file, so the source is checked on disk before copying.
                    boolean hasFileOnSource = file.exists();
                    if (hasFileOnSource) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            insert(file, pathDestination, fileName);
                        } else {
                            copyAndInsert(file, destinationFile);
                        }
                    } else {
                        Log.e(TAG, "FILE NOT FOUND: " + file.getAbsolutePath());
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "insertImagesToPicturesFolder(): " + e.getMessage());
        }
    }

    /**
     * Scans every row in pathDestination and deletes each one whose display name equals fileName
     * exactly, so case matters and duplicate rows are all removed. A null fileName throws inside
     * the loop and is logged.
     */
    public void queryAndDelete(String fileName, String pathDestination) {
        Log.i(TAG, "queryAndDelete(): " + pathDestination);
        try {
            Cursor cursor = queryFolder(pathDestination);
            Log.i(TAG, "count: " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    boolean hasFile = fileName.equals(displayName);
                    if (hasFile) {
                        boolean deleted = delete(id);
                        if (deleted) {
                            Log.i(TAG, "deleted: " + pathDestination + fileName);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (RuntimeException e) {
            Log.e(TAG, "queryAndDelete(): " + e.getMessage());
        }
    }

    /**
     * @return Connect with the cursor with criteria supported for Android 10 ( SQL format ).
     * MediaStore.MediaColumns.RELATIVE_PATH - Android 10 next
     * MediaStore.MediaColumns.DATA - deprecated Android 10
     */
    public Cursor queryFolder(String folderPath) {
        // Returns the resolver's cursor as is, which may be null. Every caller here either
        // dereferences it directly or catches the resulting exception.
        Cursor result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 and later: exact equality on RELATIVE_PATH, so subfolders are not
            // included and folderPath must match the stored value character for character.
            String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            String[] selectionArgs = {folderPath};
            result = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    null);
        } else {
            // Builds a LIKE pattern for files directly in the folder. For example, "Pictures/App"
            // becomes "Pictures/App/", then "%/Pictures/App/", giving "%/Pictures/App/%" to
            // include and "%/Pictures/App/%/%" to exclude deeper files. An absolute path such as
            // "/storage/x/App" gets no leading "%/".
            String folder = folderPath.endsWith("/") ? folderPath : folderPath + "/";
            // A relative folder gets the "%/" prefix, so it matches that folder name under any
            // parent directory, not only one root.
            String pattern = (folder.startsWith("/") ? "" : "%/") + folder;
            String selection = MediaStore.MediaColumns.DATA + " LIKE ? AND "
                    + MediaStore.MediaColumns.DATA + " NOT LIKE ? ";
            String[] selectionArgs = {pattern + "%", pattern + "%/%"};
            result = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    selection,
                    selectionArgs,
                    null);
        }
        return result;
    }

    /**
     * Scans every image row in the store and logs the DATA path of each row whose display name is
     * in getListNames. It changes nothing, and a null cursor is not handled.
     */
    public void queryMediaStore() {
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            List<String> imageIds = getListNames();
            do {
                int indexDisplayName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                String displayName = cursor.getString(indexDisplayName);
                if (imageIds.contains(displayName)) {
                    int indexData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String pathData = cursor.getString(indexData);
                    Log.i(TAG, pathData);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

}
