/*
 * Describes a backup entry in one of three forms: a local File, a listed file with a text or
 * numeric id, or a backup record with a creation date and creating app. Each constructor fills its
 * own fields and leaves the others null.
 */
package mic.app.gastosdiarios.models;

import java.io.File;
import java.sql.Date;
import java.sql.Time;

public class ModelFileBackup {

    private File file;
    private String fileName, fileDate, fileTime, fileFormat, fileId;
    private String idBackup, dateCreated, appCreated;


    /**
     * Date and time both come from the file's last-modified timestamp; java.sql.Date and Time
     * print them as yyyy-mm-dd and hh:mm:ss in the default time zone.
     */
    public ModelFileBackup(File file, String fileFormat) {

        Date date = new Date(file.lastModified());
        Time time = new Time(file.lastModified());

        this.file = file;
        this.fileName = file.getName();
        this.fileDate = date.toString();
        this.fileTime = time.toString();
        this.fileFormat = fileFormat;
    }


    /**
     * No time is known here, so fileTime is an empty string rather than null.
     */
    public ModelFileBackup(String fileName, String fileDate, String fileFormat, String fileId) {

        this.fileName = fileName;
        this.fileDate = fileDate;
        this.fileTime = "";
        this.fileFormat = fileFormat;
        this.fileId = fileId;
    }


    /**
     * The numeric id is stored as its decimal string, so getIdBackup returns text whichever
     * constructor set it.
     */
    public ModelFileBackup(String fileName, String fileDate, String fileFormat, int idBackup) {

        this.fileName = fileName;
        this.fileDate = fileDate;
        this.fileTime = "";
        this.fileFormat = fileFormat;
        this.idBackup = String.valueOf(idBackup);

    }


    public ModelFileBackup(String idBackup, String dateCreated, String appCreated) {
        this.idBackup = idBackup;
        this.dateCreated = dateCreated;
        this.appCreated = appCreated;
    }


    public String getAppCreated() {
        return appCreated;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public File getFile() {
        return this.file;
    }

    public String getFileDate() {
        return this.fileDate;
    }

    public String getFileFormat() {
        return this.fileFormat;
    }

    public String getFileId() {
        return this.fileId;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFileTime() {
        return this.fileTime;
    }

    public String getIdBackup() {
        return idBackup;
    }

}
