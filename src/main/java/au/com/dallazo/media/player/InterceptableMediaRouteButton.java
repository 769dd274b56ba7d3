package au.com.dallazo.media.player;

import android.content.Context;
import android.util.AttributeSet;

import androidx.mediarouter.app.MediaRouteButton;

/**
 * A cast route button whose click first asks its interceptor; a refused click opens no route
 * chooser.
 */
public class InterceptableMediaRouteButton extends MediaRouteButton {
    private MediaRouteButtonInterceptor interceptor;

    public InterceptableMediaRouteButton(Context context) {
        super(context);
    }

    public InterceptableMediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableMediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setInterceptor(MediaRouteButtonInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public boolean showDialog() {
        if (interceptor != null && !interceptor.allowRouteSelection()) {
            return false;
        }
        return super.showDialog();
    }
}
