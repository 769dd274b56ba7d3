package au.com.dallazo.media.player;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseActivity;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.UserContentAccessLevel;
import au.com.dallazo.util.AppUtils;

/**
 * Decides whether a cast button click may open the route chooser. Without an item it always may;
 * with one, only when the user may play that item. Otherwise the user is told why, as the play
 * button would tell.
 */
public class MediaRouteButtonInterceptor {
    private final Activity activity;
    public MediaItem mediaItem;

    public MediaRouteButtonInterceptor(Activity activity) {
        this(activity, null);
    }

    public MediaRouteButtonInterceptor(Activity activity, MediaItem mediaItem) {
        this.activity = activity;
        this.mediaItem = mediaItem;
    }

    /**
     * Returns true when the click may go on to the route chooser.
     */
    public boolean allowRouteSelection() {
        if (mediaItem == null) {
            return true;
        }
        int accessState = mediaItem.accessLevel.getAccessState();
        if (accessState == UserContentAccessLevel.ACCESS_GRANTED && !mediaItem.geoRestricted) {
            return true;
        }
        if (accessState == UserContentAccessLevel.REGISTRATION_REQUIRED && activity instanceof BaseActivity) {
            ((BaseActivity<?>) activity).showRegistrationDialog(activity);
        } else if (activity instanceof FragmentActivity) {
            AppUtils.showErrorDialog(R.string.media_geo_restricted, activity,
                    ((FragmentActivity) activity).getSupportFragmentManager());
        }
        return false;
    }
}
