/*
 * Shows the themed help screen, which describes each app feature with an icon, a title and a text.
 * If PurchaseManager reports no license, four feature sections are hidden. Two description texts
 * also act as hidden maintenance triggers, each counted by its own field. From the third tap on
 * the movement-list text, FixDateIdx runs in the background. From the third tap on the
 * report-by-date text, a confirmation opens, and accepting it starts ActivityUpdateWeeks with flag
 * extras.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityUpdateWeeks;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.FixDateIdx;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentHelp extends Fragment {

    private Activity activity;
    private Context context;
    private CustomDialog customDialog;

    /**
     * Tap counters for the two hidden triggers; they only increase and are never reset while the
     * fragment lives.
     */
    private int dateIdxCount = 0;
    private int weekCount = 0;

    /**
     * The dialog texts are hard-coded English literals rather than resources, which this lint
     * suppression allows.
     */
    @SuppressLint("SetTextI18n")
    private void showDialogWeekNumbers() {

        // The user can force the update of the weeks in the database.

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        final TextView textBody = customDialog.setTextDialog(R.id.textBody);
        final Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        final Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setText("Yes");
        buttonCancel.setText("No");

        textBody.setText("Do you want to update the number of weeks in the database?");

        buttonOk.setOnClickListener(view -> {
            // The activity starts before the dialog is dismissed; both run in the same click.
            startActivityUpdateWeeks();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void startActivityUpdateWeeks() {

        // The two boolean extras are key/value flags handed to ActivityUpdateWeeks; this fragment
        // does not read them back.
        Intent intent = new Intent(activity, ActivityUpdateWeeks.class);
        intent.putExtra("start_activity_main", false);
        intent.putExtra("force_week_update", true);

        context.startActivity(intent);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The cast fails with ClassCastException if the fragment is attached to a context that is
        // not an Activity.
        this.activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_help, container, false);

        customDialog = new CustomDialog(context);

        Theme theme = new Theme(context, view);

        theme.setScrollMain(R.id.scrollMain);

        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);

        theme.setImageView(R.id.image_add_income);
        theme.setImageView(R.id.image_add_expense);
        theme.setImageView(R.id.image_transfer);
        theme.setImageView(R.id.image_movement_list);
        theme.setImageView(R.id.image_budgets);
        theme.setImageView(R.id.image_report_by_date);
        theme.setImageView(R.id.image_report_by_category);
        theme.setImageView(R.id.image_trends);
        theme.setImageView(R.id.image_agenda);
        theme.setImageView(R.id.image_accounts);
        theme.setImageView(R.id.image_frequent_records);
        theme.setImageView(R.id.image_settings);

        theme.setTextView(R.id.title_add_income);
        theme.setTextView(R.id.title_add_expense);
        theme.setTextView(R.id.title_transfer);
        theme.setTextView(R.id.title_movement_list);
        theme.setTextView(R.id.title_budgets);
        theme.setTextView(R.id.title_report_by_date);
        theme.setTextView(R.id.title_report_by_category);
        theme.setTextView(R.id.title_trends);
        theme.setTextView(R.id.title_agenda);
        theme.setTextView(R.id.title_accounts);
        theme.setTextView(R.id.title_frequent_records);
        theme.setTextView(R.id.title_settings);

        theme.setTextView(R.id.text_add_income);
        theme.setTextView(R.id.text_add_expense);
        theme.setTextView(R.id.text_transfer);
        final TextView textMovementList = theme.setTextView(R.id.text_movement_list);
        theme.setTextView(R.id.text_budgets);
        final TextView textReportByDate = theme.setTextView(R.id.text_report_by_date);
        theme.setTextView(R.id.text_report_by_category);
        theme.setTextView(R.id.text_trends);
        theme.setTextView(R.id.text_agenda);
        theme.setTextView(R.id.text_accounts);
        theme.setTextView(R.id.text_frequent_records);
        theme.setTextView(R.id.text_settings);

        // Unlicensed users do not see the Budgets, Trends, Agenda and Accounts sections; all other
        // sections stay visible.
        if (!new PurchaseManager(context).isLicensed()) {

            final LinearLayout layoutBudgets = view.findViewById(R.id.layoutBudgets);
            final LinearLayout layoutTrends = view.findViewById(R.id.layoutTrends);
            final LinearLayout layoutAgenda = view.findViewById(R.id.layoutAgenda);
            final LinearLayout layoutAccounts = view.findViewById(R.id.layoutAccounts);

            layoutBudgets.setVisibility(View.GONE);
            layoutTrends.setVisibility(View.GONE);
            layoutAgenda.setVisibility(View.GONE);
            layoutAccounts.setVisibility(View.GONE);
        }

        textMovementList.setOnClickListener(v -> {

            // The pre-increment makes taps one and two do nothing. Tap three and every later tap
            // each start a new FixDateIdx run, since the counter keeps growing.
            if (++dateIdxCount >= 3) {
                // The user can force the correction of the date index in the database.
                FixDateIdx fixDate = new FixDateIdx(context);
                fixDate.executeOnBackground();
            }
        });

        textReportByDate.setOnClickListener(v -> {

            // The same threshold applies here: from the third tap on, each tap opens the
            // week-update confirmation again.
            if (++weekCount >= 3) showDialogWeekNumbers();
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics is triggered again on each resume, just as in FragmentDevelopment.
        new SetAnalytics(context);
    }
}
