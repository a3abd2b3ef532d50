/*
 * Minimal RecyclerView view holder that only hands the given item view to the base class and adds
 * no fields or binding.
 */
package mic.app.gastosdiarios.holders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HolderManager extends RecyclerView.ViewHolder {

    public HolderManager(@NonNull View view) {
        super(view);
    }
}
