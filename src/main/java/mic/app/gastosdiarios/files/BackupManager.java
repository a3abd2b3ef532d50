/*
 * Copies the app's SQLite database file into a backups or temporary folder, restores it from a
 * backup, lists and deletes backups, and decides when automatic backups run. createAutomaticBackup
 * reads the chosen period from shared preferences and compares the stored day, week or month
 * marker with the current one; on a mismatch sendBackupTo picks the destination, and for server,
 * Drive or Dropbox it also requires a licence and the allowed network before handing off to
 * another activity or DropboxV2. saveBackupDate writes the last-backup text and the period markers
 * that createAutomaticBackup compares against, so a recorded backup suppresses further automatic
 * runs in that period.
 */
package mic.app.gastosdiarios.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.dropbox.DropboxV2;
import mic.app.gastosdiarios.google.DriveV3;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.NetworkState;
import mic.app.gastosdiarios.utils.PurchaseManager;

public class BackupManager
{
    private static final String TAG = "BACKUP_MANAGER";

    /**
     * Period codes stored under "backup_period"; any other stored value matches no case in
     * createAutomaticBackup, so no automatic backup runs.
     */
    private static final int PERIOD_NEVER = 0;
    private static final int PERIOD_DAILY = 1;
    private static final int PERIOD_WEEKLY = 2;
    private static final int PERIOD_MONTHLY = 3;

    /**
     * Connection codes stored under "backup_connection"; a value other than these two makes the
     * server, Drive and Dropbox branches do nothing.
     */
    private static final int CONNECTION_ONLY_WIFI = 0;
    private static final int CONNECTION_WIFI_OR_CELLULAR = 1;

    /**
     * Destination codes stored under "backup_send_to" and passed to saveBackupDate for the place
     * label; BACKUP_EMAIL matches no case in sendBackupTo, and saveBackupDate labels it as the
     * device.
     */
    public static final int BACKUP_DEVICE = 0;
    public static final int BACKUP_SERVER = 1;
    public static final int BACKUP_DRIVE = 2;
    public static final int BACKUP_DROPBOX = 3;
    public static final int BACKUP_EMAIL = 4;

    private final Context context;
    private final Activity activity;

    private final SharedPreferences preferences;
    private final Functions functions;

    private final File fileDatabase;
    private final FileManager fileManager;

    private final File folderBackups;
    private final File folderTemporary;

    public BackupManager( Context context )
    {
        // The cast throws ClassCastException unless the context is an Activity; the activity is
        // needed to start ServerApi and DriveV3 and to override their transitions.
        this.activity = (Activity) context;
        this.context = context;

        this.functions = new Functions( context );
        this.preferences = functions.getSharedPreferences();

        // Path of the live database named "database": the source of every copy here and the target
        // that restoreBackup overwrites.
        this.fileDatabase = new File( context.getDatabasePath( "database" ).toString() );
        this.fileManager = new FileManager( context );
        this.folderBackups = fileManager.getFolderBackups();
        this.folderTemporary = fileManager.getFolderTemporary();
    }

    private File generateBackup()
    {
        Log.i(TAG, "generateBackup()" );
        // database object
        Database database = new Database( context );
        // generate sqlite database file name
        String currentDate = functions.getDate();
        // Fallback name, without an extension, used when the date string is not 10 characters;
        // such a file matches none of the labelling branches in createListBackups.
        String databaseName = "database";
        // Only a 10-character date is split; with day 7 and month 3 the name becomes
        // "database-<year>-03-07.sqlite" thanks to doubleDigit padding.
        if ( currentDate.length() == 10 )
        {
            String day = functions.doubleDigit( functions.getDayInteger( currentDate) );
            String month = functions.doubleDigit( functions.getMonthInteger( currentDate ) );
            int year = functions.getYearInteger( currentDate );
            databaseName = "database-" + year + "-" + month + "-" + day + ".sqlite";
        }
        // backup file to return
        File fileBackup = null;
        // if app has been used (table movements is not empty)
        if ( !database.isTableEmpty( "table_movements" ) )
        {
            // path for backup
            fileBackup = new File( folderBackups, databaseName );
            // check if a backup already exists
            if ( !fileBackup.exists() )
            {
                // copy database, give up if it fails
                if ( copyFile( fileDatabase, fileBackup ) ) saveBackupDate( BACKUP_DEVICE );
                else return null;
            }
        }
        // Null when the movements table is empty or the copy failed; if today's file already
        // exists it is returned as is, without copying again or saving the date, and the upload
        // methods skip a null file.
        return fileBackup;
    }

    /**
     * Reads an int preference defaulting to 0; if getInt throws, for example because the key holds
     * another type, the key is rewritten as 0 so later reads succeed, and 0 is returned for the
     * week or month comparison.
     */
    private int getPreference( String preference )
    {
        int defaultValue = 0;
        try { return preferences.getInt( preference, defaultValue); }
        catch ( Exception e )
        {
            preferences.edit().putInt( preference, defaultValue ).apply();
            Log.e(TAG, "error: " + e.getMessage() );
            return defaultValue;
        }
    }

    private void sendBackupTo()
    {
        // check licence
        PurchaseManager manager = new PurchaseManager( context );
        // The licence gates only the server, Drive and Dropbox destinations; device backups run
        // regardless.
        boolean isLicensed = manager.isLicensed();
        // where to store the backup
        int sendTo = preferences.getInt( "backup_send_to", BACKUP_DEVICE);
        // type of connection
        int connection = preferences.getInt( "backup_connection", CONNECTION_ONLY_WIFI);
        // networkState object
        NetworkState networkState = new NetworkState(context);
        // debugging
        Log.i( TAG, "sendBackupTo(): " + sendTo );
        Log.i( TAG, "isWiFiAvailable(): " + networkState.isWiFiAvailable()
                + ", isNetworkAvailable(): " + networkState.isNetworkAvailable() );
        // check availables
        boolean wifiAvailable = networkState.isWiFiAvailable();
        boolean cellularAvailable = networkState.isNetworkAvailable();
        // True when either network is up; used only by the CONNECTION_WIFI_OR_CELLULAR branches.
        boolean deviceAvailable = wifiAvailable || cellularAvailable;
        // upload backup
        switch ( sendTo )
        {
            // backup on device
            case BACKUP_DEVICE:
            {
                // message debugging
                Log.i( TAG, "Backup on device..." );
                // create backup
                generateBackup();
                // The returned file is ignored; the backup date is saved inside generateBackup,
                // and only when a new copy is written.
                break;
            }
            // No local copy is made for the server; ServerApi does the work and the date is saved
            // right after it starts.
            case BACKUP_SERVER:
            {
                // is user premium?
                if ( isLicensed )
                {
                    // message debugging
                    Log.i( TAG, "Backup on server..." );
                    // if is only wifi connection
                    if ( connection == CONNECTION_ONLY_WIFI )
                    {
                        // Without Wi-Fi nothing is sent and no date is saved, so the next
                        // createAutomaticBackup call tries again.
                        if ( wifiAvailable)
                        {
                            // message debugging
                            Log.i( TAG, "wifi is available..." );
                            // send to server
                            sendBackupToServer();
                        }
                    }
                    else if ( connection == CONNECTION_WIFI_OR_CELLULAR )
                    {
                        if ( deviceAvailable )
                        {
                            // message debugging
                            Log.i( TAG, "network is available..." );
                            // send to server
                            sendBackupToServer();
                        }
                    }
                }
                break;
            }
            // backup on drive
            case BACKUP_DRIVE:
            {
                // is user premium?
                if ( isLicensed )
                {
                    // message debugging
                    Log.i( TAG, "Backup on drive..." );
                    // if is only wifi connection
                    if ( connection == CONNECTION_ONLY_WIFI )
                    {
                        // generateBackup runs only after the network check, so no local copy is
                        // written while offline.
                        if ( wifiAvailable)
                        {
                            // message debugging
                            Log.i( TAG, "wifi is available..." );
                            // send to drive
                            uploadToDrive( generateBackup() );
                        }
                    }
                    else if ( connection == CONNECTION_WIFI_OR_CELLULAR )
                    {
                        if ( deviceAvailable )
                        {
                            // message debugging
                            Log.i( TAG, "network is available..." );
                            // send to drive
                            uploadToDrive( generateBackup() );
                        }
                    }
                }
                break;
            }
            // backup on dbx
            case BACKUP_DROPBOX:
            {
                // is user premium?
                if ( isLicensed )
                {
                    // message debugging
                    Log.i( TAG, "Backup on dropbox..." );
                    // if is only wifi connection
                    if ( connection == CONNECTION_ONLY_WIFI )
                    {
                        // As with Drive, the dated copy is written first and, if it exists, passed
                        // to DropboxV2.
                        if ( wifiAvailable)
                        {
                            // message debugging
                            Log.i( TAG, "wifi is available..." );
                            // send to dropbox
                            uploadToDropbox( generateBackup() );
                        }
                    }
                    else if ( connection == CONNECTION_WIFI_OR_CELLULAR )
                    {
                        if ( deviceAvailable )
                        {
                            // message debugging
                            Log.i( TAG, "network is available..." );
                            // send to dropbox
                            uploadToDropbox( generateBackup() );
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * The date is saved as soon as ServerApi is started, not after any result from the server.
     */
    private void sendBackupToServer()
    {
        // create backup on server
        Intent serverApi = new Intent( activity, ServerApi.class );
        // The value 3 is read by ServerApi under the "server_action" key.
        serverApi.putExtra( "server_action", 3 );
        context.startActivity( serverApi );
        // The transition override is applied right after startActivity so it affects that launch.
        activity.overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
        // save date
        saveBackupDate( BACKUP_SERVER );
    }

    /**
     * Passes the file's name and absolute path as extras with "drive_action" 3; no date is saved
     * here, since generateBackup already did so when it copied.
     */
    private void uploadToDrive( File backup )
    {
        if ( backup != null )
        {
            // send to driveV3
            Intent driveV3Api = new Intent( activity, DriveV3.class );
            driveV3Api.putExtra( "file_drive", backup.getName() );
            driveV3Api.putExtra( "file_path", backup.getAbsolutePath() );
            driveV3Api.putExtra( "drive_action", 3 );
            context.startActivity( driveV3Api );
            activity.overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
        }
    }

    private void uploadToDropbox( File backup )
    {
        if ( backup != null )
        {
            // dropbox object
            DropboxV2 dropbox = new DropboxV2( context );
            // upload to dropbox
            dropbox.startUploadBackup( backup, true );
        }
    }

    /**
     * Copies only while folderBackups is writable, even when neither file lies in it, as in
     * restores and temporary copies; returns false when the folder is not writable or on any
     * exception.
     */
    public boolean copyFile( File from, File to )
    {
        try
        {
            if ( folderBackups.canWrite() )
            {
                if ( !to.exists() ) to.createNewFile();
                FileChannel src = new FileInputStream( from ).getChannel();
                FileChannel dst = new FileOutputStream(to).getChannel();
                // A single transferFrom covering the whole source size; FileOutputStream has
                // already truncated the target, so an existing file is overwritten.
                dst.transferFrom( src, 0, src.size() );
                src.close();
                dst.close();
                return true;
            }
        }
        catch ( Exception e )
        {
            Log.e( TAG, "error: " + e.getMessage() );
        }
        return false;
    }

    /**
     * Defaults to PERIOD_DAILY when no period is stored; for example, a daily marker equal to
     * today's date skips the backup, while yesterday's date triggers sendBackupTo.
     */
    public void createAutomaticBackup()
    {
        // backups period
        int period = preferences.getInt( "backup_period", PERIOD_DAILY );
        // current date
        String currentDate = functions.getDate();
        // debugging
        Log.i( TAG, "createAutomaticBackups(): " + period );
        // create automatic backup
        switch ( period )
        {
            // no backups
            case PERIOD_NEVER:
            {
                // debugging message
                Log.i( TAG, "PERIOD_NEVER:" );
                break;
            }
            // once per day
            case PERIOD_DAILY:
            {
                // date of the last daily backup
                String savedDate = preferences.getString( "automatic_backup_daily", "" );
                // create backup
                if( !savedDate.equals( currentDate ) )
                {
                    // debugging message
                    Log.i( TAG, "PERIOD_DAILY: " + savedDate + " != " + currentDate );
                    // send backup
                    sendBackupTo();
                }
                else Log.i( TAG, "PERIOD_DAILY: today is not necessary..." );
                break;
            }
            // once per week
            case PERIOD_WEEKLY:
            {
                // week of the last backup
                int savedDate = getPreference( "automatic_backup_weekly" );
                // current week date
                int weekDate = functions.getWeekInteger( currentDate );
                // create only one backup per week
                if ( savedDate != weekDate )
                {
                    // debugging message
                    Log.i( TAG, "PERIOD_WEEKLY: " + savedDate + " != " + weekDate );
                    // send backup
                    sendBackupTo();
                }
                else Log.i( TAG, "PERIOD_WEEKLY: this week is not necessary..." );
                break;
            }
            // once per month
            case PERIOD_MONTHLY:
            {
                // month of the last backup
                int savedDate = getPreference( "automatic_backup_monthly" );
                // current month date
                int monthDate = functions.getMonthInteger( currentDate );
                // create only one backup per month
                if ( savedDate != monthDate )
                {
                    // debugging message
                    Log.i( TAG, "PERIOD_MONTHLY: " + savedDate + " != " + monthDate );
                    // send backup
                    sendBackupTo();
                }
                else Log.i( TAG, "PERIOD_MONTHLY: this month is not necessary..." );
                break;
            }
        }
    }

    /**
     * Returns status, localized message and target path; an existing file with the same name is
     * overwritten.
     */
    public String[] createBackupOnDevice( String backupName )
    {
        File backup = new File( folderBackups, backupName );
        if ( copyFile( fileDatabase, backup ) )
            return new String[]{ "success", context.getString( R.string.message_information_04 ), backup.toString() };
        else
            return new String[]{"error", context.getString( R.string.message_attention_21), backup.toString() };
    }

    /**
     * Returns the file even if the copy failed, for instance when folderBackups is not writable;
     * null only when the temporary folder is missing.
     */
    public File createBackupTemp( String backupName )
    {
        if ( folderTemporary.exists() )
        {
            File backup = new File( folderTemporary, backupName );
            copyFile( fileDatabase, backup );
            return backup;
        }
        return null;
    }

    /**
     * Labels files from the sorted list: exactly "database.sqlite" is a user backup, any other
     * ".sqlite" file is automatic, "database.string" is included only when databaseTxt is true,
     * and anything else is skipped.
     */
    public List<ModelFileBackup> createListBackups( boolean databaseTxt )
    {
        //files
        File[] fileList = fileManager.sortFilesByDate( folderBackups.listFiles() );
        // models array
        List<ModelFileBackup> modelList = new ArrayList<>();
        // fill model
        if ( fileList != null )
            if ( folderBackups.exists() && fileList.length > 0 )
                for ( File file : fileList )
                {
                    // is file
                    if ( file.isFile() )
                    {
                        // get file properties
                        String filePath = file.getName();
                        String filePathFull = file.getAbsolutePath();
                        // Takes the text after the last dot of the full path; "database-x.sqlite"
                        // gives "sqlite".
                        String fileExtension = filePathFull.substring(filePathFull.lastIndexOf(".") + 1);
                        // add to list
                        if ( filePath.equals( "database.sqlite" ) )
                        {
                            // for user
                            ModelFileBackup modelFile = new ModelFileBackup( file, context.getString(R.string.user) + " sqlite");
                            modelList.add( modelFile );
                        }
                        else if ( fileExtension.equals( "sqlite" ) )
                        {
                            // for automatic
                            ModelFileBackup modelFile = new ModelFileBackup( file, context.getString(R.string.automatic) );
                            modelList.add( modelFile );
                        }
                        else if ( filePath.equals( "database.string" ) )
                        {
                            if ( databaseTxt )
                            {
                                // for user
                                ModelFileBackup modelFile = new ModelFileBackup( file, context.getString(R.string.user) + " string");
                                modelList.add( modelFile );
                            }
                        }
                    }
                }
        return modelList;
    }

    /**
     * Deletes every entry in the backups folder and ignores each delete result; a non-empty
     * subfolder is not removed by File.delete.
     */
    public void deleteBackups()
    {
        if ( folderBackups.exists() )
        {
            File[] fileList = folderBackups.listFiles();
            if ( fileList != null && fileList.length > 0 )
                for ( File file : fileList )
                    file.delete();
        }
    }

    /**
     * Builds a three-line text of label, displayed date with time, and place in parentheses;
     * replaced by the no-backup text when no date is stored.
     */
    public String getBackupDate()
    {
        //last backup information
        String backupDate = preferences.getString( "last_backup_date", "" );
        String backupTime = preferences.getString( "last_backup_time", "" );
        String backupPlace = preferences.getString( "last_backup_place", "" );
        //message
        String lastBackup = context.getString( R.string.database_backup_last ) + "\n"
                + functions.getDateToDisplay(backupDate) + ", "
                + backupTime + "\n"
                + " (" + backupPlace + ")";
        //check if empty
        if ( backupDate.isEmpty() ) lastBackup = context.getString( R.string.database_no_backup );
        return lastBackup;
    }

    /**
     * only to store file in local
     * @param backupName string
     * @return file
     */
    public File getFileContainer( String backupName )
    {
        // createNewFile leaves an existing file untouched; on IOException a toast shows the error
        // and the file object is still returned.
        File file = new File( folderTemporary, backupName );
        try
        {
            file.createNewFile();
        }
        catch ( IOException e )
        {
            Toast.makeText( context, e.getMessage(), Toast.LENGTH_LONG ).show();
            Log.e( TAG, "error: " + e.getMessage() );
        }
        return file;
    }

    public File getFileDatabase()
    {
        return fileDatabase;
    }

    /**
     * The name check uses contains, so "x.sqlite.bak" also passes; only files in folderBackups are
     * read, and the live database is overwritten.
     */
    public boolean restoreBackup( String backupName )
    {
        if ( backupName.contains(".sqlite") || backupName.contains(".db") )
        {
            File backup = new File( folderBackups, backupName );
            return copyFile( backup, fileDatabase );
        }
        return false;
    }

    /**
     * Any code other than server, Drive or Dropbox is labelled as the device; all three period
     * markers are written regardless of the configured period, so switching period afterwards
     * still treats the current day, week and month as done.
     */
    public void saveBackupDate( int sendTo )
    {
        Log.i( TAG, "saveBackupDate()" );
        // backup place
        String backupSite = context.getString( R.string.device );
        switch ( sendTo )
        {
            case BACKUP_SERVER: backupSite = context.getString( R.string.server ); break;
            case BACKUP_DRIVE: backupSite = context.getString( R.string.drive ); break;
            case BACKUP_DROPBOX: backupSite = context.getString( R.string.dropbox ); break;
        }
        // date to save
        String backupDate = functions.getDate();
        String backupTime = functions.getTime();
        // preference object
        SharedPreferences.Editor editor = preferences.edit();
        // save backup site
        editor.putString( "last_backup_date", backupDate );
        editor.putString( "last_backup_time", backupTime );
        editor.putString( "last_backup_place", backupSite );
        editor.putString( "automatic_backup_daily", backupDate );
        // The week and month markers derive from the same date string stored as the daily marker,
        // keeping all three consistent with createAutomaticBackup's comparisons.
        editor.putInt( "automatic_backup_weekly", functions.getWeekInteger( backupDate ) );
        editor.putInt( "automatic_backup_monthly", functions.getMonthInteger( backupDate ) );
        editor.apply();
    }
}
