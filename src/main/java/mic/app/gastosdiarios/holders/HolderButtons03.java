/*
 * Offers the same three actions as a text row (add income, add expense and transfer), but as
 * ImageViews, together with their containing LinearLayout. All of them are resolved once, when the
 * holder is built.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import mic.app.gastosdiarios.R;

public class HolderButtons03 extends HolderManager
{
    public LinearLayout layoutMain;
    public ImageView imageAddIncome;
    public ImageView imageAddExpense;
    public ImageView imageTransfer;
    
    
    public HolderButtons03(@NonNull View view)
    {
        super(view);
        this.layoutMain = view.findViewById(R.id.layoutMain);
        this.imageAddIncome = view.findViewById(R.id.imageAddIncome);
        this.imageAddExpense = view.findViewById(R.id.imageAddExpense);
        this.imageTransfer = view.findViewById(R.id.imageTransfer);
    }
    
}
