/*
 * Holds a configuration card for the two-button row: the CardView, the Switch in its title, and
 * the add income and add expense Buttons. All of them are looked up once from the item view, and
 * no title or subtitle TextView is kept.
 */
package mic.app.gastosdiarios.holders;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import mic.app.gastosdiarios.R;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class HolderConfigButtons01 extends HolderManager
{
    public CardView cardView;
    public Switch switchTitle;
    public Button buttonAddIncome;
    public Button buttonAddExpense;
    
    
    public HolderConfigButtons01(@NonNull View view)
    {
        super(view);
        this.cardView = view.findViewById(R.id.cardView);
        this.switchTitle = view.findViewById(R.id.switchTitle);
        this.buttonAddIncome = view.findViewById(R.id.buttonAddIncome);
        this.buttonAddExpense = view.findViewById(R.id.buttonAddExpense);
        
    }
    
}
