/*
 * Spaces the cells of a grid RecyclerView by passing each item's outRect to the shared
 * MediaUIUtils offset helper, together with the fixed spacing and the layout manager's current
 * span count and orientation.
 */
package au.com.dallazo.media.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.media.MediaUIUtils;

public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The cast needs a GridLayoutManager, and any other manager type throws
        // ClassCastException; when no manager is attached, outRect keeps whatever the framework
        // put in it.
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();
        if (layoutManager != null) {
            MediaUIUtils.getListItemOffsets(outRect, view, layoutManager.getSpanCount(), spacing, layoutManager.getOrientation());
        }
    }
}
