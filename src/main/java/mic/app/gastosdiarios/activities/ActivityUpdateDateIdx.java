/*
 * Recomputes the date_idx column of every row in table_movements in two passes and then leaves.
 * The first pass reads the rows that are not transfers on the main thread, rewrites each one's
 * value from database.getUniqueDateIdx on a worker thread, and when it ends it posts the second
 * pass to the main thread. The second pass does the same for transfer rows with
 * functions.getDateIdx, then opens the main activity if the intent asks for it and finishes. Each
 * row update posts a progress update to the UI thread, and the back key is disabled while this
 * runs.
 */
package mic.app.gastosdiarios.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityUpdateDateIdx extends AppCompatActivity{

    private static final String TAG = "UPDATE_DATE_IDX";
    private Database database;
    private Functions functions;
    private TextView textProgress;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tables);
        // Instances
        database = new Database(this);
        functions = new Functions(this);
        // Objects
        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.textAppName);
        theme.setTextView(R.id.textMessage1);
        theme.setTextView(R.id.textMessage2);
        progressBar = theme.setProgressDrawable(R.id.progressBar, R.drawable.progressbar_dark_blue);
        textProgress = theme.setTextView(R.id.textProgress);

        // Starts the chain; the transfers pass is started from the end of this first pass.
        updateDateIdxOnBackground();
    }

    @Override
    public void onBackPressed(){
        // The empty body keeps the user from leaving while rows are half rewritten.
        Log.i(TAG, "onBackPressed()");
        // Event is disabled
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK){
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startActivityMain(){
        startActivity(new Intent(ActivityUpdateDateIdx.this, ActivityMain.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing removes this activity so back from the main activity does not return here.
        finish();
    }

    /*
    *
    * Update DateIdx
    *
    * */
    public void updateDateIdxOnBackground(){
        Log.i(TAG, "updateDateIdxOnBackground()");
        // With the force_week_update extra, the date_idx_is_updated preference row is set to "0"
        // before the pass begins.
        if(getIntent().getBooleanExtra("force_week_update", false)){
            database.update("table_preferences", "value", "0",
                    "key= 'date_idx_is_updated'");
        }
        Log.i(TAG, "Start dateIdx update...");
        String query = "SELECT * FROM table_movements WHERE transfer= '0' ORDER BY date_idx";
        // The cursor is opened on the main thread and then read only by the worker, which walks it
        // in date_idx order.
        Cursor cursor = database.getCursor(query);
        int totalRecords = cursor.getCount();
        // The maximum equals the row count, and each step sets the progress to the row's
        // zero-based position.
        progressBar.setMax(totalRecords);
        textProgress.setText("0%");
        // The updates run on a new single-thread executor, and the transfers pass is posted back
        // to the main looper because it sets up views.
        Executors.newSingleThreadExecutor().execute(() -> {
            // This background thread does heavy work,
            updateDateIdx(cursor, totalRecords);
            // Post result to main thread
            new Handler(Looper.getMainLooper()).post(this::updateTransfersOnBackground);
        });
    }

    @SuppressLint("Range")
    private void updateDateIdx(Cursor cursor, int totalRecords){
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        Log.i(TAG, "Updating...");
        try{
            // An empty cursor makes no updates and goes straight to the next pass.
            if (cursor.moveToFirst()) {
                do{
                    // Fields
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    String time = cursor.getString(cursor.getColumnIndex("time"));

                    String uniqueDateIdx = database.getUniqueDateIdx(date, time);
                    // Each row is updated by its own _id with a freshly compiled statement, one
                    // statement per row.
                    String sql_dateIdx = "UPDATE table_movements SET date_idx = '"+uniqueDateIdx+"' WHERE _id='"+id+"'";
                    sqLiteDatabase.compileStatement(sql_dateIdx).executeUpdateDelete();

                    updateProgress(cursor.getPosition(), totalRecords);

                } while (cursor.moveToNext());
            }
        }catch (RuntimeException e){
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    private void updateProgress(int position, int totalRecords){
        // Called from the worker thread, so the view changes are posted to the UI thread.
        runOnUiThread(() -> {
            // Update the background activity here
            double result = (position*100) / totalRecords;
            String progress = functions.roundDouble(result) + " %";
            textProgress.setText(progress);
            progressBar.setProgress(position);
        });
    }
/*
*
* Update Transfers
*
* */
    public void updateTransfersOnBackground(){
        Log.i(TAG, "updateTransfersOnBackground()");
        String query = "SELECT * FROM table_movements WHERE transfer= '1' ORDER BY date_idx";
        Cursor cursor = database.getCursor(query);
        // The progress maximum is half the number of transfer rows, so 10 transfer rows give a
        // maximum of 5.
        int totalRecords = cursor.getCount() / 2;
        progressBar.setMax(totalRecords);
        textProgress.setText("0%");
        Executors.newSingleThreadExecutor().execute(() -> {
            // This background thread does heavy work,
            updateTransferDateIdx(cursor, totalRecords);
            // Post result to main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                // Start ActivityMain
                if(getIntent().getBooleanExtra("start_activity_main", false)){
                    startActivityMain();
                }
                finish();
            });
        });
    }

    @SuppressLint("Range")
    private void updateTransferDateIdx(Cursor cursor, int totalRecords){
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        Log.i(TAG, "Updating...");
        try{
            if (cursor.moveToFirst()) {
                do{
                    // Fields
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    String time = cursor.getString(cursor.getColumnIndex("time"));

                    // Transfer rows take their value from functions.getDateIdx, while the first
                    // pass uses database.getUniqueDateIdx.
                    String uniqueDateIdx = functions.getDateIdx(date, time);
                    String sql_dateIdx = "UPDATE table_movements SET date_idx = '"+uniqueDateIdx+"' WHERE _id='"+id+"'";
                    sqLiteDatabase.compileStatement(sql_dateIdx).executeUpdateDelete();

                    updateProgress(cursor.getPosition(), totalRecords);

                } while (cursor.moveToNext());
            }
        }catch (RuntimeException e){
            Log.e(TAG, "error: " + e.getMessage());
        }
    }
}
