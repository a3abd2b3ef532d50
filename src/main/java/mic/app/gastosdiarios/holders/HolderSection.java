package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mic.app.gastosdiarios.R;

/**
 * Extends RecyclerView.ViewHolder directly, not HolderManager, and carries only a header text.
 */
public class HolderSection extends RecyclerView.ViewHolder
{
    public TextView textHeader;
    
    
    public HolderSection(@NonNull View view)
    {
        super(view);
        this.textHeader = view.findViewById(R.id.textHeader);
    }
    
}
