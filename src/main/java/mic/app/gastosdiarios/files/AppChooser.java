package mic.app.gastosdiarios.files;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import mic.app.gastosdiarios.R;

/**
 * Builds a send intent that attaches a file from the temporary folder and lets the user pick the
 * app that sends it.
 */
public class AppChooser
{
    //debugging
    private static final String TAG = "APP_CHOOSER";
    private final Context context;
    private final FileManager fileManager;

    public AppChooser( Context context )
    {
        this.context = context;
        this.fileManager = new FileManager( context );
    }

    /**
     * The file name is resolved inside the temporary folder. The file is neither created nor
     * checked for existence here.
     */
    public void open( String fileName )
    {
        // create a new file
        File file = new File( fileManager.getFolderTemporary(), fileName );
        // path to file
        Uri shareUri = FileProvider.getUriForFile(context, "mic.app.gastosdiarios.provider", file);
        // intent to attach files
        Intent email = new Intent(Intent.ACTION_SEND);
        // url for flags permission
        email.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // user email
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ "" });
        //subject
        String subject = context.getString( R.string.app_name ) + " -> " + fileName;
        //subject
        email.putExtra(Intent.EXTRA_SUBJECT, subject );
        //extra text
        email.putExtra(Intent.EXTRA_TEXT, "" );
        // attach file
        email.putExtra(Intent.EXTRA_STREAM, shareUri );
        // intent type
        email.setType( "message/rfc822" );

        // apps that can handle this action
        Intent emailIntentChooser = Intent.createChooser( email, context.getString( R.string.choose_option ) );
        // activities that resolve the chooser
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities( emailIntentChooser, PackageManager.MATCH_DEFAULT_ONLY );
        // for each app with package name
        for ( ResolveInfo resolveInfo : resInfoList)
        {
            // Every app the chooser can resolve to gets read and write access to the content URI,
            // because the receiving app cannot open the app-private file otherwise.
            String packageName = resolveInfo.activityInfo.packageName;
            // grant permission for all apps with package name
            context.grantUriPermission( packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        }

        // If no activity handles the chooser, the error is only logged and the user sees nothing.
        try
        {
            context.startActivity( emailIntentChooser );
        }
        catch ( ActivityNotFoundException e )
        {
            Log.e( TAG, "error: " + e.getMessage() );
        }
    }

}
