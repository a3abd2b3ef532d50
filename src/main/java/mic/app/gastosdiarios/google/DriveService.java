/*
 * Wraps Google Drive v3 file calls in Play services Tasks that run on one shared single-thread
 * executor. Calls from one instance therefore run one at a time, in submission order, off the
 * caller's thread. Folders and files are queried by a search string limited to non-trashed items
 * and returning only id and name. Create, update and rename return the affected file's id, and a
 * thrown exception fails the returned Task instead of reaching the caller.
 */
package mic.app.gastosdiarios.google;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveService {

    /**
     * Drive's MIME type for folders, used both to create folders and to filter the folder query.
     */
    private static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
    /**
     * Uploads are sent as generic binary data.
     */
    private static final String MIME_TYPE_FILE = "application/octet-stream";

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive driveClient;

    public DriveService(Drive driveClient) {
        this.driveClient = driveClient;
    }

    public Task<FileList> queryFolders() {
        // Matches non-trashed folders anywhere in the user's Drive space, not only at the root.
        return Tasks.call(executor, () -> driveClient.files().list()
                .setQ("mimeType = '" + MIME_TYPE_FOLDER + "' and trashed = false")
                .setSpaces("drive")
                .setFields("files(id, name)")
                .execute());
    }

    public Task<String> renameFolder(String folderId, String newName) {
        return Tasks.call(executor, () -> {
            File metadata = new File().setName(newName);
            return driveClient.files().update(folderId, metadata).setFields("id").execute().getId();
        });
    }

    public Task<String> createFolder(String name) {
        return Tasks.call(executor, () -> {
            // No parent is set, so the folder is created at the Drive root.
            File metadata = new File().setName(name).setMimeType(MIME_TYPE_FOLDER);
            return driveClient.files().create(metadata).setFields("id").execute().getId();
        });
    }

    public Task<FileList> queryFiles(String folderId) {
        // The folder id goes inside single quotes in the query, so it must not itself contain a
        // quote.
        return Tasks.call(executor, () -> driveClient.files().list()
                .setQ("'" + folderId + "' in parents and trashed = false")
                .setSpaces("drive")
                .setFields("files(id, name)")
                .execute());
    }

    public Task<String> createFile(String fileName, String localPath, String folderId) {
        return Tasks.call(executor, () -> {
            // The file is created inside the given folder, with its content read from localPath.
            File metadata = new File().setName(fileName).setParents(Collections.singletonList(folderId));
            FileContent content = new FileContent(MIME_TYPE_FILE, new java.io.File(localPath));
            return driveClient.files().create(metadata, content).setFields("id").execute().getId();
        });
    }

    public Task<String> overwriteFile(String fileName, String localPath, String folderId, String fileId) {
        return Tasks.call(executor, () -> {
            File metadata = new File().setName(fileName);
            FileContent content = new FileContent(MIME_TYPE_FILE, new java.io.File(localPath));
            // Replaces the content and name of the existing file id in place.
            return driveClient.files().update(fileId, metadata, content).setFields("id").execute().getId();
        });
    }

    public Task<Void> deleteFile(String fileId) {
        return Tasks.call(executor, () -> {
            driveClient.files().delete(fileId).execute();
            // Tasks.call needs a return value; null completes the Void task.
            return null;
        });
    }

    public Task<Void> downloadFile(java.io.File target, String fileId) {
        return Tasks.call(executor, () -> {
            // try-with-resources closes the local file whether or not the download fails.
            try (OutputStream outputStream = new FileOutputStream(target)) {
                driveClient.files().get(fileId).executeMediaAndDownloadTo(outputStream);
            }
            return null;
        });
    }

}
