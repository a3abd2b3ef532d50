/*
 * Recomputes the week column of table_movements for each distinct date, showing progress on a
 * screen that the back key does not close. onCreate sets up the themed views and starts
 * updateWeekNumberOnBackground, which counts the dates on the main thread and runs updateWeeks on
 * a background thread. When that finishes, the main thread opens ActivityMain if the intent asks
 * for it and then finishes. The stored week_is_updated flag is never read or set to "true" here,
 * so every launch recomputes all weeks.
 */
package mic.app.gastosdiarios.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityUpdateWeeks extends AppCompatActivity {

    private static final String TAG = "UPDATE_WEEKS";

    private Database database;
    private Functions functions;

    private ProgressBar progressBar;
    private TextView textProgress;

    private void startActivityMain() {
        Intent nextScreen = new Intent(this, ActivityMain.class);
        startActivity(nextScreen);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void updateProgress(int index, int valRows) {
        runOnUiThread(() -> {
            // Integer division happens before widening, so index 5 of 20 rows shows 25.0. The bar
            // is sized to the row count, so the zero-based last index stays one short of full.
            double p = index * 100 / valRows;
            textProgress.setText(functions.roundDouble(p) + " %");
            progressBar.setProgress(index);
        });
    }

    /**
     * Walks the distinct-date cursor and runs one UPDATE per date using functions.getWeekInteger.
     * A RuntimeException is logged and ends the walk, leaving later dates unchanged.
     */
    private void updateWeeks(Cursor cursor, int rows) {
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        Log.i(TAG, "Updating...");
        try {
            if (cursor.moveToFirst()) {
                do {
                    String date = cursor.getString(0);
                    String val = "UPDATE table_movements SET week = ? WHERE date = ?";
                    SQLiteStatement stmt = sqLiteDatabase.compileStatement(val);
                    DatabaseUtils.bindObjectToProgram(stmt, 1, String.valueOf(functions.getWeekInteger(date)));
                    DatabaseUtils.bindObjectToProgram(stmt, 2, date);
                    stmt.executeUpdateDelete();
                    int index = cursor.getPosition();
                    updateProgress(index, rows);
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the table-update layout, so the same view ids are themed.
        setContentView(R.layout.activity_update_tables);
        database = new Database(this);
        functions = new Functions(this);

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.textAppName);
        theme.setTextView(R.id.textMessage1);
        theme.setTextView(R.id.textMessage2);
        progressBar = theme.setProgressDrawable(R.id.progressBar, R.drawable.progressbar_dark_blue);
        textProgress = theme.setTextView(R.id.textProgress);

        updateWeekNumberOnBackground();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void updateWeekNumberOnBackground() {

        boolean activityMain = getIntent().getBooleanExtra("start_activity_main", false);
        boolean forceUpdate = getIntent().getBooleanExtra("force_week_update", false);
        // Only resets the stored flag to "0"; this class recomputes weeks whether or not the extra
        // is set.
        if (forceUpdate) {
            database.update("table_preferences", "value", "0", "key='week_is_updated'");
        }

        Log.i(TAG, "Start week number update...");
        String query = "SELECT DISTINCT date FROM table_movements ORDER BY date_idx";
        Cursor cursor = database.getCursor(query);
        // Counted on the main thread to size the bar before the cursor is passed to the background
        // thread.
        int valRows = cursor.getCount();
        progressBar.setMax(valRows);
        textProgress.setText("0%");
        Executors.newSingleThreadExecutor().execute(() -> {

            updateWeeks(cursor, valRows);

            // Back on the main thread once the background work is done
            new Handler(Looper.getMainLooper()).post(() -> {
                if (activityMain) {
                    // startActivityMain calls finish too, and the activity closes whether or not
                    // ActivityMain is opened.
                    startActivityMain();
                }
                finish();
            });
        });
    }
}
