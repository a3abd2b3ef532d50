/*
 * Rebuilds the date_idx column of table_movements on one background thread, then shows a
 * "finished" toast. Two passes run one after the other: ordinary records first, each given its own
 * index by database.getUniqueDateIdx, then transfer records, each given functions.getDateIdx so
 * both halves of a transfer get the same value. Each pass reads its rows in their current date_idx
 * order and writes the new index back by _id.
 */
package mic.app.gastosdiarios.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;

public class FixDateIdx {

    private static final String TAG = "FIX_DATE_IDX";
    private final Database database;
    private final Functions functions;

    public FixDateIdx(Context context) {
        database = new Database(context);
        functions = new Functions(context);
    }

    /**
     * Returns at once. Both passes run in order on a new single-thread executor, so the transfer
     * pass starts only after the ordinary pass has finished.
     */
    public void executeOnBackground() {
        Log.i(TAG, "executeOnBackground()");
        Executors.newSingleThreadExecutor().execute(() -> {
            Cursor records = database.getCursor("SELECT * FROM table_movements WHERE transfer= '0' ORDER BY date_idx");
            updateDateIdx(records, false);
            Cursor transfers = database.getCursor("SELECT * FROM table_movements WHERE transfer= '1' ORDER BY date_idx");
            updateDateIdx(transfers, true);
            // A toast has to be shown from the main thread, so it is posted to the main looper
            // instead of being shown from the executor.
            new Handler(Looper.getMainLooper()).post(() -> functions.toast(R.string.finished));
        });
    }

    @SuppressLint("Range")
    private void updateDateIdx(Cursor cursor, boolean isTransfer) {
        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    String time = cursor.getString(cursor.getColumnIndex("time"));

                    // The two records of a transfer share the same index
                    String dateIdx = isTransfer ? functions.getDateIdx(date, time)
                            : database.getUniqueDateIdx(date, time);
                    String sql = "UPDATE table_movements SET date_idx = '" + dateIdx + "' WHERE _id='" + id + "'";
                    sqLiteDatabase.compileStatement(sql).executeUpdateDelete();

                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
        cursor.close();
    }
}
