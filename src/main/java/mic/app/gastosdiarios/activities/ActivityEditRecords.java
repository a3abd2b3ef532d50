/*
 * Loads one row of table_movements, chosen by the "id" intent extra, into an edit form and writes
 * the edited values back. onCreate builds the helpers and views and wires the listeners, then
 * calls updateView. updateView fills the shared fields (sign, date, time, isoCode, dateIdx,
 * isTransfer, isConfirmed) that the dialogs and saveMovement read later. With the "copy_record"
 * extra, id is set to 0 after loading, so writeMovement receives 0. Transfers take a separate
 * update path keyed by the stored dateIdx, with category, account and date locked. Camera and
 * gallery results and permission answers go to CapturePhotos by request codes 1001 to 1004.
 */
package mic.app.gastosdiarios.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.ads.BannerManager;
import mic.app.gastosdiarios.dialogs.DialogCalculator;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.dialogs.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.CapturePhotos;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelPhoto;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityEditRecords extends AppCompatActivity {

	private static final String TAG = "ACTIVITY_EDIT_RECORDS";

	/**
	 * Read from the loaded row: isTransfer picks the save path and locks fields, and isConfirmed
	 * is passed through unchanged to writeMovement.
	 */
	private boolean isTransfer;
	private boolean isConfirmed;

	private BannerManager bannerManager;
	private CapturePhotos capture;
	private CustomDialog customDialog;
	private Database database;
	private Functions functions;
	private Theme theme;


	private ImageView imageCategory;
	private ImageView imageAccount;
	private TextView spinnerCategory;
	private TextView spinnerAccount;
	private TextView textDate;
	private TextView textTime;

	private EditText editAmount;
	private EditText editDetail;

	private CardView cardViewPhotos;

	/**
	 * Row key from the "id" extra, with 0 when the extra is missing, which leads to the error
	 * dialog. Copy mode sets it back to 0 after loading, and it is cast to int for writeMovement.
	 */
	private long id;

	private String account;
	private String category;
	private String detail;

	/**
	 * isoCode and dateIdx keep the stored row values and are used only by the transfer update.
	 */
	private String isoCode;
	private String sign;
	/**
	 * Stored time string, which showDialogTime parses by fixed positions, so it must look like
	 * "09:30 pm".
	 */
	private String time;
	private String date;
	private String dateIdx;

	/**
	 * Splits the row's "picture" column with functions.stringToList and wraps each entry in a
	 * ModelPhoto, in the same order.
	 */
	private List<ModelPhoto> getPhotos(Cursor cursor) {
		List<String> list = functions.stringToList(database.getString(cursor, "picture"));
		List<ModelPhoto> photos = new ArrayList<>();

		for (String item: list) {
			photos.add(new ModelPhoto(item));
		}

		return photos;
	}

	/**
	 * onCreate uses this as a default before updateView replaces it from the row. When the first
	 * selected account is the "all" label, it falls back to the first listed account, or to the
	 * cash label if there are no accounts.
	 */
	private String getSelectedAccount() {
		String account = database.getFirstSelectedAccount();

		if (account.equals(getString(R.string.all))) {
			List<String> accounts = database.getListAccounts();
			account = getString(R.string.cash);

			if (! accounts.isEmpty()) {
				account = accounts.get(0);
			}
		}

		return account;
	}

	/**
	 * Puts back the placeholder icon and text. saveMovement treats that placeholder text as "no
	 * category chosen".
	 */
	private void resetSpinnerCategory(){
		imageCategory.setImageResource(R.drawable.category_empty);
		theme.changeDrawableColor(imageCategory, theme.getTextColor());
		spinnerCategory.setText(R.string.spinner_category);
		spinnerCategory.setTextColor(theme.getTextColor());
	}

	private void saveMovement() {
		// Placeholder text of the category spinner; a category equal to it means none was picked.
		String confirm = getString(R.string.spinner_category);
		String amount = editAmount.getText().toString();

		// Converts the displayed time back to the form the database stores.
		String time24hr = functions.getTimeApp(textTime.getText().toString());
		account = spinnerAccount.getText().toString();
		category = spinnerCategory.getText().toString();
		detail = editDetail.getText().toString();

		boolean isValid = true;

		// Rejects an empty field, the literal "0" or any minus sign, so "-5" stops here. "0.00" is
		// not equal to "0" and passes on to the later checks.
		if (amount.equals("") || amount.equals("0") || amount.contains("-")) {
			customDialog.showDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
			isValid = false;
		}

		else if (category.equals(confirm)) {
			customDialog.showDialog(R.string.message_attention_03, "", R.layout.dialog_attention);
			isValid = false;
		}

		else if (functions.isNotValidDouble(amount)) {
			String message = getString(R.string.message_attention_46);
			customDialog.showDialog(R.string.message_attention_01, message, R.layout.dialog_attention);
			isValid = false;
		}

		// Computed before the validity check, but it is used only when isValid holds.
		String value = functions.getFormattedValue(amount);

		if (isValid) {
			// Transfers are updated in place by the stored dateIdx and isoCode. Category, account
			// and photos are not passed on this path.
			if (isTransfer) {
				database.updateTransfer(value, detail, date, time24hr, dateIdx, isoCode);
				Log.i(TAG, "update transfer: " + dateIdx);
			}
			else {
				// This local dateIdx shadows the field and is rebuilt from the possibly edited
				// date and time.
				String dateIdx = database.getUniqueDateIdx(date, time24hr);
				// Temporary photos are saved first, and then their names are read by getPhotoNames
				// for the write.
				capture.saveTempPhotos();
				database.writeMovement((int) id, account, category, value, sign, detail, date, time24hr,
						dateIdx, capture.getPhotoNames(), "", isConfirmed, isTransfer);
			}

			functions.toast(R.string.message_toast_01);
			// The activity closes with the same fade transition used by back.
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
		}
	}

	/**
	 * Lists the accounts for the current account. Picking one updates the field, text and icon,
	 * then clears the category so that a category has to be picked again for the new account.
	 */
	private void showDialogAccounts() {
		List<ModelAccounts> list = database.getListRowAccounts(account);
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
		ListView listView = customDialog.setListViewDialog(R.id.listView);

		AdapterAccountsSelection adapter = new AdapterAccountsSelection(this, functions.isTablet(), list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener((parent, view, position, id) -> {
			ModelAccounts item = list.get(position);
			account = item.getAccount();
			spinnerAccount.setText(account);
			imageAccount.setImageResource(item.getResource());
			resetSpinnerCategory();
			dialog.dismiss();
		});
	}

	/**
	 * Opens the calculator with the current amount text. An empty result leaves the field
	 * unchanged.
	 */
	private void showDialogCalculator() {
		DialogCalculator
				.newInstance(this, editAmount.getText().toString(), amount -> {
					if (! amount.isEmpty()) {
						editAmount.setText(amount);
					}
				})
				.show(getSupportFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
	}

	/**
	 * The raw date goes into the date field, which saveMovement uses, and only the display form
	 * goes into textDate.
	 */
	private void showDialogCalendar() {
		DialogCalendar
				.newInstance(this, date, dialogDate -> {
					if (! dialogDate.isEmpty()) {
						date = dialogDate;
						textDate.setText(functions.getDateToDisplay(date));
					}
				})
				.show(getSupportFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
	}

	/**
	 * Categories are filtered by the shown category text, the sign and the current account. When
	 * nothing matches, the user is offered to create categories for that account instead of
	 * getting an empty list.
	 */
	private void showDialogCategories() {
		String col = spinnerCategory.getText().toString();
		List<ModelCategories> list = database.getListRowCategories(col, sign, account, false);

		if (! list.isEmpty()) {
			Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
			ListView listView = customDialog.setListViewDialog(R.id.listView);

			AdapterCategoriesSelection adapter = new AdapterCategoriesSelection(this, functions.isTablet(), list);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener((parent, view, position, id) -> {
				ModelCategories item = list.get(position);
				spinnerCategory.setText(item.getCategory());
				spinnerCategory.setTextColor(theme.getEditTextColor());
				imageCategory.setImageResource(item.getResource());
				dialog.dismiss();
			});
		}
		else {
			customDialog.showDialogCreateCategories(account);
		}
	}

	/**
	 * Shown when the row cannot be loaded. It shows the id, and closing it also finishes the
	 * activity.
	 */
	@SuppressLint("SetTextI18n")
	private void showDialogError() {
		Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, true);
		TextView line1 = customDialog.setTextDialog(R.id.textLine1);
		TextView line2 = customDialog.setTextDialog(R.id.textLine2);

		line1.setText(R.string.message_error_try_again);
		line2.setText("id = " + id);

		Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
		buttonOk.setText(R.string.button_close);
		buttonOk.setOnClickListener(v -> {
			dialog.dismiss();
			finish();
		});
	}

	/**
	 * Click handler that replaces the category, account and date pickers for transfers.
	 */
	private void showDialogMessage() {
		String message = getString(R.string.message_transfer_02);
		customDialog.showDialog(R.string.message_transfer_01, message, R.layout.dialog_attention);
	}

	/**
	 * Parses time by position: "09:30 pm" gives hour 9, minute 30 and amPm 1. Any suffix other
	 * than "am" counts as pm, and a string shorter than 8 characters throws.
	 */
	private void showDialogTime() {
		int hour = functions.strToInt(time.substring(0, 2));
		int minute = functions.strToInt(time.substring(3, 5));
		int amPm = time.substring(6, 8).equals("am")? 0 : 1;

		// The am/pm flag is derived again from the picked hour before time is rebuilt and
		// displayed.
		TimePickerDialog.newInstance((view, hourOfDay, minuteOfHour, second) -> {
			int timeFormat = functions.getAmPm(hourOfDay);
			time = functions.getTime(hourOfDay, minuteOfHour, timeFormat);
			textTime.setText(functions.getTimeToDisplay(time));
		}, hour, minute, functions.is24HoursMode(), amPm).show(getFragmentManager(), "dialog_fragment_time");
	}

	private void updateView() {
		Intent intent = getIntent();
		// copy_record switches to copy mode: the row is loaded normally and id is cleared
		// afterwards.
		boolean isCopy = intent.getBooleanExtra("copy_record", false);
		id = intent.getLongExtra("id", 0);

		double amount;
		int categoryIconResource;
		int accountIconResource;

		String sql = "SELECT * FROM table_movements WHERE _id = '" + id + "'";
		Cursor cursor = database.getCursor(sql);

		Log.i(TAG, "id: " + id);

		// A missing or zero id fails this check even if a row happens to match.
		if (id > 0 && cursor.moveToFirst()) {
			Currency currency = new Currency(this);

			Log.i(TAG, "sql: " + sql);

			category = database.getString(cursor, "category");
			account = database.getString(cursor, "account");
			amount = database.getDouble(cursor, "amount");
			sign = database.getString(cursor, "sign");
			detail = database.getString(cursor, "detail");
			date = database.getString(cursor, "date");
			time = database.getString(cursor, "time");
			isoCode = database.getString(cursor, "iso_code");
			dateIdx = database.getString(cursor, "date_idx");
			isTransfer = database.getBoolean(cursor, "transfer");
			isConfirmed = database.getBoolean(cursor, "confirmed");

			// Photos load before the copy check, so a copy starts with the source row's photos.
			capture.setPhotos(getPhotos(cursor));
			capture.loadPhotos();

			if (isCopy) {
				id = 0;
				TextView textTitle = findViewById(R.id.textTitle);
				textTitle.setText(R.string.copy);
			}

			// Replaces the category, account and date listeners set in onCreate, which is why
			// updateView must run after them. Time, amount and detail stay editable.
			if (isTransfer) {
				cardViewPhotos.setVisibility(View.GONE);
				spinnerCategory.setOnClickListener(v -> showDialogMessage());
				spinnerAccount.setOnClickListener(v -> showDialogMessage());
				textDate.setOnClickListener(v -> showDialogMessage());
			}

			categoryIconResource = database.getCategoryIcon(category, sign, account, isTransfer);
			accountIconResource = database.getAccountIcon(account);

			imageAccount.setImageResource(accountIconResource);
			imageCategory.setImageResource(categoryIconResource);
			// Currency rounds the stored double before it is shown in the edit field.
			editAmount.setText(currency.roundDouble(amount));
			spinnerAccount.setText(account);
			spinnerCategory.setText(category);
			editDetail.setText(detail);
			textDate.setText(functions.getDateToDisplay(date));
			textTime.setText(functions.getTimeToDisplay(time));

			// onCreate shows the expense icon by default, and "+" switches it to the income icon.
			if (sign.equals("+")) {
				ImageView imageAmount = findViewById(R.id.imageAmount);
				imageAmount.setImageResource(R.drawable.cristal_add_income);
			}
		}
		else {
			showDialogError();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult()");

		// Cancelled or failed camera and gallery results are ignored.
		if (resultCode == Activity.RESULT_OK) {

			// 1001: photo from camera, 1002: image from gallery
			switch (requestCode) {

				case 1001: {
					capture.attendImageFromCamera();
					break;
				}

				case 1002: {
					capture.attendImageFromGallery(data);
					break;
				}

			}

		}

	}

	@Override
	public void onBackPressed() {
		// Shares the fade exit with saveMovement, and onKeyDown and the close button both route
		// here.
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_records);

		capture = new CapturePhotos(this);
		database = new Database(this);
		customDialog = new CustomDialog(this);
		functions = new Functions(this);

		// Needs database and functions, so it must follow their creation.
		account = getSelectedAccount();

		bannerManager = new BannerManager(this);
		bannerManager.setBanner(R.string.id_banner_edit_records);

		View view = findViewById(android.R.id.content);
		theme = new Theme(this, view);

		Toolbar toolbar = theme.setToolbar(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

		theme.setLayoutMain(R.id.layoutActivityMain);
		theme.setLayoutMain(R.id.layoutMain);
		theme.setCardView(R.id.cardView1);
		cardViewPhotos = theme.setCardView(R.id.cardView2);

		ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);
		ImageView imageAmount = findViewById(R.id.imageAmount);
		imageCategory = findViewById(R.id.imageCategory);
		imageAccount = findViewById(R.id.imageAccount);

		imageAmount.setImageResource(R.drawable.cristal_add_expense);

		spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
		spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
		textDate = theme.setSpinner(R.id.textDate);
		textTime = theme.setSpinner(R.id.textTime);

		editAmount = theme.setEditText(R.id.editAmount);
		editDetail = theme.setEditText(R.id.editDetail);

		capture.setPhotoViews(view);
		theme.setLayoutLine(R.id.layoutLine1);
		theme.setLayoutLine(R.id.layoutLine2);

		theme.setImageView(R.id.imageIncomeCategory).setVisibility(View.GONE);
		theme.setImageView(R.id.imageExpenseCategory).setVisibility(View.GONE);

		View layoutLine2 = findViewById(R.id.layoutLine2);
		layoutLine2.setVisibility(View.GONE);

		ImageView imageCamera = theme.setImageView(R.id.imageCamera);
		imageCamera.setOnClickListener(view1 -> capture.takePhotoFromCamera());

		ImageView imageGallery = theme.setImageView(R.id.imageGallery);
		imageGallery.setOnClickListener(view12 -> capture.takePhotoFromGallery());

		ImageButton actionButtonClose = theme.setActionButton(R.id.actionButtonClose);
		actionButtonClose.setOnClickListener(v -> onBackPressed());

		ImageButton actionButtonSave = theme.setActionButton(R.id.actionButtonSave);
		actionButtonSave.setOnClickListener(v -> saveMovement());

		imageCalculator.setOnClickListener(v -> showDialogCalculator());
		spinnerCategory.setOnClickListener(v -> showDialogCategories());
		spinnerAccount.setOnClickListener(v -> showDialogAccounts());
		textDate.setOnClickListener(v -> showDialogCalendar());
		textTime.setOnClickListener(v -> showDialogTime());

		Button buttonSaveChanges = theme.setButtonSave(R.id.buttonSave);
		buttonSaveChanges.setOnClickListener(v -> saveMovement());

		SharedPreferences preferences = functions.getSharedPreferences();
		// Preference "button_save" with default 1: 0 hides the bottom save button, 1 hides the
		// toolbar save action, and any other value shows both. Both call saveMovement.
		int seek = preferences.getInt("button_save", 1);

		if (seek == 0) {
			buttonSaveChanges.setVisibility(View.INVISIBLE);
		}

		if (seek == 1) {
			actionButtonSave.setVisibility(View.INVISIBLE);
		}

		// Runs last because it fills views created above and overrides some of their listeners.
		updateView();
	}

	@Override
	public void onDestroy() {
		// The banner is destroyed before the activity itself.
		bannerManager.setDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is routed through onBackPressed to get the exit transition. The method returns
		// false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}

		return false;
	}

	@Override
	public void onPause()
	{
		// Pauses the banner before the activity pauses.
		bannerManager.setPause();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.i(TAG, "requestCode: " + requestCode);

		// 1003 answers the camera permission and 1004 the gallery permission. A denial shows a
		// permission dialog with the matching activity code, 1001 or 1002. An empty grantResults
		// array falls to the else branch and dispatches the intent.
		switch (requestCode) {
			case 1003:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
					customDialog.showDialogPermission(1001);
				}
				else {
					capture.dispatchIntentCamera();
				}
				break;

			case 1004:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
					customDialog.showDialogPermission(1002);
				}
				else {
					capture.dispatchIntentGallery();
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// The banner resumes and a new SetAnalytics is created on every resume.
		bannerManager.setResume();
		new SetAnalytics(this);
	}

}
