/*
 * Abstract activity whose subclasses must supply package-private methods to start and stop
 * playback.
 */
package com.sytatec.au.uiframework;

import android.app.Activity;

abstract class VideoPlayerBase extends Activity {

    abstract void startPlayback();
    abstract void stopPlayback();
}
