/*
 * Extends RecyclerView.ViewHolder directly instead of HolderManager and keeps a single final
 * ImageView found once from the item view.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mic.app.gastosdiarios.R;

public class HolderIcon extends RecyclerView.ViewHolder
{
    public final ImageView imageView;
    
    
    public HolderIcon(@NonNull View view)
    {
        super(view);
        this.imageView = view.findViewById(R.id.imageView);
    }
    
}
