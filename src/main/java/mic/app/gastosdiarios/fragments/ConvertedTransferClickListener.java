/*
 * Click listener that keeps the transfer dialog, its target-amount field, and the source, target,
 * source value and description strings given at construction. On each click it passes them with
 * the clicked view to FragmentTransfer.confirmConvertedTransfer. It holds no other logic, so all
 * confirmation work happens in that static method.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

public final class ConvertedTransferClickListener implements View.OnClickListener {
    public final FragmentTransfer fragment;
    public final Dialog dialog;
    public final EditText targetAmount;
    public final String source;
    public final String target;
    public final String sourceValue;
    public final String description;

    public ConvertedTransferClickListener(FragmentTransfer fragment, Dialog dialog, EditText targetAmount, String source, String target, String sourceValue, String description) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.targetAmount = targetAmount;
        this.source = source;
        this.target = target;
        this.sourceValue = sourceValue;
        this.description = description;
    }

    @Override
    public final void onClick(View view) {
        FragmentTransfer.confirmConvertedTransfer(fragment, dialog, targetAmount, source, target, sourceValue, description, view);
    }
}
