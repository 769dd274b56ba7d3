/*
 * A bottom bar view built from an inflated layout that holds a video descriptor, two buttons and a
 * controller listener. Its static helpers only write debug logs, and only when LogIncoming.enabled
 * is true. The controller is supplied after construction through the setter.
 */
package com.sytatec.au.uiframework;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

public class PVNMpBottomBar extends LinearLayout {

    UnifiedVideoDescriptor videoDescriptor;
    static final String TAG = "PVNMpBottomBar";
    Button notNowButton;
    Button actionButton;
    private VideoControllerListener videoActionController;

    /**
     * Android calls the constructor that takes a Context and an AttributeSet when it inflates this
     * view from XML.
     */
    public PVNMpBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only writes a debug log, and only when LogIncoming.enabled is set; the views come from the
     * inflated layout.
     */
    static void initLayout() {
        if (LogIncoming.enabled) {
            LogIncoming.logDebug(TAG, "initLayout");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    static void showNotNowButton() {
        if (LogIncoming.enabled) {
            LogIncoming.logDebug(TAG, "showNotNowButton");
        }
    }

    static public void hideNotNowButton() {
        if (LogIncoming.enabled) {
            LogIncoming.logDebug(TAG, "hideNotNowButton");
        }
    }

    /**
     * Replaces any earlier listener; a null argument is stored as it is.
     */
    public void setVideoActionController(VideoControllerListener videoActionController) {
        this.videoActionController = videoActionController;
    }
}
