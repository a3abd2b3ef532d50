package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterList extends CursorAdapter {

    private final Functions functions;

    private final Database database;
    private final Currency currency;

    private final boolean isTablet;
    private final boolean isMovement;

    private final int sizeText;

    private static final int TEXT_SMALL = 0;
    private static final int TEXT_MEDIUM = 1;

    private static final int LAYOUT_RESOURCE = R.layout.row_movements;
    private static final int LAYOUT_RESOURCE_SMALL = R.layout.row_movements_small;

    private static final String TAG = "ADAPTER_LIST";

    /**
     * Constructor class.
     */
    public AdapterList(Context context, Cursor crs, Database database, Functions functions,
                       Currency currency, int sizeText, boolean isMovement) {
        super(context, crs, true);

        this.database = database;
        this.functions = functions;
        // each row sets its own account's currency: the caller's stays as it is, for its totals
        this.currency = new Currency(context);

        this.isMovement = isMovement;
        isTablet = functions.isTablet();

        this.sizeText = sizeText;
    }

    /**
     * Get the date to display depending on the size of the text. If the size is
     * small, it displays only the date, if the size is medium, it displays the
     * date and the time.
     */
    private String getDateToDisplay(Cursor crs, String date) {
        String dateToDisplay = functions.getDateToDisplay(date);

        if (sizeText == TEXT_MEDIUM) {
            String time = database.getString(crs, "time");
            dateToDisplay = functions.getCompleteDate(date) + ", "
                    + functions.getTimeToDisplay(time);
        }

        return dateToDisplay;
    }

    /**
     * Get the corresponding ISO CODE of each movement. First, it gets the
     * corresponding ISO CODE of each movement, that is, the ISO code configured
     * for a specific movement which may differ from the ISO Code of the
     * corresponding account. Secondly, it gets the ISO code from the
     * corresponding account configured.
     * @param crs Cursor that points to the table that contains the movements.
     * @param account The name of the account from which the ISO Code will be
     *                obtained, if necessary.
     * @return Returns the corresponding ISO CODE.
     */
    private String getIsoCode(Cursor crs, String account) {
        String isoCode = database.getString(crs, "iso_code");

        if (isoCode == null) {
            isoCode = database.getISOCodeFromAccount(account);
        } else if (isoCode.isEmpty()) {
            isoCode = database.getISOCodeFromAccount(account);
        }

        return isoCode;
    }

    private int getSignDrawable(String sign) {
        int signDrawable;

        if (isTablet) {
            if (sign.equals("+")) {
                signDrawable = R.drawable.sign_small_income;
            } else {
                signDrawable = R.drawable.sign_small_expense;
            }
        } else {
            if (sign.equals("+")) {
                signDrawable = R.drawable.sign_xsmall_income;
            } else {
                signDrawable = R.drawable.sign_xsmall_expense;
            }
        }

        return signDrawable;
    }

    private boolean hasPhotos(Cursor crs) {
        boolean hasPhotos;

        /* If the string that contains the names of the photos is empty it
           doesn't have photos.
         */
        try {
            String pics = database.getString(crs, "picture");
            hasPhotos = !pics.isEmpty();
        } catch (NullPointerException e) {
            Log.e(TAG, "error: " + e.getMessage());
            hasPhotos = false;
        }

        return hasPhotos;
    }

    /**
     * Specifies if a movement is a transfer or not.
     */
    private boolean isTransfer(Cursor crs) {
        boolean isTransfer = false;

        if (isMovement) {
            isTransfer = database.getBoolean(crs, "transfer");
        }

        return isTransfer;
    }

    @Override
    public void bindView(View rowView, Context context, Cursor crs) {
        Theme theme = new Theme(context, rowView);

        theme.setRowLayout(R.id.layoutRow);
        TextView textBalance = theme.setRowTextDiscrete(R.id.textBalance);
        TextView textDate = theme.setRowTextDiscrete(R.id.textDate);
        ImageView imageCategory = theme.setRowImage(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);
        TextView textAmount = theme.setRowText(R.id.textAmount);
        TextView textDetail = theme.setRowTextDiscrete(R.id.textDetail);
        ImageView imageClip = rowView.findViewById(R.id.imageClip);

        int categoryDrawable;

        // Get the table data from the cursor
        String account = database.getString(crs, "account");
        String date = database.getString(crs, "date");
        String category = database.getString(crs, "category");
        String detail = database.getString(crs, "detail");
        String sign = database.getString(crs, "sign");
        double amount = database.getDouble(crs, "amount");

        String dateToDisplay = getDateToDisplay(crs, date);
        String isoCode = getIsoCode(crs, account);
        boolean hasPhotos = hasPhotos(crs);
        boolean isTransfer = isTransfer(crs);

        currency.setIsoCode(isoCode);

        textBalance.setText(account);
        textDate.setText(dateToDisplay);
        textCategory.setText(category);
        textAmount.setText(currency.format(amount));
        textDetail.setText(detail);
        imageClip.setImageResource(hasPhotos ? R.drawable.clip : 0);
        textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                getSignDrawable(sign), 0);

        categoryDrawable = database.getCategoryIcon(category, sign, account, isTransfer);

        if (categoryDrawable == 0) {
            imageCategory.setVisibility(View.INVISIBLE);
        } else {
            imageCategory.setVisibility(View.VISIBLE);
            imageCategory.setImageResource(categoryDrawable);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (sizeText == TEXT_SMALL) {
            view = inflater.inflate(LAYOUT_RESOURCE_SMALL, null);
        } else {
            view = inflater.inflate(LAYOUT_RESOURCE, null);
        }

        return view;
    }


}
