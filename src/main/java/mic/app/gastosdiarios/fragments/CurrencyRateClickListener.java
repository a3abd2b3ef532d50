/*
 * Click listener that captures the inputs of one currency conversion and, on each click, hands
 * them to FragmentTransfer.refreshExchangeRate. That call spins the loading image, fetches the
 * rate and writes amount times rate into targetAmount. FragmentTransfer attaches it to the
 * dialog's loading icon and clicks it once when the dialog opens.
 */
package mic.app.gastosdiarios.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

public final class CurrencyRateClickListener implements View.OnClickListener {
    public final FragmentTransfer fragment;
    public final ImageView imageLoading;
    public final String sourceIsoCode;
    public final String targetIsoCode;
    public final String sourceAmount;
    public final EditText targetAmount;

    public CurrencyRateClickListener(FragmentTransfer fragment, ImageView imageLoading, String sourceIsoCode, String targetIsoCode, String sourceAmount, EditText targetAmount) {
        this.fragment = fragment;
        this.imageLoading = imageLoading;
        this.sourceIsoCode = sourceIsoCode;
        this.targetIsoCode = targetIsoCode;
        this.sourceAmount = sourceAmount;
        this.targetAmount = targetAmount;
    }

    @Override
    public final void onClick(View view) {
        // The source amount is the text captured when the dialog was built, so a refetch never
        // reflects later edits elsewhere in the form.
        FragmentTransfer.refreshExchangeRate(fragment, imageLoading, sourceIsoCode, targetIsoCode, sourceAmount, targetAmount, view);
    }
}
