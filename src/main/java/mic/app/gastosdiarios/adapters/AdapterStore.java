/*
 * Binds a list of ModelIconStore entries to RecyclerView rows, each showing an icon pack image and
 * a store button. Clicks on a row or its button are reported to the hosting context, which doubles
 * as the OnPurchaseListener. The adapter keeps no selection state of its own and reads items from
 * the list it was given.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelIconStore;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterStore extends RecyclerView.Adapter<AdapterStore.HolderStore> {

    private final Context context;
    private final List<ModelIconStore> items;
    private final OnPurchaseListener listener;

    public interface OnPurchaseListener {
        void OnPurchaseClick(int position, ModelIconStore modelIconStore);
    }

    public AdapterStore(Context context, List<ModelIconStore> items) {
        this.context = context;
        this.items = items;
        // The context must implement OnPurchaseListener, otherwise this cast throws
        // ClassCastException at construction.
        this.listener = (OnPurchaseListener) context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull HolderStore holder, int position) {
        ModelIconStore item = items.get(position);
        holder.imageIconPack.setImageResource(item.getImage());

        Theme theme = new Theme(context, holder.itemView);
        // Theme styling of the store button runs on every bind; for purchased items the image is
        // then replaced with the check and its background removed.
        theme.setImageStore(R.id.imageStore, false);
        if (item.isPurchased()) {
            holder.imageStore.setImageResource(R.drawable.ok);
            holder.imageStore.setBackgroundResource(0);
        }

        View.OnClickListener clickListener = v -> {
            // Position is read at click time rather than captured at bind, so a moved row reports
            // its current index; NO_POSITION, seen during pending layout changes, is skipped.
            int index = holder.getAdapterPosition();
            if (index != RecyclerView.NO_POSITION) {
                listener.OnPurchaseClick(index, items.get(index));
            }
        };
        holder.itemView.setOnClickListener(clickListener);
        holder.imageStore.setOnClickListener(clickListener);
    }

    @NonNull
    @Override
    public HolderStore onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_store, parent, false);
        new Theme(context, view).setRowLayout(R.id.layoutRow);
        return new HolderStore(view);
    }

    public static class HolderStore extends RecyclerView.ViewHolder {

        final ImageView imageIconPack;
        final ImageButton imageStore;

        HolderStore(@NonNull View view) {
            super(view);
            imageIconPack = view.findViewById(R.id.imageIconPack);
            imageStore = view.findViewById(R.id.imageStore);
        }
    }

}
