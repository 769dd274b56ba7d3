package au.com.dallazo.media.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.dialog.OVOMessageDialog;
import au.com.dallazo.media.analytics.BoomAnalyticsManager;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.media.player.EventLogger;
import au.com.dallazo.media.player.PlayerManager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.cast.framework.CastContext;

/**
 * Full-screen video player for the item in the "VIDEO" extra, with the ad tag in "ad_tag_uri".
 * Playback moves to a cast device when a cast session starts, and is tracked for the media API
 * while the screen lives.
 */
public class PlayerActivity extends AppCompatActivity implements OVOMessageDialog.OnActionClickListener {

    private PlayerManager playerManager;
    private CastContext castContext;
    private BoomAnalyticsManager analyticsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        MediaItem mediaItem = getIntent().getParcelableExtra("VIDEO");
        if (mediaItem == null) {
            finish();
            return;
        }
        // Without the cast framework, playback stays local.
        try {
            castContext = CastContext.getSharedInstance(this);
        } catch (Exception e) {
            castContext = null;
        }
        EventLogger eventLogger = new EventLogger(mediaItem,
                VideoDetailActivity.decodeContext(getIntent().getStringExtra("EXTRA_RECOMMENDATION_CONTEXT")));
        PlayerView playerView = findViewById(R.id.player_view);
        playerManager = PlayerManager.create(playerView, this, castContext, eventLogger, mediaItem,
                getIntent().getStringExtra("ad_tag_uri"));
        if (castContext != null) {
            castContext.getSessionManager().addSessionManagerListener(playerManager);
            // A session started before this screen (an earlier screen's route button) takes the
            // item at once; the listener sees only sessions started or resumed from now on.
            if (castContext.getSessionManager().getCurrentCastSession() != null) {
                playerManager.switchPlaybackLocation(PlayerManager.PlaybackLocation.REMOTE);
            }
        }

        analyticsManager = new BoomAnalyticsManager(mediaItem, ServiceLocator.getInstance(this), playerManager, this, this);
        analyticsManager.startTracking();
    }

    @Override
    protected void onDestroy() {
        if (playerManager != null) {
            PlayerManager.savePlaybackPosition(playerManager.mediaItem,
                    (int) playerManager.getPlaybackPosition(playerManager.playbackLocation));
            if (castContext != null) {
                castContext.getSessionManager().removeSessionManagerListener(playerManager);
            }
            if (analyticsManager.disposable != null) {
                analyticsManager.disposable.dispose();
            }
            playerManager.releaseAds();
            playerManager.exoPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * The stream restriction dialog ends playback.
     */
    @Override
    public void onAction(String tag) {
        finish();
    }
}
