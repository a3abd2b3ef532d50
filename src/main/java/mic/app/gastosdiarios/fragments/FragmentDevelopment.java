/*
 * Shows a themed list of contributor and translation credits and three buttons: open the FAQ,
 * email a suggestion, or email a translation suggestion. onAttach stores the context, and
 * onCreateView then creates the Functions, CustomDialog and Theme helpers that every dialog method
 * uses, so no dialog can open before the view exists. In the translation flow, a list dialog
 * stores the picked string in originalString and copies it into the edit field. The send step then
 * compares the edited text with that pick. Both email paths build an ACTION_SEND intent to the
 * support address and open it through a chooser.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterContribution;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelContribution;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentDevelopment extends Fragment {

    /**
     * Set in onAttach and used for string lookups, helper construction and analytics, so it is
     * valid only while the fragment is attached.
     */
    private Context context;
    private CustomDialog customDialog;
    private Functions functions;
    private Theme theme;

    /**
     * Holds the last string picked in showDialogStrings and is shared with
     * sendSuggestionTranslation. It starts empty and keeps its value across later openings of the
     * translation dialog.
     */
    private String originalString = "";

    /**
     * Builds the credits list with the collaborators entry first, then the translation entries
     * from 10 down to 01. It needs the context from onAttach, which is why it is called only from
     * onCreateView.
     */
    private List<ModelContribution> getListContributions() {

        List<ModelContribution> list = new ArrayList<>();

        list.add(new ModelContribution(context.getString(R.string.contact_collaborators)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_10)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_09)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_08)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_07)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_06)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_05)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_04)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_03)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_02)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_01)));
        return list;
    }

    private void showDialogReadFAQ() {

        // buildDialog is called first; the setter calls that follow pass only view ids, not the
        // dialog.
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        final TextView textBody = customDialog.setTextDialog(R.id.textBody);
        final Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        final Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_14);

        // OK leads on to the suggestion form, while Cancel sends the user to the FAQ instead.
        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            showDialogSuggestions();
        });

        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
            functions.openFAQ();
        });
    }

    private void showDialogStrings(EditText editStrings) {

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // The list shown and the list indexed in the click handler are the same object, so
        // position maps directly to the picked string.
        final List<String> listStrings = functions.getListStrings();
        final ListView listView = dialog.findViewById(R.id.listView);

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(dialog.getContext(), android.R.layout.simple_list_item_1, listStrings);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The pick is saved before it is copied into the field, so sending can later detect
            // whether the user changed it.
            originalString = listStrings.get(position);
            editStrings.setText(originalString);
            dialog.dismiss();
        });
    }

    private void showDialogSuggestions() {

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_send_mail, true);
        final TextView textTitle = customDialog.setTextDialog(R.id.textTitle);
        final TextView textSendTo = customDialog.setTextDialog(R.id.textSendTo);
        final View layoutSubj = dialog.findViewById(R.id.layoutSubject);
        final EditText editSendTo = customDialog.setEditDialog(R.id.editSendTo);
        final EditText editBody = dialog.findViewById(R.id.editBody);
        final Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        final Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Hides the subject row, because the subject is filled in automatically from the app name
        // and version when sending.
        layoutSubj.setVisibility(View.GONE);

        editSendTo.setText(R.string.support_email);
        // The recipient is fixed, and Send stays disabled until the watcher from Functions reacts
        // to text typed in the body.
        editSendTo.setEnabled(false);
        buttonSend.setEnabled(false);
        editBody.setTextColor(theme.getTextColor());

        editBody.addTextChangedListener(functions.getWatcher(editBody, buttonSend));

        buttonSend.setOnClickListener(v -> sendSuggestion(editBody, dialog));

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogTranslations() {

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_translate, true);
        final TextView text1 = customDialog.setTextDialog(R.id.text1);
        final TextView text2 = customDialog.setTextDialog(R.id.text2);
        final TextView spinnerString = customDialog.setSpinnerDialog(R.id.spinnerString);
        final EditText editString = customDialog.setEditDialog(R.id.editString);
        final Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        final Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // The field looks like a spinner, but tapping it opens the list dialog that fills
        // editString and originalString.
        spinnerString.setOnClickListener(v -> showDialogStrings(editString));

        buttonSend.setOnClickListener(v -> sendSuggestionTranslation(editString, dialog));

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Despite its parameter name, this receives the body field. The mail body is the typed text, a
     * blank line, then the device info, and the subject is the app name and version.
     */
    private void sendSuggestion(EditText editSubject, Dialog dialog) {

        StringBuilder sb = new StringBuilder();

        sb.append(editSubject.getText().toString());
        sb.append("\n \n");
        sb.append(functions.getDeviceInfo());

        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
        email.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion());
        email.putExtra(Intent.EXTRA_TEXT, sb.toString());
        // The message/rfc822 type limits the chooser to apps that handle email-style messages, and
        // createChooser makes the picker appear even when a default exists.
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, context.getString(R.string.app_name)));
        dialog.dismiss();
    }

    private void sendSuggestionTranslation(EditText editString, Dialog dialog) {

        // Checks run in order: an empty field shows attention 36; text equal to the picked string
        // shows attention 15; only changed text is sent.
        if (editString.getText().toString().isEmpty()) {
            customDialog.showDialog(R.string.message_attention_36, "", R.layout.dialog_attention);

        } else if (originalString.equals(editString.getText().toString())) {
            customDialog.showDialog(R.string.message_attention_15, "", R.layout.dialog_attention);

        } else {

            // For example, picking 'Save' and editing it to 'Guardar' gives a body of the language
            // string, then 'Save', an arrow line, and 'Guardar', each quoted on its own line.
            StringBuilder sb = new StringBuilder();

            sb.append(context.getString(R.string.language));
            sb.append("\n'");
            sb.append(originalString);
            sb.append("' \n->\n'");
            sb.append(editString.getText().toString());
            sb.append("'");

            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
            email.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion() + " translation suggestion");
            email.putExtra(Intent.EXTRA_TEXT, sb.toString());
            email.setType("message/rfc822");
            startActivity(Intent.createChooser(email, context.getString(R.string.app_name)));
            dialog.dismiss();
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_development, container, false);

        // These helpers are created here rather than in onAttach; Theme also needs the inflated
        // view to find and style its widgets by id.
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        theme = new Theme(context, view);

        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);

        final Button buttonFAQ = theme.setButton(R.id.buttonFAQ);
        final Button buttonSuggestions = theme.setButton(R.id.buttonSuggestions);
        final Button buttonTranslations = theme.setButton(R.id.buttonTranslations);

        theme.setHeaderText(R.id.textContributions);

        final ListView listContributions = theme.setListView(R.id.listContributions);

        listContributions.setAdapter(new AdapterContribution(context, getListContributions()));

        buttonFAQ.setOnClickListener(v -> functions.openFAQ());

        buttonSuggestions.setOnClickListener(v -> showDialogReadFAQ());

        buttonTranslations.setOnClickListener(v -> showDialogTranslations());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The instance is not kept, so only its construction matters, and it runs again on every
        // resume.
        new SetAnalytics(context);
    }
}
