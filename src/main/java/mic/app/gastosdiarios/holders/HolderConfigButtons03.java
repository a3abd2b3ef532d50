/*
 * References just the CardView and the title Switch of another configuration card, both resolved
 * once from the item view in the constructor; nothing else in its layout is cached.
 */
package mic.app.gastosdiarios.holders;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import mic.app.gastosdiarios.R;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class HolderConfigButtons03 extends HolderManager
{
    public CardView cardView;
    public Switch switchTitle;
    
    
    public HolderConfigButtons03(@NonNull View view)
    {
        super(view);
        this.cardView = view.findViewById(R.id.cardView);
        this.switchTitle = view.findViewById(R.id.switchTitle);
    }
    
}
