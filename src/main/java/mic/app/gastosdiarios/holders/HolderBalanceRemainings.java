/*
 * Caches the widgets of a balance card that also shows a remaining amount and a fourth numbered
 * label, besides the income, expense, balance and currency texts and the card header. Every
 * reference is resolved once, in the constructor, from the inflated view.
 */
package mic.app.gastosdiarios.holders;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import mic.app.gastosdiarios.R;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class HolderBalanceRemainings extends HolderManager
{
    public CardView cardView;
    public Switch switchTitle;
    public TextView textTitle, textSubTitle;
    
    public TextView text1;
    public TextView text2;
    public TextView text3;
    public TextView text4;
    public TextView textIncome;
    public TextView textRemaining;
    public TextView textExpense;
    public TextView textBalance;
    public TextView textCurrencyUsed;
    
    
    /**
     * Every looked-up id must exist in the inflated layout; otherwise findViewById returns null
     * and the error only shows when binding code touches that field.
     */
    public HolderBalanceRemainings(@NonNull View view)
    {
        super(view);
        this.cardView = view.findViewById(R.id.cardView);
        this.switchTitle = view.findViewById(R.id.switchTitle);
        this.textTitle = view.findViewById(R.id.textTitle);
        this.textSubTitle = view.findViewById(R.id.textSubTitle);
        
        // The fields text1 to text4 map to the ids textBalance1 to textBalance4 in order, while
        // textRemaining is a separate id.
        this.text1 = view.findViewById(R.id.textBalance1);
        this.text2 = view.findViewById(R.id.textBalance2);
        this.text3 = view.findViewById(R.id.textBalance3);
        this.text4 = view.findViewById(R.id.textBalance4);
        this.textIncome = view.findViewById(R.id.textIncome);
        this.textRemaining = view.findViewById(R.id.textRemaining);
        this.textExpense = view.findViewById(R.id.textExpense);
        this.textBalance = view.findViewById(R.id.textBalance);
        this.textCurrencyUsed = view.findViewById(R.id.textCurrencyUsed);
    }
    
}
