package au.com.dallazo.media.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SixteenByNineImageViewTest {

    @Test
    public void heightFollowsWidthAtSixteenByNine() {
        SixteenByNineImageView view = new SixteenByNineImageView(RuntimeEnvironment.getApplication(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(180, view.getMeasuredHeight());
    }
}
