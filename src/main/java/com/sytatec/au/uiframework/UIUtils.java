/*
 * Fades views from fully transparent to opaque, making each one visible first so that the
 * animation can be seen.
 */
package com.sytatec.au.uiframework;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;

public class UIUtils {

    public static void fadeInView(long durationMillis, int startOffsetMillis, View view) {
        // The int start offset widens to long, and the single view becomes a one-element varargs
        // array.
        fadeInViews(durationMillis, startOffsetMillis, view);
    }

    public static void fadeInViews(long durationMillis, long startOffsetMillis, View... views) {
        // Every view shares one animation object, so all start together with the same offset and
        // duration; null entries are skipped.
        AlphaAnimation fadeInAnim = new AlphaAnimation(0f, 1f);

        AccelerateInterpolator fadeInInterpolator = new AccelerateInterpolator();
        fadeInAnim.setInterpolator(fadeInInterpolator);
        fadeInAnim.setStartOffset(startOffsetMillis);
        fadeInAnim.setDuration(durationMillis);
        for(View view : views) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.startAnimation(fadeInAnim);
            }
        }
    }
}
