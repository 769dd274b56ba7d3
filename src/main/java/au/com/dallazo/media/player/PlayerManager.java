/*
 * Plays one media item either locally through ExoPlayer or on a Cast receiver, and moves playback
 * between the two while keeping the position. create builds and prepares the player, wraps the
 * content in an IMA ad source when an ad tag is given, and resumes from a position stored under
 * the item's videoId. Cast session callbacks call switchPlaybackLocation. That method saves the
 * position of the location being left, then either re-prepares the local player or loads a
 * MediaInfo on the remote client. Positions are kept in a "playbackPosition" map in
 * PushVideoPreferences, written by savePlaybackPosition and read by loadPlaybackPosition.
 */
package au.com.dallazo.media.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import au.com.dallazo.media.activity.CastExpandedControllerActivity;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.media.model.media.MediaItem;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages local ExoPlayer playback and Cast playback of a single media item.
 */
public class PlayerManager implements Player.Listener, SessionManagerListener {

    private static final String TAG = PlayerManager.class.getSimpleName();

    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * Null until create sets it to LOCAL; switchPlaybackLocation treats null as different from any
     * requested location, so the first switch always runs.
     */
    public PlaybackLocation playbackLocation;

    private static final DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("SamplePlayer");
    public final CastContext castContext;
    private final EventLogger eventLogger;
    private final Handler handler;
    public final SimpleExoPlayer exoPlayer;
    public final PlayerView playerView;
    /**
     * adTagUri is still null when the constructor fills this, so it holds the item source without
     * ads. Switching back to LOCAL re-prepares from this source, not from the ad-wrapped one that
     * create prepared.
     */
    public final ConcatenatingMediaSource mediaSource;
    private final String adTagUrl;
    private Uri adTagUri;
    private AdsLoader adsLoader;
    public final MediaItem mediaItem;
    final Activity activity;

    /**
     * Order matters here: the player must exist before the manager, so that buildAdsMediaSource
     * can attach the ads loader to it, and the seek must come before prepare. Example: a stored
     * position of 42000 ms on a non-live item seeks window 0 to 42000, and prepare then gets
     * resetPosition false so the seek is kept; with nothing stored, resetPosition is true.
     */
    public static PlayerManager create(PlayerView playerView, Activity activity, CastContext castContext,
                                       EventLogger eventLogger, MediaItem mediaItem, String adTagUrl) {
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(activity);
        SimpleExoPlayer player =
                new SimpleExoPlayer.Builder(activity, renderersFactory)
                        .setTrackSelector(new DefaultTrackSelector(activity, trackSelectionFactory))
                        .setBandwidthMeter(bandwidthMeter(activity))
                        .build();
        player.addListener(eventLogger);
        // Playback starts on its own once the player is prepared.
        player.setPlayWhenReady(true);
        playerView.setPlayer(player);

        PlayerManager manager = new PlayerManager(playerView, activity, castContext, player, eventLogger, mediaItem, adTagUrl);
        Uri uri = Uri.parse(manager.mediaItem.url);
        String adTagUrl2 = manager.adTagUrl;

        manager.playbackLocation = PlaybackLocation.LOCAL;
        // This initial source is wrapped with ads when adTagUrl is non-empty; for an empty tag,
        // buildAdsMediaSource releases any loader and returns the source unchanged.
        MediaSource mediaSource = manager.buildAdsMediaSource(createMediaSource(manager.activity, uri), adTagUrl2);
        // Load events of this source reach the event logger through the manager's handler.
        mediaSource.addEventListener(manager.handler, manager.eventLogger);

        int startPosition = loadPlaybackPosition(manager.mediaItem.videoId);
        // A stored position of 0 or less counts as none.
        boolean haveStartPosition = startPosition > 0;

        // Seek to the saved position unless this is a live stream
        if (haveStartPosition && !manager.mediaItem.isLive()) {
            manager.exoPlayer.seekTo(0, startPosition);
        }

        // Prepare the player's content and show the playback notification.
        manager.exoPlayer.prepare(mediaSource, !haveStartPosition, false);

        // The notification is given a start position of 0, whatever position was restored above.
        showPlaybackNotification(manager.mediaItem, 0);

        return manager;
    }

    /**
     * Fields are assigned before createMediaSource runs. buildAdsMediaSource also reads activity,
     * exoPlayer and playerView.
     */
    private PlayerManager(
            final PlayerView playerView,
            Activity activity,
            CastContext castContext,
            SimpleExoPlayer exoPlayer,
            EventLogger eventLogger,
            MediaItem mediaItem,
            String adTagUrl) {
        this.activity = activity;
        this.playerView = playerView;
        this.eventLogger = eventLogger;
        // Bound to the looper of the thread that builds the manager; media-source events are
        // delivered on it.
        this.handler = new Handler();
        this.mediaSource = new ConcatenatingMediaSource();
        this.mediaItem = mediaItem;
        this.castContext = castContext;
        this.adTagUrl = adTagUrl;
        this.exoPlayer = exoPlayer;
        MediaSource itemSource = createMediaSource(activity, Uri.parse(mediaItem.url));
        Uri currentAdTagUri = this.adTagUri;
        this.mediaSource.addMediaSource(currentAdTagUri != null ? buildAdsMediaSource(itemSource, currentAdTagUri.toString()) : itemSource);
    }

    /**
     * Returns the source wrapped in an AdsMediaSource when adTagUrl is non-empty, otherwise the
     * source passed in. Once an ImaAdsLoader is created it is reused on later calls, while
     * adTagUri is overwritten each time. An exception while building logs an "ovo_error" analytics
     * event and returns the unwrapped source, so content still plays without ads.
     */
    private MediaSource buildAdsMediaSource(MediaSource mediaSource, String adTagUrl) {
        if (!TextUtils.isEmpty(adTagUrl)) {
            try {
                adTagUri = Uri.parse(adTagUrl);
                if (adsLoader == null) {
                    adsLoader = new ImaAdsLoader(activity, adTagUri);
                    adsLoader.setPlayer(exoPlayer);
                }

                final Activity activity = this.activity;
                // Ad media is built by the same createMediaSource used for content, so ad URIs
                // follow the same type rules. DRM and load-error settings are accepted and ignored
                // by returning this.
                MediaSource.Factory adsMediaSourceFactory = new MediaSource.Factory() {
                    @Override
                    public final MediaSource createMediaSource(com.google.android.exoplayer2.MediaItem adItem) {
                        return PlayerManager.createMediaSource(activity, adItem.localConfiguration.uri);
                    }

                    @Override
                    public final int[] getSupportedTypes() {
                        // Kept in step with the types createMediaSource can build.
                        return new int[]{C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_OTHER};
                    }

                    @Override
                    public final MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
                        return this;
                    }

                    @Override
                    public final MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
                        return this;
                    }
                };

                mediaSource = new AdsMediaSource(mediaSource, new DataSpec(adTagUri), adTagUri,
                        adsMediaSourceFactory, adsLoader, playerView);
            } catch (Exception e) {
                new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                        .addError("ima", "Failed to load IMA", e).log();
            }
        } else {
            // A null or empty tag tears down any earlier ads loader.
            releaseAds();
        }
        return mediaSource;
    }

    /**
     * Requires a media item; a repeat call for the current location returns without work. The
     * position is read from the location being left before anything changes: the ExoPlayer
     * position for LOCAL, the remote client's approximate position for REMOTE. It is then stored
     * as an int for this item.
     */
    public final void switchPlaybackLocation(PlaybackLocation location) {
        if (this.mediaItem == null) {
            throw new IllegalArgumentException("No media item set");
        }

        if (playbackLocation != null && location == playbackLocation) {
            return;
        }

        PlaybackLocation oldLocation = playbackLocation;
        playbackLocation = location;
        // When oldLocation is null, getPlaybackPosition returns the stored position for this item.
        long position = getPlaybackPosition(oldLocation);

        savePlaybackPosition(this.mediaItem, (int)position);

        if (playbackLocation == PlaybackLocation.LOCAL) {
            // An ended player is left as it is rather than re-prepared.
            if (exoPlayer.getPlaybackState() != Player.STATE_ENDED) {
                // Read before prepare, because prepare with resetPosition and resetState true
                // moves the player back to the start.
                int w = exoPlayer.getCurrentMediaItemIndex();
                exoPlayer.prepare(mediaSource, true, true);
                if (!this.mediaItem.isLive()) {
                    StringBuilder s = new StringBuilder();
                    s.append("Seeking to ").append(position).append(" w ").append(w);
                    // Live items stay at the default position that prepare chooses.
                    exoPlayer.seekTo(w, position);
                }
            }
            return;
        }

        // Remote path: the item is described as a Cast MediaInfo whose content id is the item URL.
        MediaItem item = this.mediaItem;
        MediaInfo.Builder builder = new MediaInfo.Builder(item.url);

        int streamType = item.isLive() ?
                MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
        builder.setStreamType(streamType);

        // The same content type is sent for every item.
        String contentType = "video/x-unknown";
        builder.setContentType(contentType);

        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        metadata.putString(MediaMetadata.KEY_TITLE, item.title);
        metadata.putString(MediaMetadata.KEY_LOCATION_NAME, item.location);
        metadata.putString(MediaMetadata.KEY_ARTIST, item.channel);
        // The thumbnail path is appended to a fixed base URL.
        WebImage image = new WebImage(Uri.parse("https://play-images.example/" + item.thumbnailUrl));
        metadata.addImage(image);
        builder.setMetadata(metadata);

        MediaInfo mediaInfo = builder.build();

        // Stays null when there is no CastContext, session or remote client; then nothing is
        // loaded and the local screen stays open.
        PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult = null;
        if (castContext != null) {
            CastSession session = castContext.getSessionManager().getCurrentCastSession();
            if (session != null) {
                RemoteMediaClient client = session.getRemoteMediaClient();
                if (client != null) {
                    // Opens the expanded controller on the first status update, then unregisters
                    // itself so this happens once per load.
                    client.registerCallback(new RemoteMediaClient.Callback() {
                        @Override
                        public final void onStatusUpdated() {
                            Intent intent = new Intent(activity,
                                    CastExpandedControllerActivity.class);
                            activity.startActivity(intent);
                            client.unregisterCallback(this);
                            super.onStatusUpdated();
                        }
                    });
                    MediaLoadOptions.Builder optionsBuilder = new MediaLoadOptions.Builder();
                    optionsBuilder.setAutoplay(true);
                    // Only buffered streams start from the saved position
                    if (mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_BUFFERED) {
                        // The position, in ms, was read from the location being left.
                        optionsBuilder.setPlayPosition(position);
                    }
                    pendingResult = client.load(mediaInfo, optionsBuilder.build());
                }
            }
        }

        if (pendingResult != null) {
            pendingResult.setResultCallback(
                    (ResultCallback<RemoteMediaClient.MediaChannelResult>) result -> handleLoadResult(result));
        }
    }

    /**
     * Receives the result of client.load; the receiver has accepted the item only when the status
     * is a success.
     */
    private void handleLoadResult(RemoteMediaClient.MediaChannelResult result) {
        Status status = result.getStatus();
        // Only a successful load finishes the activity. Any other result leaves the local screen in
        // place.
        if (status.isSuccess()) {
            exoPlayer.stop();
            activity.finish();
        }
    }

    /**
     * A process-wide singleton, so the player and every data source factory report to one shared
     * bandwidth estimate.
     */
    private static DefaultBandwidthMeter bandwidthMeter(Context context) {
        return DefaultBandwidthMeter.getSingletonInstance(context);
    }

    /**
     * A new factory is built on every call. It shares the bandwidth meter and uses the HTTP
     * factory for network URIs.
     */
    private static DataSource.Factory createDataSourceFactory(Context context) {
        String userAgent = Util.getUserAgent(context, "ExoPlayerSample");
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent)
                .setTransferListener(bandwidthMeter(context).getTransferListener());
        return new DefaultDataSourceFactory(context, bandwidthMeter(context).getTransferListener(), factory);
    }

    /**
     * SmoothStreaming throws IllegalArgumentException, and any type other than DASH, HLS and other
     * throws IllegalStateException. These types match the list reported by the ad media-source
     * factory.
     */
    private static MediaSource createMediaSource(Context context, Uri uri) {
        // Inferred from the URI path: for example, a path ending in .mpd selects DASH and .m3u8
        // selects HLS, while plain file URLs fall to OTHER and get a progressive source.
        int type = Util.inferContentType(uri);
        MediaSource mediaSource;
        // A fresh data source factory is built for each source.
        DataSource.Factory dataSourceFactory = PlayerManager.createDataSourceFactory(context);
        switch (type) {
            case C.CONTENT_TYPE_DASH:
                mediaSource =
                        new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), dataSourceFactory)
                                .createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));
                break;
            case C.CONTENT_TYPE_SS:
                throw new IllegalArgumentException("Smooth streaming support not configured");
            case C.CONTENT_TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));
                break;
            case C.CONTENT_TYPE_OTHER:
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
        return mediaSource;
    }

    /**
     * Starts from the stored position, which is 0 when there is no media item. It keeps that value
     * when location is null, or when the live source is missing: no player for LOCAL, or no
     * CastContext, session or remote client for REMOTE.
     */
    public final long getPlaybackPosition(PlaybackLocation location) {
        long position = this.mediaItem == null ? 0 : loadPlaybackPosition(this.mediaItem.videoId);
        if (location != null) {
            switch (location) {
                case LOCAL:
                    if (exoPlayer != null) {
                        position = exoPlayer.getCurrentPosition();
                    }
                    break;
                case REMOTE:
                    if (castContext != null) {
                        CastSession session = castContext.getSessionManager().getCurrentCastSession();
                        if (session != null) {
                            RemoteMediaClient client = session.getRemoteMediaClient();
                            if (client != null) {
                                position = client.getApproximateStreamPosition();
                            }
                        }
                    }
                    break;
            }
        }
        return position;
    }

    /** Releases the IMA ads loader, if any, and clears the ad overlay. */
    public final void releaseAds() {
        // Clearing adsLoader and adTagUri makes the next buildAdsMediaSource create a new loader;
        // the views the ads left in the overlay are removed.
        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
            adTagUri = null;
            playerView.getOverlayFrameLayout().removeAllViews();
        }
    }

    // SessionManagerListener implementation
    @Override
    public void onSessionStarted(Session session, String sessionId) {
        // Starting or resuming a Cast session moves playback to the receiver. Ending, a failed
        // start or a failed resume moves it back to LOCAL, and the "ing" callbacks do nothing.
        switchPlaybackLocation(PlaybackLocation.REMOTE);
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        switchPlaybackLocation(PlaybackLocation.REMOTE);
    }

    @Override
    public void onSessionEnding(Session session) {
    }

    @Override
    public void onSessionEnded(Session session, int error) {
        switchPlaybackLocation(PlaybackLocation.LOCAL);
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        switchPlaybackLocation(PlaybackLocation.LOCAL);
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        switchPlaybackLocation(PlaybackLocation.LOCAL);
    }

    @Override
    public void onSessionStarting(Session session) {
    }

    /**
     * Items with schemaId 204 are never stored. The whole map is read, changed and written back,
     * keyed by videoId as a string, so a later save for the same video replaces the earlier one;
     * for example, videoId 17 at 42000 stores "17" mapped to 42000.
     */
    public static void savePlaybackPosition(MediaItem mediaItem, int position) {
        if (mediaItem.schemaId != 204) {
            int videoId = mediaItem.videoId;
            PushVideoPreferences preferences = ServiceBroker.getInstance().getService(PushVideoPreferences.class);
            Map<String, Object> map = (Map<String, Object>) preferences.getMap("playbackPosition");
            if (map == null) {
                map = new HashMap<>();
            }
            map.put(String.valueOf(videoId), position);
            preferences.setMap("playbackPosition", map);
        }
    }

    /**
     * Returns 0 when there is no map or no entry for the video. The value is read through Number,
     * so any numeric type stored in the map works.
     */
    public static int loadPlaybackPosition(int videoId) {
        PushVideoPreferences preferences = ServiceBroker.getInstance().getService(PushVideoPreferences.class);
        Map<String, ?> map = preferences.getMap("playbackPosition");
        String key = String.valueOf(videoId);

        if (map != null && map.containsKey(key)) {
            return ((Number) map.get(key)).intValue();
        }
        return 0;
    }

    private static UnifiedVideoDescriptor createVideoDescriptor(MediaItem mediaItem) {
        // The push id is "glue:" followed by the videoId, for example "glue:17".
        String pushId = "glue:" + mediaItem.videoId;
        return new VideoEntity(pushId);
    }

    /**
     * Only items with schemaId 216 are reported, and nothing is recorded when the broker instance
     * is null.
     */
    public static void showPlaybackNotification(MediaItem mediaItem, int startPosition) {
        if (mediaItem.schemaId == 216) {
            ServiceBroker pushServiceBroker = ServiceBroker.getInstance();
            if (pushServiceBroker != null) {
                PushVideoNotificationService pushVideoNotificationService = pushServiceBroker.getService(PushVideoNotificationService.class);
                UnifiedVideoDescriptor videoDescriptor = createVideoDescriptor(mediaItem);
                pushVideoNotificationService.recordPlaybackResult(videoDescriptor, startPosition, false);
            }
        }
    }

}
