/*
 * Image view whose measured height is always 9/16 of its measured width, whatever the height spec
 * or the drawable asks for.
 */
package au.com.dallazo.media.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SixteenByNineImageView extends AppCompatImageView {

    public SixteenByNineImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // Integer division drops the remainder: a width of 1080 gives 607 and a width of 1000
        // gives 562.
        int height = width * 9 / 16;

        setMeasuredDimension(width, height);
    }
}
