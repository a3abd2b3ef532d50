/*
 * Wraps an item view and keeps only its CardView, looked up once, for a card with no data widgets.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import mic.app.gastosdiarios.R;

public class HolderEmpty extends HolderManager
{
    public CardView cardView;
    
    
    public HolderEmpty(@NonNull View view)
    {
        super(view);
        this.cardView = view.findViewById(R.id.cardView);
    }
    
}
