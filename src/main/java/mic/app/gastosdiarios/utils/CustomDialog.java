/*
 * Builds and shows themed Android dialogs and popups and offers ready-made message, about,
 * confirmation, license and permission dialogs. Each build goes through createDialog, which
 * replaces the shared Theme with one rooted at the new dialog's content view; the set* helpers
 * then delegate to that Theme to find and style views by id. Callers therefore build a dialog
 * first and style its views right after, before building another. Dialogs that launch screens cast
 * the context to Activity, so those require an Activity context. The popup window path keeps its
 * own Theme and leaves the shared one untouched.
 */
package mic.app.gastosdiarios.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios.files.CapturePhotos;

public class CustomDialog {

    private final Context context;
    /**
     * Null until the first dialog is built, then replaced by each later createDialog.
     */
    private Theme theme;

    public CustomDialog(Context context) {
        this.context = context;
    }

    /**
     * Creates the dialog with the layout and keeps its theme as the current one: the set*Dialog
     * methods look their views up in the last dialog built.
     */
    private Dialog createDialog(int layout) {
        Dialog dialog = new Dialog(context);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Window window = Objects.requireNonNull(dialog.getWindow());
        // The Theme looks views up under the dialog's content view, so only views of this layout
        // are reachable through it.
        theme = new Theme(context, window.getDecorView().findViewById(android.R.id.content));
        return dialog;
    }

    /**
     * @param themeBackground true: the window takes the dialog background of the theme colour;
     *                        false: the layout keeps its own look.
     */
    public Dialog buildDialog(int layout, boolean themeBackground) {
        Dialog dialog = createDialog(layout);
        if (themeBackground) {
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(theme.getDialogBackgroundDrawable());
        }
        // Shown before returning, so callers style and fill the views of an already visible
        // dialog.
        dialog.show();
        return dialog;
    }

    public Dialog buildList(int layout) {
        // Same as a themed buildDialog; kept as a separate entry point for list layouts.
        return buildDialog(layout, true);
    }

    public Dialog buildPopupDialog(int layout) {
        Dialog dialog = createDialog(layout);
        Window window = Objects.requireNonNull(dialog.getWindow());
        window.setBackgroundDrawable(theme.getDialogBackgroundDrawable());
        // Fixed 250 dp wide and as tall as its content.
        window.setLayout(theme.getDP(250), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * Moves the popup dialog next to the anchor: right aligned with it, at its height.
     */
    public void setPositionChange(Dialog dialog, View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        Window window = Objects.requireNonNull(dialog.getWindow());
        WindowManager.LayoutParams params = window.getAttributes();
        // With END gravity, x counts from the screen's right edge. Screen 1080 px, anchor at x 900
        // and 100 px wide: x = 1080 - 900 - 100 = 80, so the dialog's right edge lines up with the
        // anchor's at 1000; max keeps x at 0 or more.
        params.gravity = Gravity.TOP | Gravity.END;
        params.x = Math.max(0, screenWidth - location[0] - anchor.getWidth());
        params.y = location[1];
        window.setAttributes(params);

        // Shows the dialog only if it is hidden, so calling this on a visible dialog just moves
        // it.
        if (!dialog.isShowing()) dialog.show();
    }

    public PopupWindow buildPopupWindow(View anchor) {
        // A separate Theme rooted at the anchor, so the shared dialog theme stays as it was.
        Theme popupTheme = new Theme(context, anchor);
        PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setWidth(popupTheme.getDP(250));
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(popupTheme.getDialogBackgroundDrawable());
        // Focusable and outside-touchable with a background set, so a touch outside closes the
        // popup.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        return popupWindow;
    }

    public void displayPopup(PopupWindow popupWindow, View anchor, ListView listView) {
        popupWindow.setContentView(listView);
        View contentView = popupWindow.getContentView();
        // Measured at exactly the popup width with unlimited height, so the measured width equals
        // the popup width.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(popupWindow.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Right-aligns the popup with the anchor: a 200 px anchor and a 750 px popup give an
        // offset of -550, so the popup extends left from the anchor's right edge.
        int offsetX = anchor.getWidth() - contentView.getMeasuredWidth();
        popupWindow.showAsDropDown(anchor, offsetX, 0);
    }

    public void showDialog(int message, String detail, int layout) {
        // Uses the layout's own background rather than the theme's dialog background.
        Dialog dialog = buildDialog(layout, false);
        TextView textLine1 = setTextDialog(R.id.textLine1);
        TextView textLine2 = setTextDialog(R.id.textLine2);
        Button buttonOk = setButtonDialog(R.id.buttonOk);

        textLine1.setText(message);
        // A null or empty detail hides the second line entirely instead of showing a blank one.
        if (detail == null || detail.isEmpty()) {
            textLine2.setVisibility(View.GONE);
        } else {
            textLine2.setText(detail);
        }
        buttonOk.setText(R.string.button_ok);
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    public void showDialogAbout() {
        Functions functions = new Functions(context);
        String version = context.getString(R.string.app_name) + " " + functions.getAppVersion();
        // Second line shows the professional or free label according to the license state.
        int type = new PurchaseManager(context).isLicensed() ? R.string.professional : R.string.free;

        Dialog dialog = buildDialog(R.layout.dialog_information, true);
        TextView title = setTitleDialog(R.id.titleDialog);
        TextView textLine1 = setTextDialog(R.id.textLine1);
        TextView textLine2 = setTextDialog(R.id.textLine2);
        Button buttonOk = setButtonDialog(R.id.buttonOk);

        // Only the title is null-checked; the other views are used directly, so the layout must
        // contain them.
        if (title != null) title.setText(R.string.dialog_about);
        textLine1.setText(version);
        textLine2.setText(type);
        buttonOk.setText(R.string.button_ok);
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    public void showDialogCreateCategories(String account) {
        Dialog dialog = buildDialog(R.layout.dialog_confirm, true);
        TextView title = setTitleDialog(R.id.titleDialog);
        TextView textBody = setTextDialog(R.id.textBody);
        Button buttonOk = setButtonDialog(R.id.buttonOk);
        Button buttonCancel = setButtonDialog(R.id.buttonCancel);

        if (title != null) title.setText(R.string.title_categories);
        textBody.setText(context.getString(R.string.message_create_categories, account));
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> {
            // The dialog closes first, then three preference flags are written before the category
            // editor opens; each apply is a separate edit.
            dialog.dismiss();
            SharedPreferences preferences = new Functions(context).getSharedPreferences();
            preferences.edit().putBoolean("hide_tab_layout", true).apply();
            preferences.edit().putInt("fragment_categories_list", 1).apply();
            preferences.edit().putBoolean("activity_add_records", true).apply();

            // The cast fails unless this CustomDialog was built with an Activity context.
            Activity activity = (Activity) context;
            activity.startActivity(new Intent(activity, ActivityEditCategories.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    public void showDialogLicenseRequired() {
        Dialog dialog = buildDialog(R.layout.dialog_license_require, false);
        // The two message views are looked up and their results discarded; only the benefits link
        // and the close button get handlers.
        setTextDialog(R.id.textMessage1);
        setTextDialog(R.id.textMessage2);
        TextView textBenefits = setTextAccent(R.id.textBenefits);
        // No rewarded video can unlock anything here
        setTextDialog(R.id.textWatchVideo).setVisibility(View.GONE);

        textBenefits.setOnClickListener(view -> {
            // Closes the dialog before opening the purchase screen; the context must be an
            // Activity here as well.
            dialog.dismiss();
            Activity activity = (Activity) context;
            activity.startActivity(new Intent(activity, ActivityLicensePurchase.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });

        setButtonDialog(R.id.buttonClose).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Explains why the denied permission is needed and opens the app's system settings.
     *
     * @param requestCode 1001 camera, 1002 gallery (CapturePhotos.REQUEST_CAMERA / REQUEST_GALLERY)
     */
    public void showDialogPermission(int requestCode) {
        Dialog dialog = buildDialog(R.layout.dialog_confirm, true);
        TextView title = setTitleDialog(R.id.titleDialog);
        TextView textBody = setTextDialog(R.id.textBody);
        Button buttonOk = setButtonDialog(R.id.buttonOk);
        Button buttonCancel = setButtonDialog(R.id.buttonCancel);

        if (title != null) title.setText(R.string.dialog_attention);
        // Any code other than the camera code gets the gallery message.
        textBody.setText(requestCode == CapturePhotos.REQUEST_CAMERA ? R.string.message_permission_camera
                : R.string.message_permission_gallery);
        buttonOk.setText(R.string.title_settings);
        buttonCancel.setText(R.string.button_close);

        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            // Opens the system settings page of this app through a package URI built from its own
            // package name.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Every helper from here on forwards to the Theme of the most recently built dialog; before
     * any dialog is built theme is null and a call throws a NullPointerException, and after a
     * second build they act on the new dialog.
     */
    public Button setButtonDialog(int id) {
        return theme.setButton(id);
    }

    public TextView setCellDialog(int id) {
        return theme.setCellNormal(id);
    }

    public CheckBox setCheckBoxDialog(int id) {
        return theme.setCheckBox(id);
    }

    public EditText setEditDialog(int id) {
        return theme.setEditText(id);
    }

    public TextView setHeaderDialog(int id) {
        return theme.setHeaderText(id);
    }

    public ImageView setImageDialog(int id) {
        return theme.setImageView(id);
    }

    public ListView setListViewDialog(int id) {
        return theme.setListView(id);
    }

    /**
     * Same as the one-argument form, but also passes a divider value on to the Theme.
     */
    public ListView setListViewDialog(int id, int divider) {
        return theme.setListView(id, divider);
    }

    public ProgressBar setProgress(int id, int drawable) {
        return theme.setProgressDrawable(id, drawable);
    }

    /**
     * Unlike the other helpers this one returns nothing, so the radio button cannot be reached
     * through it afterwards.
     */
    public void setRadioButtonDialog(int id) {
        theme.setRadioButtonDialog(id);
    }

    public RecyclerView setRecyclerViewDialog(int id) {
        return theme.setRecyclerView(id);
    }

    public TextView setSpinnerDialog(int id) {
        return theme.setSpinner(id);
    }

    public Switch setSwitchDialog(int id) {
        return theme.setSwitch(id);
    }

    public Switch setSwitchTitleDialog(int id) {
        return theme.setSwitchTitleDialog(id);
    }

    public TextView setTextAccent(int id) {
        return theme.setTextAccent(id);
    }

    public TextView setTextDialog(int id) {
        return theme.setTextDialog(id);
    }

    public TextView setTitleDialog(int id) {
        return theme.setTitleDialog(id);
    }

    public TextView setTotalText(int id) {
        return theme.setTotalText(id);
    }
}
