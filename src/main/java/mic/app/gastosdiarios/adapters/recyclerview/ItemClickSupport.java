/*
 * Adds item click callbacks to a RecyclerView without changing its adapter. Every child view gets
 * a shared click listener when it is attached, and each click is turned into that child's adapter
 * position before it reaches the OnItemClickListener. One instance is kept per RecyclerView in a
 * view tag, so calling addTo again returns the same helper.
 */
package mic.app.gastosdiarios.adapters.recyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mic.app.gastosdiarios.R;

public class ItemClickSupport {

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // Clicks with no listener set, or on a view that has no adapter position (for
                // example one being removed), are dropped.
                int position = recyclerView.getChildAdapterPosition(v);
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClicked(recyclerView, position, v);
                }
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener =
            new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(@NonNull View view) {
                    // Setting the listener on each attach covers both newly created and recycled
                    // child views.
                    view.setOnClickListener(onClickListener);
                }

                @Override
                public void onChildViewDetachedFromWindow(@NonNull View view) {
                }
            };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport addTo(RecyclerView recyclerView) {
        // Returns the instance already stored in the tag, so repeated calls don't add more attach
        // listeners.
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(recyclerView);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

}
