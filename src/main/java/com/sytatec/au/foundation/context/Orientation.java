package com.sytatec.au.foundation.context;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Return the orientation of the device: 1 for a rotation of 0 or 180 degrees,
 * 0 for 90 or 270 degrees, -1 if unknown.
 */
public class Orientation {

    public static int getOrientation(Context context) {

        // Stays -1 when there is no window manager or display, or the rotation is none of the four
        // constants.
        int rotation = -1;

        WindowManager wm = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        if (wm != null && wm.getDefaultDisplay() != null) {

            // Rotations of 0 and 180 map to 1, and 90 and 270 map to 0.
            switch (wm.getDefaultDisplay()
                    .getRotation()) {
                case Surface.ROTATION_0:
                    rotation = 1;
                    break;
                case Surface.ROTATION_90:
                    rotation = 0;
                    break;
                case Surface.ROTATION_180:
                    rotation = 1;
                    break;
                case Surface.ROTATION_270:
                    rotation = 0;
                    break;
            }
        }
        return rotation;
    }
}
