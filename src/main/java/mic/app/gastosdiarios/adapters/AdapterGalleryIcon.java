/*
 * Binds ModelIcon entries to HolderIcon rows in a RecyclerView, setting each holder's image from
 * the icon's drawable resource.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.holders.HolderIcon;
import mic.app.gastosdiarios.models.ModelIcon;

public class AdapterGalleryIcon extends RecyclerView.Adapter<HolderIcon> {

    private final Context context;
    private final List<ModelIcon> items;

    /**
     * Package-private, so only code in this package, such as AdapterGallerySectioned, can build
     * it. The list is stored by reference, so entries added to it later are counted by
     * getItemCount.
     */
    AdapterGalleryIcon(Context context, List<ModelIcon> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull HolderIcon holder, int position) {
        ModelIcon item = items.get(position);
        int icon = item.getResource();
        holder.imageView.setImageResource(icon);
    }

    @NonNull
    @Override
    public HolderIcon onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching it gives the row the parent's layout
        // params, while RecyclerView does the attaching itself.
        View view = LayoutInflater.from(context).inflate(R.layout.row_image, parent, false);
        return new HolderIcon(view);
    }
}
