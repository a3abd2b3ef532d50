/*
 * Holds a button row made of TextViews rather than Buttons: add income, add expense and transfer,
 * plus the LinearLayout that contains them. Each is looked up once from the given view.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import mic.app.gastosdiarios.R;

public class HolderButtons02 extends HolderManager
{
    public LinearLayout layoutMain;
    public TextView textAddIncome;
    public TextView textAddExpense;
    public TextView textTransfer;
    
    
    public HolderButtons02(@NonNull View view)
    {
        super(view);
        this.layoutMain = view.findViewById(R.id.layoutMain);
        this.textAddIncome = view.findViewById(R.id.textAddIncome);
        this.textAddExpense = view.findViewById(R.id.textAddExpense);
        this.textTransfer = view.findViewById(R.id.textTransfer);
    }
    
}
