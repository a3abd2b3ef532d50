/*
 * Shows the action popup for one record of a list: edit, copy (left out for transfers) and delete.
 * setValues must run before show, and setTotal before a delete is confirmed, since the refresh
 * writes to that TextView. Edit and copy open ActivityEditRecords with the record id and a copy
 * flag. A confirmed delete removes the record, or both rows of a transfer, requeries the adapter's
 * cursor and recomputes the total over exactly the rows the list then holds.
 */
package mic.app.gastosdiarios.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityEditRecords;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelImageText;

public class MenuRecords {

    private static final String TAG = "MENU_RECORDS";

    private final Context context;
    private final AdapterList adapter;
    private final Database database;
    private final Functions functions;
    private final CustomDialog customDialog;

    /**
     * _id of the table_movements row the menu acts on.
     */
    private long recordId;
    /**
     * "+" or "-" totals only records of that sign. Any other value, including this default, totals
     * income minus expenses.
     */
    private String sign = "*";
    private TextView textTotal;

    public MenuRecords(Context context, AdapterList adapter) {
        this.context = context;
        this.adapter = adapter;
        this.database = new Database(context);
        this.functions = new Functions(context);
        this.customDialog = new CustomDialog(context);
    }

    public void setValues(long recordId, String sign) {
        this.recordId = recordId;
        this.sign = sign;
    }

    public void setTotal(TextView total) {
        this.textTotal = total;
    }

    /**
     * The items are rebuilt on each call. A click is matched by the item's label resource, so any
     * option that is neither edit nor copy is treated as delete.
     */
    public void show(View anchor) {
        List<ModelImageText> items = new ArrayList<>();
        items.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        // The two records of a transfer are edited together, they can not be copied
        if (!isTransfer()) items.add(new ModelImageText(R.drawable.option_copy, R.string.copy));
        items.add(new ModelImageText(R.drawable.option_delete, R.string.delete));

        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), items, true));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            int option = items.get(position).getString();
            if (option == R.string.edit) {
                startActivityEditRecords(false);
            } else if (option == R.string.copy) {
                startActivityEditRecords(true);
            } else {
                showDialogDelete();
            }
        });
        customDialog.setPositionChange(dialog, anchor);
    }

    /**
     * A missing row counts as not a transfer, so copy is offered for it.
     */
    private boolean isTransfer() {
        Cursor cursor = database.getCursor("SELECT * FROM table_movements WHERE _id='" + recordId + "'");
        boolean isTransfer = cursor.moveToFirst() && database.getBoolean(cursor, "transfer");
        cursor.close();
        return isTransfer;
    }

    private void startActivityEditRecords(boolean copy) {
        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, ActivityEditRecords.class);
        intent.putExtra("id", recordId);
        intent.putExtra("copy_record", copy);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    private void showDialogDelete() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_01);

        // The delete and the refresh run before the dialog is dismissed, so the list and the total
        // are already updated when it closes.
        buttonOk.setOnClickListener(v -> {
            deleteRecord();
            update();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * A transfer is removed by its shared date_idx together with transfer='1', which deletes both
     * of its rows. If the id matches no row, nothing is deleted.
     */
    private void deleteRecord() {
        Cursor cursor = database.getCursor("SELECT * FROM table_movements WHERE _id='" + recordId + "'");
        if (cursor.moveToFirst()) {
            if (database.getBoolean(cursor, "transfer")) {
                // Both records of the transfer share the date index
                String dateIdx = database.getString(cursor, "date_idx");
                database.delete("table_movements", "date_idx='" + dateIdx + "' AND transfer='1'");
            } else {
                database.delete("table_movements", "_id='" + recordId + "'");
            }
        }
        cursor.close();
    }

    /**
     * Runs the list's own query again and sums the records it holds, because not every caller
     * leaves the prefs cursor_where / sum_where matching the list it shows.
     */
    @SuppressWarnings("deprecation")
    private void update() {
        // When there is no cursor, or requery fails, the method returns before touching the list
        // or the total.
        Cursor cursor = adapter.getCursor();
        if (cursor == null || !cursor.requery()) return;

        // Collects the ids of the refreshed rows, for example rows 4 and 9 give "4,9" and the
        // filter "_id IN (4,9)".
        StringBuilder ids = new StringBuilder();
        if (cursor.moveToFirst()) {
            do {
                if (ids.length() > 0) ids.append(",");
                ids.append(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            } while (cursor.moveToNext());
        }
        adapter.notifyDataSetChanged();

        double total = 0;
        // An empty list runs no sum and shows a total of 0.
        if (ids.length() > 0) {
            String where = "_id IN (" + ids + ")";
            if (sign.equals("+") || sign.equals("-")) {
                total = database.getSumMultiCurrency(sign, where, TAG);
            } else {
                // For example, income 100 and expenses 30 among the listed rows give a total of
                // 70.
                total = database.getSumMultiCurrency("+", where, TAG)
                        - database.getSumMultiCurrency("-", where, TAG);
            }
        }
        textTotal.setText(new Currency(context).format(total));
    }
}
