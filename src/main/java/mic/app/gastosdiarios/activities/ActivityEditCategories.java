/*
 * Screen for managing spending categories stored in table_categories. It shows the rows for one
 * account, or for every account when the "all accounts" label is chosen, and filters them by sign:
 * "+" for the income tab and "-" for the expense tab. Users can add, rename, re-icon or delete a
 * single category, and a long press enters a select mode for copying or deleting several rows at
 * once. Clicks store the row _id in pointer before any action reads it. accountName drives the
 * list, while accountEdit belongs only to the add/edit dialog. After every write, updateAdapter
 * re-queries the list.
 */
package mic.app.gastosdiarios.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterEditCategories;
import mic.app.gastosdiarios.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.recyclerview.ItemClickSupport;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.Section;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityEditCategories extends AppCompatActivity {

    private CustomDialog customDialog;
    private AdapterEditCategories adapter;

    /**
     * Category name read from the row before editing; saveCategory and updateRecords use it to
     * find the rows to rename.
     */
    private String oldCategory;
    /**
     * Account chosen inside the add/edit dialog, kept apart from accountName so the dialog does
     * not change the list filter.
     */
    private String accountEdit;
    private String accountName;
    /**
     * Icon key written to the icon column; "empty_image" marks a category without an icon.
     */
    private String iconName;

    /**
     * _id of the row last clicked or long-pressed; set to 0 when the dialog opens in add mode.
     */
    private int pointer;
    /**
     * Tab position, 0 for income and 1 for expense; getSign turns it into the sign stored on each
     * row.
     */
    private int index;
    /**
     * Drawable id that matches iconName, used for the dialog preview and stored in preferences for
     * new categories.
     */
    private int iconResource;

    /**
     * These values match the order in which onCreate adds the tabs, income first.
     */
    private static final int CATEGORIES_FOR_INCOME = 0;
    private static final int CATEGORIES_FOR_EXPENSE = 1;

    /**
     * Modes for the two-argument showDialogAccounts: NORMAL changes the list filter, SHORT only
     * fills a target field for copying.
     */
    private static final int GET_ACCOUNT_NORMAL = 0;
    private static final int GET_ACCOUNT_SHORT = 1;

    /**
     * Positions in the actions popup. Positions 2 and 3 are the two entries that showListActions
     * appends, so the list from functions.getListActions(false) must put edit and delete at
     * positions 0 and 1.
     */
    private static final int CATEGORY_EDIT = 0;
    private static final int CATEGORY_DELETE = 1;
    private static final int CATEGORY_ICON_REMOVE = 2;
    private static final int CATEGORY_CHANGE_ICON = 3;

    private TextView textTitle;
    private TextView spinnerAccount;
    private ImageView imageCategory;
    private ImageButton actionButtonAdd;
    private LinearLayout layoutButtons;
    private SharedPreferences preferences;

    private Database database;
    private Functions functions;
    private IconFactory icons;

    /**
     * Decides what a row click does: toggle the selected flag in select mode, or open the actions
     * popup otherwise.
     */
    private boolean selectMode = false;
    private static final String TAG = "ICON_STORE";

    /**
     * Writes one row per account with id 0, the same id that add mode puts in pointer. Each row
     * gets the current tab's sign and is written unselected.
     */
    private void addCategoryAllAccounts(String category, String icon) {
        List<String> accounts = database.getListAccounts();
        for (String account : accounts) {
            database.writeCategory(0, account, category, icon, getSign(), false);
        }
    }

    /**
     * Walks the rows now listed, which match accountName and the current sign. Each row flagged
     * selected that the target account does not already have is copied there. For example, if 3
     * rows are selected and the target already has 1 of them, 2 rows are written and the toast
     * appears. Afterwards the list switches to the target account so the copies are visible, and
     * the selection and select mode are cleared.
     */
    private void copyItems(String account) {
        int count = 0;
        String category, icon, sign;
        Cursor cursor = getCursor();
        if (cursor.moveToFirst()) {
            do {
                category = database.getString(cursor, "category");
                icon = database.getString(cursor, "icon");
                sign = database.getString(cursor, "sign");
                boolean check = database.getBoolean(cursor, "selected");
                boolean exist = database.existCategory(category, account, getSign());
                if (check && !exist) {
                    count += 1;
                    database.writeCategory(0, account, category, icon, sign, false);
                }
            } while (cursor.moveToNext());
        } else {
            // The list is empty, so there is nothing to copy; the reset steps below still run.
            customDialog.showDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
        cursor.close();
        accountName = account;
        spinnerAccount.setText(account);
        unSelectAllCategories();
        setSelectMode(false);
        updateAdapter();
        if (count > 0) functions.toast(R.string.message_toast_01);
    }

    /**
     * Deletes row pointer and stores the marker "delete_category" under "new_category" in
     * preferences. The refresh is delayed by the animation delay so the row view can finish its
     * delete animation before the cursor is swapped and the rows are rebuilt.
     */
    private void delete(View view) {
        preferences.edit().putString("new_category", "delete_category").apply();
        database.delete("table_categories", "_id='" + pointer + "'");
        functions.toast(R.string.message_toast_02);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.delete);
        view.startAnimation(animation);
        new Handler(Looper.getMainLooper()).postDelayed(this::updateAdapter, functions.getAnimationDelay());
    }

    private void deleteCategory(View view) {
        // Asks for confirmation first. The clicked row view is passed through so delete can
        // animate it.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_01);
        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            delete(view);
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Same walk as copyItems, but each row flagged selected is deleted by its _id. The toast
     * appears only when at least one row was removed.
     */
    private void deleteItems() {
        int count = 0;
        int id;
        Cursor cursor = getCursor();
        if (cursor.moveToFirst()) {
            do {
                id = database.getInteger(cursor, "_id");
                boolean check = database.getBoolean(cursor, "selected");
                if (check) {
                    count += 1;
                    database.delete("table_categories", "_id='" + id + "'");
                }
            } while (cursor.moveToNext());
        } else {
            customDialog.showDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
        cursor.close();
        setSelectMode(false);
        updateAdapter();
        if (count > 0) functions.toast(R.string.message_toast_02);
    }

    /**
     * getSelectedItems returns "" and shows its own warning when nothing is selected, so the
     * dialog is built only when there is something to copy.
     */
    private void dialogCopy() {
        String items = getSelectedItems();
        if (!items.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_paste, true);

            TextView spinnerCopyFrom = customDialog.setSpinnerDialog(R.id.spinnerTarget);
            TextView textBody = customDialog.setTextDialog(R.id.textBody);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
            TextView text1 = customDialog.setTextDialog(R.id.text1);

            textBody.setText(items);
            // The literal 1 is GET_ACCOUNT_SHORT, so the target list leaves out the account being
            // copied from.
            spinnerCopyFrom.setOnClickListener(v -> showDialogAccounts(spinnerCopyFrom, 1));
            buttonOk.setOnClickListener(v -> {
                String account = spinnerCopyFrom.getText().toString();
                // The spinner still shows its placeholder text, which means no target was picked;
                // the dialog stays open.
                if (account.equals(getString(R.string.spinner_text))) {
                    customDialog.showDialog(R.string.message_attention_17, "", R.layout.dialog_attention);
                } else {
                    copyItems(account);
                    dialog.dismiss();
                }
            });
            buttonCancel.setOnClickListener(v -> dialog.dismiss());
        }
    }

    private void dialogDelete() {
        String items = getSelectedItems();
        if (!items.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

            TextView textBody = customDialog.setTextDialog(R.id.textBody);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

            // The prompt reads: question text, a blank line, then the comma-separated names that
            // will be deleted.
            textBody.setText(getString(R.string.message_question_11) + " \n \n" + items);
            buttonOk.setOnClickListener(v -> {
                deleteItems();
                dialog.dismiss();
            });
            buttonCancel.setOnClickListener(v -> dialog.dismiss());
        }
    }

    /**
     * Reads one column of row id, limited to the current sign. It returns "" when no row matches,
     * for example when the id belongs to a row of the other tab.
     */
    private String getCategory(int id, String column) {
        String result = "";
        String whereClause = "_id='" + id + "' AND sign='" + getSign() + "'";

        Cursor cursor = database.getCursorWhere("table_categories", column, whereClause, "");
        if (cursor.moveToFirst()) result = cursor.getString(0);
        cursor.close();
        return result;
    }

    /**
     * Rows are ordered by category, then account. In the all-accounts view there is no account
     * filter, so the same name can appear once per account.
     */
    private Cursor getCursor() {
        Cursor cursor;
        String sign = getSign();
        if (accountName.equals(getString(R.string.account_all))) {
            String whereClause = "sign='" + sign + "'";
            cursor = database.getCursorWhere("table_categories", "*", whereClause, "category, account");
        } else {
            String whereClause = "account='" + accountName + "' AND sign='" + sign + "'";
            cursor = database.getCursorWhere("table_categories", "*", whereClause, "category, account");
        }

        return cursor;
    }

    /**
     * Joins the selected names with ", " and then cuts the last two characters. For example, Food
     * and Rent give "Food, Rent, ", which becomes "Food, Rent". With none selected, it shows a
     * warning and returns "".
     */
    private String getSelectedItems() {
        String result = "";

        int count = 0;
        StringBuilder items = new StringBuilder();
        Cursor cursor = getCursor();
        if (cursor.moveToFirst()) {
            do {
                boolean check = database.getBoolean(cursor, "selected");
                if (check) {
                    count += 1;
                    items.append(database.getString(cursor, "category")).append(", ");
                }
            } while (cursor.moveToNext());
            cursor.moveToFirst();
        }
        cursor.close();

        if (count == 0) {
            customDialog.showDialog(R.string.message_attention_30, "", R.layout.dialog_attention);
        } else if (count > 0) result = items.substring(0, items.length() - 2);
        return result;
    }

    private String getSign() {
        // Only 0 maps to income; any other tab index counts as expense.
        return (index == 0) ? "+" : "-";
    }

    private void remove() {
        // Stores the placeholder key instead of clearing the column, so the adapter and the edit
        // dialog see "empty_image".
        database.update("table_categories", "icon", "empty_image", "_id='" + pointer + "'");
        functions.toast(R.string.message_toast_01);
        updateAdapter();
    }

    /**
     * Checks run in order: trailing spaces are trimmed, then a leading space is rejected, then an
     * apostrophe is rejected, because names are placed between single quotes in the where clauses
     * built here. For example, "Food  " becomes "Food", while " Food" fails the first-character
     * check. When a check fails, the dialog stays open so the user can correct the name.
     */
    private void saveCategory(boolean add, EditText editCategory, Dialog dialog) {
        String category = functions.trimEnd(editCategory.getText().toString());
        boolean allAccounts = accountEdit.equals(getString(R.string.account_all));
        String blank = (category.length() >= 1) ? category.substring(0, 1) : "";
        if (blank.equals(" ")) {
            customDialog.showDialog(R.string.message_attention_03, "", R.layout.dialog_attention);
        } else if (category.contains("'")) {
            customDialog.showDialog(R.string.message_attention_19, "", R.layout.dialog_attention);
        } else {
            // The duplicate check uses the dialog's account and the current sign; in edit mode it
            // also passes pointer.
            if (add) {
                if (database.existCategory(category, accountEdit, getSign())) {
                    customDialog.showDialog(R.string.message_exist_category, "", R.layout.dialog_attention);
                    return;
                }
            } else {
                if (database.existCategory(category, accountEdit, getSign(), pointer)) {
                    customDialog.showDialog(R.string.message_exist_category, "", R.layout.dialog_attention);
                    return;
                }
            }

            if (add) {
                // Adding under "all accounts" writes one row per account. Adding to one account
                // also stores the new name and icon resource in preferences.
                if (allAccounts) {
                    addCategoryAllAccounts(category, iconName);
                } else {
                    database.writeCategory(pointer, accountEdit, category, iconName, getSign(), false);
                    preferences.edit().putString("new_category", category).apply();
                    preferences.edit().putInt("icon_category", iconResource).apply();
                }
            } else {
                // Editing under "all accounts" renames by old name through updateCategories;
                // otherwise only row pointer is rewritten. In both cases the name is then changed
                // in the tables that refer to it.
                if (allAccounts) {
                    database.updateCategories(oldCategory, category, iconName);
                } else {
                    database.writeCategory(pointer, accountEdit, category, iconName, getSign(), false);
                }
                updateRecords(oldCategory, category, accountEdit);
            }
            functions.toast(R.string.message_toast_01);
            updateAdapter();
            dialog.dismiss();
        }
    }

    /**
     * Returns the position of accountName in the list, or -1 when it is absent or the list is
     * empty.
     */
    private int search(List<ModelAccounts> accounts) {
        int result = -1;
        if (accounts.isEmpty()) return result;
        for (int i = 0; i < accounts.size(); i++) {
            ModelAccounts model = accounts.get(i);
            if (accountName.equals(model.getAccount())) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Toggles the selected flag of row pointer. The refresh runs only when the row exists.
     */
    private void selectCategory() {
        int categoryId;
        boolean selected;
        Cursor cursor = database.getCursorWhere("table_categories", "*", "_id='" + pointer + "'", "");
        if (cursor.moveToFirst()) {
            categoryId = database.getInteger(cursor, "_id");
            selected = database.getBoolean(cursor, "selected");
            if (selected) {
                database.unSelectCategory(categoryId);
            } else {
                database.selectCategory(categoryId);
            }
            updateAdapter();
        }
        cursor.close();
    }

    /**
     * In select mode the title and add button are hidden and the copy/delete/undo bar is shown.
     * The account spinner is disabled so the list filter cannot change while selections are
     * pending.
     */
    private void setSelectMode(boolean value) {
        selectMode = value;
        if (selectMode) {
            textTitle.setVisibility(View.GONE);
            actionButtonAdd.setVisibility(View.GONE);
            layoutButtons.setVisibility(View.VISIBLE);
            spinnerAccount.setEnabled(false);
        } else {
            textTitle.setVisibility(View.VISIBLE);
            actionButtonAdd.setVisibility(View.VISIBLE);
            layoutButtons.setVisibility(View.GONE);
            spinnerAccount.setEnabled(true);
        }
    }

    /**
     * Account picker for the add/edit dialog. An "all accounts" entry is added at the end and
     * shown selected when accountEdit already holds that label. A pick changes only accountEdit
     * and the dialog's field.
     */
    private void showDialogAccounts(TextView view) {
        List<ModelAccounts> accounts = database.getListRowAccounts(accountEdit);
        String account = getString(R.string.account_all);
        boolean select = accountEdit.equals(account);
        accounts.add(new ModelAccounts(account, R.drawable.acc_cards, select));
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(this, functions.isTablet(), accounts);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, v, position, id) -> {
            ModelAccounts selectedAccount = accounts.get(position);
            accountEdit = selectedAccount.getAccount();
            view.setText(accountEdit);
            dialog.dismiss();
        });
    }

    /**
     * In GET_ACCOUNT_NORMAL mode, "all accounts" is appended and a pick changes the list filter
     * and refreshes the list. In GET_ACCOUNT_SHORT mode, the current account is removed so a copy
     * cannot target it, and a pick only writes the name into view, which dialogCopy reads later.
     */
    private void showDialogAccounts(TextView view, int type) {
        List<ModelAccounts> accounts = database.getListRowAccounts(accountName);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        String account;
        if (type == GET_ACCOUNT_NORMAL) {
            account = getString(R.string.account_all);
            accounts.add(new ModelAccounts(account, R.drawable.acc_cards, false));
        }
        if (type == GET_ACCOUNT_SHORT) {
            int pos = search(accounts);
            if (pos > -1) accounts.remove(pos);
        }

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(this, functions.isTablet(), accounts);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, v, position, id) -> {
            ModelAccounts selectedAccount = accounts.get(position);
            if (type == GET_ACCOUNT_NORMAL) {
                accountName = selectedAccount.getAccount();
                view.setText(accountName);
                updateAdapter();
            } else {
                view.setText(selectedAccount.getAccount());
            }
            dialog.dismiss();
        });
    }

    private void showDialogConfirmRemoveIcon() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_06);
        buttonOk.setOnClickListener(v -> {
            remove();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Add mode clears pointer to 0, starts with the placeholder icon, defaults the account to the
     * current list filter and keeps Save disabled until the text watcher enables it. Edit mode
     * loads name, icon and account from row pointer. A stored "empty_image" becomes iconName
     * "symbol_10" while the preview shows category_empty, so saving without picking an icon writes
     * "symbol_10".
     */
    private void showDialogEditCategory(boolean add) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_category, true);

        TextView titleDialog = dialog.findViewById(R.id.titleDialog);
        // Stored in the field so showGalleryIcons can update this preview from its own dialog.
        imageCategory = dialog.findViewById(R.id.imageCategory);

        EditText editCategory = customDialog.setEditDialog(R.id.editCategory);
        // A local view for the dialog's own account field; it hides the activity's spinnerAccount
        // field inside this method.
        TextView spinnerAccount = customDialog.setSpinnerDialog(R.id.spinnerAccount);

        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        if (add) {
            pointer = 0;
            iconName = "empty_image";
            iconResource = R.drawable.category_empty;
            editCategory.setText("");
            accountEdit = accountName;
            buttonSave.setEnabled(false);
            titleDialog.setText(R.string.category_new);
        } else {
            oldCategory = getCategory(pointer, "category");
            iconName = getCategory(pointer, "icon");
            if (iconName.equals("empty_image")) {
                iconName = "symbol_10";
                iconResource = R.drawable.category_empty;
            } else {
                iconResource = icons.getCategoryResource(iconName);
            }
            editCategory.setText(oldCategory);
            accountEdit = getCategory(pointer, "account");
            titleDialog.setText(R.string.category_edit);
        }

        imageCategory.setImageResource(iconResource);
        YoYo.with(Techniques.RubberBand).duration(1000).playOn(imageCategory);
        spinnerAccount.setText(accountEdit);
        editCategory.addTextChangedListener(functions.getWatcher(editCategory, buttonSave));
        imageCategory.setOnClickListener(v -> showGalleryIcons(true));
        spinnerAccount.setOnClickListener(v -> showDialogAccounts(spinnerAccount));
        buttonSave.setOnClickListener(v -> saveCategory(add, editCategory, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Purchased packs come first and the free pack is appended last, shown in a 5-column grid. A
     * pick updates iconName and iconResource. When newCategory is true, only the preview changes
     * and saveCategory writes the icon later; otherwise the icon is written to row pointer at
     * once.
     */
    private void showGalleryIcons(boolean newCategory) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_gallery, true);

        List<Section> sections = icons.getSectionsFromPurchasedPacks();
        sections.add(new Section(getString(R.string.pack_free), icons.getListCategoryModel()));

        RecyclerView recyclerView = customDialog.setRecyclerViewDialog(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        recyclerView.setHasFixedSize(true);

        AdapterGallerySectioned adapterSection = new AdapterGallerySectioned(this, sections, recyclerView);
        recyclerView.setAdapter(adapterSection);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recycler, pos, v) -> {
            ModelIcon model = adapterSection.getItem(pos);
            iconName = model.getName();
            iconResource = model.getResource();
            if (newCategory) {
                imageCategory.setImageResource(iconResource);
            } else {
                database.update("table_categories", "icon", iconName, "_id='" + pointer + "'");
                updateAdapter();
            }
            dialog.dismiss();
        });
    }

    /**
     * A popup placed next to the clicked row. The item positions must line up with the CATEGORY_*
     * constants used in the switch.
     */
    private void showListActions(View view) {
        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);

        List<ModelImageText> models = functions.getListActions(false);
        models.add(new ModelImageText(R.drawable.option_remove_icon, R.string.remove_icon));
        models.add(new ModelImageText(R.drawable.option_change_icon, R.string.change_icon));

        ListView listView = dialog.findViewById(R.id.listView);
        AdapterImageText adapter = new AdapterImageText(this, functions.isTablet(), models, true);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, v, position, id) -> {
            switch (position) {
                case CATEGORY_EDIT: showDialogEditCategory(false); break;
                case CATEGORY_DELETE: deleteCategory(view); break;
                case CATEGORY_ICON_REMOVE: showDialogConfirmRemoveIcon(); break;
                case CATEGORY_CHANGE_ICON: showGalleryIcons(false);
            }
            dialog.dismiss();
        });
        customDialog.setPositionChange(dialog, view);
    }

    private void unSelectAllCategories() {
        // Passes an empty where clause instead of filtering by account or sign.
        database.update("table_categories", "selected", "0", "");
        updateAdapter();
    }

    /**
     * Re-queries with the current accountName and index, and tells the adapter whether the
     * all-accounts view is active.
     */
    private void updateAdapter() {
        boolean allAccounts = accountName.equals(getString(R.string.account_all));
        adapter.setAllAccounts(allAccounts);
        adapter.changeCursor(getCursor());
    }

    /**
     * Renames oldCategory in four tables. The rename is limited to account unless it is the "all
     * accounts" label.
     */
    private void updateRecords(String oldCategory, String category, String account) {
        String whereClause = (!account.equals(getString(R.string.account_all))) ? " AND account='" + account + "'" : "";
        database.update("table_movements", "category", category, "category='" + oldCategory + "'" + whereClause);
        database.update("table_budgets", "category", category, "category='" + oldCategory + "'" + whereClause);
        database.update("table_automatics", "category", category, "category='" + oldCategory + "'" + whereClause);
        database.update("table_records", "category", category, "category='" + oldCategory + "'" + whereClause);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation depends on the "activity_add_records" flag: fade and slide down when
        // it is set, slide right otherwise.
        boolean source = preferences.getBoolean("activity_add_records", false);
        if (source) {
            overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
        } else {
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_categories);

        functions = new Functions(this);
        customDialog = new CustomDialog(this);
        database = new Database(this);
        icons = new IconFactory(this);
        preferences = functions.getSharedPreferences();
        // The list starts on the account returned by getFirstSelectedAccount, on the tab saved
        // last time, or on expense when nothing is saved.
        accountName = database.getFirstSelectedAccount();
        index = preferences.getInt("fragment_categories_list", CATEGORIES_FOR_EXPENSE);

        //Toolbar
        Theme theme = new Theme(this, findViewById(android.R.id.content));
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        textTitle = findViewById(R.id.textTitle);
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        theme.setTextView(R.id.text1);

        layoutButtons = findViewById(R.id.layoutButtons);
        actionButtonAdd = theme.setActionButton(R.id.actionButtonAdd);
        ImageButton buttonCopy = theme.setActionButton(R.id.actionButtonCopy);
        ImageButton buttonDelete = theme.setActionButton(R.id.actionButtonDelete);
        ImageButton buttonUndo = theme.setActionButton(R.id.actionButtonUndo);

        spinnerAccount = theme.setSpinner(R.id.textAccount);
        TabLayout tabLayout = theme.setTabLayout(R.id.tabLayout);
        // Income is added first and expense second, which matches getSign and the CATEGORIES_*
        // values.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.income));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.expense));

        //List View
        ListView listView = theme.setListView(R.id.listView);
        // index and accountName are already set at this point, so the first cursor matches the tab
        // that will be selected below.
        adapter = new AdapterEditCategories(this, getCursor(), database, icons);
        listView.setAdapter(adapter);

        //Actions:
        spinnerAccount.setText(accountName);
        setSelectMode(false);
        // Clears selected flags left over from an earlier visit before the list is used.
        unSelectAllCategories();
        actionButtonAdd.setOnClickListener(view -> showDialogEditCategory(true));
        buttonCopy.setOnClickListener(v1 -> dialogCopy());
        buttonDelete.setOnClickListener(v1 -> dialogDelete());
        buttonUndo.setOnClickListener(v1 -> {
            setSelectMode(false);
            unSelectAllCategories();
        });
        spinnerAccount.setOnClickListener(view -> showDialogAccounts(spinnerAccount, GET_ACCOUNT_NORMAL));

        // The saved tab is selected before the listener is added, so this first selection does not
        // trigger an extra refresh.
        tabLayout.getTabAt(index).select();
        if (preferences.getBoolean("hide_tab_layout", false)) tabLayout.setVisibility(View.GONE);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                index = tab.getPosition();
                // Saves the tab so the next visit opens on the same sign.
                preferences.edit().putInt("fragment_categories_list", index).apply();
                updateAdapter();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter id is the row _id, which later queries use through pointer.
            pointer = (int) id;
            if (selectMode) {
                selectCategory();
            } else {
                showListActions(view);
            }
        });

        // A long press starts select mode only when one account is shown; in the all-accounts view
        // it just logs. Returning true consumes the press so the click listener does not also
        // fire.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            pointer = (int) id;
            if (accountName.equals(getString(R.string.account_all))) {
                Log.e(TAG, "Selection is not possible!");
            } else {
                setSelectMode(true);
                selectCategory();
            }
            return true;
        });
        Button buttonIconStore = theme.setButton(R.id.buttonIconStore);
        // Opens ActivityStore, where more icon packs for showGalleryIcons can be obtained.
        buttonIconStore.setOnClickListener(v -> {
            Intent i = new Intent(this, ActivityStore.class);
            startActivity(i);
            overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the back key through onBackPressed so the custom transition runs. It returns false
        // for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds a new SetAnalytics instance on every resume.
        new SetAnalytics(this);
    }
}
