/*
 * Base for media activities that show a cast route button and react to cast state changes.
 * onCastStateChanged hides the button when no devices are available and otherwise shows it. When
 * isCastSupported allows, it also removes any current introductory overlay and posts a new one to
 * the main loop. The overlay's dismiss callback clears the stored reference.
 */
package au.com.dallazo.media.activity;

import android.os.Handler;
import android.view.View;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseActivity;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.media.player.InterceptableMediaRouteButton;

import butterknife.BindView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;

abstract class CastActivity<T extends BasePresenter> extends BaseActivity<T> implements
        CastStateListener {
    protected CastContext castContext;

    @BindView(R.id.media_route_button)
    InterceptableMediaRouteButton mMediaRouteButton;

    private IntroductoryOverlay introOverlay;

    @Override
    public void onCastStateChanged(int newState) {
        if (newState == CastState.NO_DEVICES_AVAILABLE) {
            mMediaRouteButton.setVisibility(View.GONE);
        } else {
            if (mMediaRouteButton.getVisibility() == View.GONE) {
                mMediaRouteButton.setVisibility(View.VISIBLE);
            }
            if (isCastSupported()) {
                if (introOverlay != null) {
                    introOverlay.remove();
                }
                if (mMediaRouteButton != null) {
                    if (mMediaRouteButton.getVisibility() == View.VISIBLE) {
                        Handler handler = new Handler();
                        // Posting builds the overlay on a later message, after the visibility
                        // change has taken effect, so it anchors to a visible button.
                        handler.post(this::showIntroOverlay);
                    }
                }
            }
        }
    }

    private void showIntroOverlay() {
        IntroductoryOverlay.Builder builder =
                new IntroductoryOverlay.Builder(this, mMediaRouteButton);
        builder.setTitleText(getResources().getString(R.string.cast_intro_overlay));
        // Asks the Cast framework to show this overlay only once.
        builder.setSingleTime();
        builder.setOnOverlayDismissedListener(this::onOverlayDismissed);
        introOverlay = builder.build();
        introOverlay.show();
    }

    private void onOverlayDismissed() {
        introOverlay = null;
    }

    /**
     * Subclasses can override this to return false and never get the overlay, while the button
     * visibility logic still runs.
     */
    protected boolean isCastSupported() {
        return true;
    }
}
