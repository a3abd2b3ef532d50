/*
 * Keeps the root LinearLayout and the two Buttons for adding an income or an expense, found once
 * in the constructor from the item view so listeners can be attached to them when the holder is
 * bound.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import mic.app.gastosdiarios.R;

public class HolderButtons01 extends HolderManager
{
    public LinearLayout layoutMain;
    public Button buttonAddIncome;
    public Button buttonAddExpense;
    
    
    public HolderButtons01(@NonNull View view)
    {
        super(view);
        this.layoutMain = view.findViewById(R.id.layoutMain);
        this.buttonAddIncome = view.findViewById(R.id.buttonAddIncome);
        this.buttonAddExpense = view.findViewById(R.id.buttonAddExpense);
    }
    
}
