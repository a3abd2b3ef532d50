package mic.app.gastosdiarios.files;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;

public class FileManager {

    private final static String TAG = "FILE_MANAGER";

    private final Context context;
    private final File folderPictures;
    private final String folderAppName;
    private final MediaStoreManager mediaStoreManager;

    public FileManager(Context context) {

        this.context = context;
        folderAppName = context.getString(R.string.app_name);
        folderPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        mediaStoreManager = new MediaStoreManager(context);

        // Create folders
        createFolder(getFolderStorage(), "backups");
        createFolder(getFolderStorage(), "documents");
        createFolder(getFolderStorage(), "temporary");
        createFolder(getFolderStorage(), "insert-images");

        createFolderPictures();
    }

    /**
     * Create a folder in a directory
     *
     * @param folderStorage  folder storage
     * @param folderToCreate folder to create
     */
    private void createFolder(File folderStorage, String folderToCreate) {

        File folder = new File(folderStorage, folderToCreate);

        if (!folder.exists()) {

            // mkdir creates one level only, so folderStorage must already exist.
            if (folder.mkdir()) {

                Log.i(TAG, folderToCreate + " was created successfully!");

            } else {

                Log.i(TAG, folderToCreate + " folder could not be created!");
            }
        }
    }

    /**
     * Get folder storage
     *
     * @return Folder storage
     */
    private File getFolderStorage() {
        // This is the app-specific external directory, and every private subfolder hangs off it.
        return context.getExternalFilesDir(null);
    }

    /**
     * Get list of file names from a folder
     *
     * @param folder Folder
     * @return List of file names
     */
    private List<String> getListFiles(File folder) {

        List<String> pathNames = new ArrayList<>();
        File[] files = folder.listFiles();

        // listFiles returns null for a missing or unreadable folder, which gives an empty list.
        if (files != null) {
            for (File file : files) {
                pathNames.add(file.getName());
            }
        }

        return pathNames;
    }

    /**
     * Get root directory
     *
     * @return Root directory
     */
    private File getRootDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    private void moveFiles(List<String> listFiles, String rootFolder, String privateSubFolder) {

        Log.i(TAG, "moveFiles() -> " + privateSubFolder);

        File fileSource, fileTarget;

        for (String file : listFiles) {

            fileSource = new File(getRootDirectory(), rootFolder + "/" + file);
            fileTarget = new File(getFolderStorage(), privateSubFolder + "/" + file);

            // The source is deleted only after a successful copy. A name already present in the
            // private folder therefore leaves the old file where it was.
            if (copyFile(fileSource, fileTarget)) {
                fileSource.delete();
            }
        }
    }

    /**
     * Move file from root directory folder to private directory folder
     *
     * @param folderRoot Root directory
     * @param rootFolder Root folder
     */
    private void moveFromRoot2Private(File folderRoot, String rootFolder) {

        Log.i(TAG, "moveFromRoot2Private()");

        List<String> listDB = new ArrayList<>();
        List<String> listFile = new ArrayList<>();

        // Deletes the temporary folder
        File folderTempOld = new File(getRootDirectory(), rootFolder + "/" + "temp");
        // The contents are deleted first because File.delete cannot remove a non-empty directory.
        // Nested folders are not descended into, so one of them keeps the temp folder.
        File[] listTempOld = folderTempOld.listFiles();
        if (listTempOld != null) {
            for (File file : listTempOld) {
                file.delete();
            }
        }
        if (folderTempOld.exists()) {
            folderTempOld.delete();
        }

        // Moves images from old folder to Pictures / app name folder
        File folderImagesRoot = new File(folderRoot, "/" + "images");
        List<String> listImages = getListFiles(folderImagesRoot);
        if (!listImages.isEmpty()) {
            String subFolderOld = context.getString(R.string.app_folder_old) + "/" + "images/";
            movePictures(listImages, folderImagesRoot, subFolderOld);
        }
        // The images folder is deleted only when its listing was empty at the start. A folder
        // emptied by movePictures stays.
        if (listImages.isEmpty())
            folderImagesRoot.delete();

        File[] listFiles = folderRoot.listFiles();
        if (listFiles != null) {
            for (File fileRoot : listFiles) {
                String fileNameRoot = fileRoot.getName();
                if (fileRoot.isFile()) {
                    // This is a contains() test, not a suffix test, so a name like "a.db.old" also
                    // goes to backups. Subfolders are neither moved nor counted.
                    if (fileNameRoot.contains(".db") || fileNameRoot.contains(".sqlite")) {
                        listDB.add(fileNameRoot);
                    } else {
                        listFile.add(fileNameRoot);
                    }
                }
            }
        }

        // Move backup files to private folder
        if (!listDB.isEmpty()) {
            moveFiles(listDB, rootFolder, "backups");
        }

        // Move document files to private folder
        if (!listFile.isEmpty()) {
            moveFiles(listFile, rootFolder, "documents");
        }

        // File.delete removes only empty directories. The root folder can therefore only go when
        // it held no regular files, and any leftover subfolder keeps it in place.
        if (listFile.isEmpty() && listDB.isEmpty()) {
            folderRoot.delete();
        }
    }

    private void movePictures(List<String> listImages, File folder, String subFolder) {

        Log.i(TAG, "movePictures()");

        // Sorting by name gives a fixed processing order.
        Collections.sort(listImages);

        String pathSinceAndroidQ = getPathFolderPictures() + "/";

        File fileSource, fileTarget;

        for (String name : listImages) {

            fileSource = new File(folder, name);

            if (fileSource.exists()) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // On Q and later the image is inserted through MediaStore under the relative
                    // Pictures path. The old entry and the source file are removed only if that
                    // insert succeeded.
                    if (mediaStoreManager.insert(fileSource, pathSinceAndroidQ, name)) {

                        mediaStoreManager.queryAndDelete(name, subFolder);

                        if (fileSource.exists()) {
                            fileSource.delete();
                        }
                    }

                } else {

                    if (folder.exists()) {

                        fileTarget = new File(getFolderPictures(), name);

                        // A same-named file already in the target goes through queryAndDelete
                        // before copyAndInsert runs.
                        if (fileTarget.exists()) {
                            mediaStoreManager.queryAndDelete(name, pathSinceAndroidQ);
                        }

                        if (mediaStoreManager.copyAndInsert(fileSource, fileTarget)) {

                            mediaStoreManager.queryAndDelete(name, folder.getAbsolutePath());

                            if (fileSource.exists()) {
                                fileSource.delete();
                            }
                        }

                    } else {

                        Log.i(TAG, "folder not found: " + folder.getAbsolutePath());
                    }
                }

            } else {

                Log.i(TAG, "fileSource not found: " + fileSource.getAbsolutePath());
            }
        }
    }

    private void moveToFolderPictures(File folder, String subSolder) {

        List<String> listImages = getListFiles(folder);

        Log.i(TAG, "moveToFolderPictures(): " + listImages.size());

        if (!listImages.isEmpty()) {

            String pathSinceAndroidQ = getPathFolderPictures() + "/";

            // If a file exists that matches another, it will be deleted from the gallery and from the storage
            mediaStoreManager.deleteImagesIfExistsOnPicturesFolder(subSolder, getFolderPictures());

            // Move images to create automatic backup
            mediaStoreManager.insertImagesToPicturesFolder(pathSinceAndroidQ, subSolder, getFolderPictures());

            // If it's empty, its deleted
            Cursor cursor = mediaStoreManager.queryFolder(subSolder);
            // The folder is cleaned only when the query finds nothing left under subSolder.
            if (cursor.getCount() == 0) {
                mediaStoreManager.cleanFolder(subSolder);
            }
        }

        // The folder is removed only when it held nothing at the start.
        if (listImages.isEmpty())
            folder.delete();
    }

    /**
     * Cleans the backup folder, leaving a maximum of backups
     */
    public void cleanFolderBackups() {

        Log.i(TAG, "cleanFolderBackup()");

        if (getFolderBackups().exists()) {

            File[] filesSort = sortFilesByDate(getFolderBackups().listFiles());

            if (filesSort != null && filesSort.length > 0) {

                List<File> listFiles = new ArrayList<>();

                for (File file : filesSort) {
                    // Names shorter than 20 characters are neither counted toward the limit nor
                    // deleted.
                    if (file.getName().length() >= 20) {
                        listFiles.add(file);
                    }
                }

                for (int i = 0; i < listFiles.size(); i++) {

                    // listFiles is newest first, so indices 0 to 7 are kept and everything from
                    // the ninth on is deleted. With 10 backups, indices 8 and 9 are removed.
                    if (i > 7) { // maximum number of backups
                        listFiles.get(i).delete();
                    }
                }
            }
        }
    }

    /**
     * Deletes all files from the directory
     */
    public void cleanFolderTemporary() {

        Log.i(TAG, "cleanFolderTemp()");

        if (getFolderTemporary().exists()) {

            try {

                File[] filesSort = sortFilesByDate(getFolderTemporary().listFiles());

                if (filesSort != null && filesSort.length > 0) {

                    // Lists again instead of reusing filesSort. A null second listing throws from
                    // requireNonNull and is caught below. Only regular files are removed, and
                    // subfolders stay.
                    for (File file : Objects.requireNonNull(getFolderTemporary().listFiles())) {
                        if (file.isFile())
                            file.delete();
                    }
                }

            } catch (Exception e) {

                Log.i(TAG, "error: " + e.getMessage());
            }
        }
    }

    /**
     * Copy file from original to destination
     *
     * @param original       Original file
     * @param destinationDir Destination file, only written if it does not exist yet
     */
    public boolean copyFile(File original, File destinationDir) {

        Log.i(TAG, "copyFile(): " + original.getAbsolutePath() + " -> " + destinationDir.getAbsolutePath());

        boolean result = false;

        // Never overwrites. An existing destination makes this return false, so moveFiles keeps
        // that source file.
        if (!destinationDir.exists()) {

            try {

                destinationDir.createNewFile();
                FileChannel source = new FileInputStream(original).getChannel();
                FileChannel destination = new FileOutputStream(destinationDir).getChannel();
                destination.transferFrom(source, 0, source.size());

                source.close();
                destination.close();
                result = true;

            } catch (Exception e) {

                Log.e(TAG, "error: " + e.getMessage());
                Log.e(TAG, "source: " + original.getAbsolutePath() + " -> target: " + destinationDir.getAbsolutePath());
            }
        }

        return result;
    }

    /**
     * Creates the Pictures folder
     */
    public void createFolderPictures() {

        if (!getFolderPictures().exists()) {

            // On Q and later the folder is created through MediaStore. Earlier versions create the
            // directory directly under the public Pictures folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                mediaStoreManager.insertFolderOnPictures(folderAppName);

            } else {

                createFolder(folderPictures, folderAppName);
            }
        }
    }

    /**
     * Get the backup folder
     *
     * @return Backup folder
     */
    public File getFolderBackups() {
        return new File(getFolderStorage(), "/backups");
    }

    /**
     * Get document folder
     *
     * @return Document folder
     */
    public File getFolderDocuments() {
        return new File(getFolderStorage(), "/documents");
    }

    /**
     * Get insert images folder
     *
     * @return Insert images folder
     */
    public File getFolderInsertImages() {
        return new File(getFolderStorage(), "/insert-images");
    }

    /**
     * Get folder Pictures
     *
     * @return Folder Pictures
     */
    public File getFolderPictures() {
        return new File(folderPictures, "/" + folderAppName);
    }

    /**
     * Get temporary folder
     *
     * @return Temporary folder
     */
    public File getFolderTemporary() {
        return new File(getFolderStorage(), "/temporary");
    }

    /**
     * Get the path of the folder Pictures
     *
     * @return Path of folder Pictures
     */
    public String getPathFolderPictures() {
        // Relative form, for example "Pictures/<app name>", as opposed to the absolute File from
        // getFolderPictures.
        return Environment.DIRECTORY_PICTURES + "/" + folderAppName;
    }

    /**
     * Migrates old data in three steps: the old root folder into private storage, the old DCIM
     * folder into Pictures, then the insert-images folder into Pictures. Each step is skipped when
     * its source is missing.
     */
    public void moveToAuthorizedFolders() {

        Log.i(TAG, "moveToAuthorizedFolders()");

        String folderAppNameOld = context.getString(R.string.app_folder_old);

        String pathToDCIM = Environment.DIRECTORY_DCIM + "/" + folderAppNameOld + "/";
        // This local shadows the field and points at DCIM, not Pictures.
        File folderPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File folderImagesOld = new File(folderPictures, folderAppNameOld);

        // Gets the folder containing the old data
        File folderRoot = new File(getRootDirectory(), folderAppNameOld);

        // Move folder root to the private app folders
        if (folderRoot.exists()) {
            moveFromRoot2Private(folderRoot, folderAppNameOld);
        }

        // Move folder DCIM to gallery folder
        if (folderImagesOld.exists()) {
            moveToFolderPictures(folderImagesOld, pathToDCIM);
        }

        // Moves images from insert images folder to the Pictures folder
        File folderImagesInserts = getFolderInsertImages();
        if (folderImagesInserts.exists()) {
            List<String> listImages = getListFiles(folderImagesInserts);
            if (!listImages.isEmpty()) {
                String subFolder = getFolderStorage().getPath() + "/" + "insert-images/";
                movePictures(listImages, folderImagesInserts, subFolder);
            }
        }
    }

    /**
     * Sorts a files array by date
     *
     * @param files Array of files
     * @return Sorted array of files
     */
    public File[] sortFilesByDate(File[] files) {

        if ((files != null) && (files.length > 0)) {

            // Sorts in place by lastModified, descending, so index 0 is the newest file. A null or
            // empty array comes back unchanged.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        }

        return files;
    }
}
