/*
 * Holds a recent-days card: its CardView, title Switch and title text, a FrameLayout container,
 * and an empty-state layout with a message. All are resolved once from the item view.
 */
package mic.app.gastosdiarios.holders;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import mic.app.gastosdiarios.R;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class HolderFlowRecentDays extends HolderManager
{
    public CardView cardView;
    public Switch switchTitle;
    public TextView textTitle;
    
    public FrameLayout frameLayout;
    public RelativeLayout layoutEmpty;
    public TextView textMessage;
    
    
    public HolderFlowRecentDays(@NonNull View view)
    {
        super(view);
        this.cardView = view.findViewById(R.id.cardView);
        this.switchTitle = view.findViewById(R.id.switchTitle);
        this.textTitle = view.findViewById(R.id.textTitle);
        
        // Unlike several other cards, no subtitle or empty-state image is looked up here, so only
        // the message TextView belongs to the empty state.
        this.frameLayout = view.findViewById(R.id.frameLayout);
        this.layoutEmpty = view.findViewById(R.id.layoutEmpty);
        this.textMessage = view.findViewById(R.id.textMessage);
    }
    
}
