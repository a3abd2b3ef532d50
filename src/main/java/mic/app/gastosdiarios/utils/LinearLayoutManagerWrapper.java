/*
 * A vertical list layout manager that logs and swallows an IndexOutOfBoundsException thrown while
 * laying out children, instead of letting it crash, and turns predictive item animations off.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManagerWrapper extends LinearLayoutManager {

    private static final String TAG = "LAYOUT_MANAGER";

    public LinearLayoutManagerWrapper(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "onLayoutChildren(): " + e.getMessage());
        }
    }

    /**
     * With false, the layout manager does not run the pre-layout pass that predictive animations
     * need.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
