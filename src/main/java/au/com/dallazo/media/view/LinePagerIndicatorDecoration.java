/*
 * Draws a row of short lines under a horizontally paging RecyclerView, one line per adapter item,
 * and paints the current page's line in a second colour. getItemOffsets reserves a strip
 * indicatorHeight tall at the bottom of each child, and onDrawOver paints into that strip after
 * the children are drawn. During a swipe, the highlight moves from the current line to the next
 * one in proportion to how far the current page has moved, eased by an accelerate-decelerate
 * curve.
 */
package au.com.dallazo.media.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;

public class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    private final Context context;
    private static final float displayDensity = Resources.getSystem().getDisplayMetrics().density;
    private final int indicatorHeight = (int) (displayDensity * 32);
    private final float strokeWidth = displayDensity * 3;
    private final float lineLength = displayDensity * 16;
    private final float lineSpacing = displayDensity * 4;

    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private final Paint paint;

    public LinePagerIndicatorDecoration(Context context) {

        paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        this.context = context;
    }

    @Override
    public final void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        RecyclerView.Adapter adapter = parent.getAdapter();
        // onDrawOver needs an adapter to be attached, because the item count is read from it
        // without a check.
        int itemCount = adapter.getItemCount();

        // center horizontally, calculate width and subtract half from center
        float totalLineWidth = lineLength * itemCount + lineSpacing * (Math.max(0, itemCount - 1));
        // For example, 3 items at density 1 need 3*16 + 2*4 = 56 px in total, so in a 360 px wide
        // list the first line starts at x = 152.
        float firstLineStartX = (parent.getWidth() - totalLineWidth) / 2f;

        // center vertically in the allotted space
        float lineYPosition = parent.getHeight() - indicatorHeight / 2f;

        // Every line is drawn first in this colour, and the active colour is painted over the
        // relevant lines afterwards.
        paint.setColor(ContextCompat.getColor(context, R.color.ovo_purple));

        float nextLineStartX = firstLineStartX;
        for (int i = 0; i < itemCount; i++) {
            float lineEndX = nextLineStartX + lineLength;
            c.drawLine(nextLineStartX, lineYPosition, lineEndX, lineYPosition, paint);
            nextLineStartX += lineLength + lineSpacing;  // move the line x position to origin of next line
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        // The first visible item counts as the active page, which holds when each page spans the
        // full width.
        int activePosition = layoutManager.findFirstVisibleItemPosition();
        if (activePosition == RecyclerView.NO_POSITION) {
            return;
        }

        final View activeChild = layoutManager.findViewByPosition(activePosition);
        final int left = activeChild.getLeft();

        // fraction of the active child scrolled off to the left, eased by the interpolator
        final int width = activeChild.getWidth();
        // For example, a 360 px child scrolled to left = -90 gives 0.25, which the
        // accelerate-decelerate curve turns into about 0.146; at rest left is 0, so the factor is
        // exactly 0.
        final float widthFactor = interpolator.getInterpolation((float) (left * -1) / width);

        paint.setColor(ContextCompat.getColor(context, R.color.offWhite));
        float positionLineWidth = lineLength + lineSpacing;
        // Each slot is one line plus one gap, so at density 1 position 2 starts 40 px after the
        // first line.
        float activeStartx = firstLineStartX + activePosition * positionLineWidth;
        if (widthFactor == 0) {
            c.drawLine(activeStartx, lineYPosition, activeStartx + lineLength, lineYPosition, paint);
        } else {
            // the active line shrinks from its left end as the swipe progresses
            float right = activeStartx + lineLength;
            // With a factor of 0.5 and a 16 px line, the active highlight keeps only its right 8
            // px, and the next line gets its left 8 px.
            c.drawLine((activeStartx + (lineLength * widthFactor)), lineYPosition, right, lineYPosition, paint);
            // The last page has no line after it, so only the shrinking part is drawn.
            if (activePosition < itemCount - 1) {
                // the next line grows from its left end by the same amount
                float secondLineStartX = (activeStartx + positionLineWidth);
                float secondLinePartialEndX = secondLineStartX + (lineLength * widthFactor);
                c.drawLine(secondLineStartX, lineYPosition, secondLinePartialEndX, lineYPosition, paint);
            }
        }
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom inset is replaced, so each child ends indicatorHeight above its slot,
        // while onDrawOver centres the lines half that height above the parent's bottom edge.
        super.getItemOffsets(outRect, view, parent, state);
        // add bottom space for the indicator
        outRect.bottom = indicatorHeight;
    }
}
