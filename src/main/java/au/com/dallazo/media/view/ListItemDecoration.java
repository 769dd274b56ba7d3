/*
 * Picks item spacing by a type code: 0 uses the MediaUIUtils horizontal offsets, and 1 uses the
 * vertical offsets, or the one-span list offsets when isGrid is set. The constructor fixes isGrid
 * to false.
 */
package au.com.dallazo.media.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.media.MediaUIUtils;

public class ListItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final boolean isGrid;
    private final int type;

    public ListItemDecoration(int spacing, int type) {
        this.spacing = spacing;
        this.isGrid = false;
        this.type = type;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Type codes other than 0 and 1 match no case, so outRect is left unchanged.
        switch (type) {
            case 0:
                MediaUIUtils.getHorizontalItemOffsets(outRect, view, spacing);
                break;
            case 1:
                if (isGrid) {
                    MediaUIUtils.getListItemOffsets(outRect, view, 1, spacing, 1);
                } else {
                    MediaUIUtils.getVerticalItemOffsets(outRect, view, spacing);
                }
                break;
        }
    }
}
