/*
 * Started service that plays one audio stream per start command through a single ExoPlayer
 * instance and keeps itself in the foreground through a player notification. onCreate builds the
 * player; each intent carrying extras tears down the previous event logger, notification manager
 * and media session and builds new ones around that same player. Artwork loads in the background
 * into a field the notification adapter reads. The notification listener puts the service in the
 * foreground on each post and stops it on cancellation, except while an old notification is being
 * replaced. onDestroy detaches the session and notification before releasing the player.
 */
package au.com.dallazo.media.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.activity.VideoDetailActivity;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.media.player.EventLogger;
import au.com.dallazo.util.SharedPrefManager;
import au.com.dallazo.util.ThumbnailSelector;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;

public class HLSAudioPlayerService extends Service {
    private static final int NOTIFICATION_ID = 1;

    private Handler handler;
    private SimpleExoPlayer player;
    private Uri streamUri;

    /**
     * Decoded from the recommendation context extra and handed to the event logger.
     */
    private Map<String, Object> recommendations;

    private PlayerNotificationManager notificationManager;
    private MediaSessionConnector mediaSessionConnector;
    private MediaSessionCompat mediaSession;

    /**
     * Null until the background load finishes; until then the notification gets whatever value is
     * current.
     */
    private Bitmap artwork;

    private EventLogger eventLogger;

    /**
     * True only while the old notification manager is detached, so a cancellation reported during
     * that call does not stop the service.
     */
    private boolean replacingNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        handler=new Handler();
        // Built once here and reused by every start command; only onDestroy releases it.
        player=new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this)).build();

    }

    @Override
    public void onDestroy() {
        // The session and connector are created together, so checking the session covers both.
        if (mediaSession != null) {
            mediaSession.release();
            mediaSessionConnector.setPlayer(null);
        }

        if (notificationManager != null) {
            notificationManager.setPlayer(null);
        }

        player.release();
        player = null;
        eventLogger = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which leaves playback unchanged.
        if (intent!=null) {
            streamUri = intent.getData();
            final Bundle extras = intent.getExtras();
            // Without extras, streamUri is updated but nothing is prepared or played.
            if (extras != null) {
                final MediaItem videoDetail = (MediaItem) extras.get("VIDEO");
                final String s = extras.getString("EXTRA_RECOMMENDATION_CONTEXT");
                recommendations = VideoDetailActivity.decodeContext(s);

                // Runs asynchronously, so the previous item's artwork stays in place until the new
                // bitmap arrives.
                new ArtworkLoadTask(videoDetail).execute();

                SharedPrefManager sharedPrefManager =ServiceLocator.getInstance(getApplicationContext()).prefManager;
                sharedPrefManager.getAuthToken();
                sharedPrefManager.getTokenWithFallback();
                // Removes the previous logger so each player event is not reported to several
                // loggers.
                if (eventLogger != null) {
                    player.removeListener(eventLogger);
                }
                eventLogger  = new EventLogger(videoDetail,recommendations);
                player.addListener(eventLogger);

                String userAgent = Util.getUserAgent(this,"AudioPlayerOvo");
                DefaultHttpDataSource.Factory dataSourceFactory  = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
                ConcatenatingMediaSource mediaSource= new ConcatenatingMediaSource();
                // HLS URIs get an HLS source; every other inferred type, such as a plain file URL,
                // gets a progressive source.
                int type = Util.inferContentType(streamUri);
                switch (type) {
                    case C.CONTENT_TYPE_HLS:
                        mediaSource.addMediaSource(new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(streamUri)));
                        break;
                    default:
                        mediaSource.addMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(streamUri)));
                        break;
                }
                // The logger also receives media-source events, delivered on the service's
                // handler.
                mediaSource.addEventListener(handler,eventLogger);
                // Both flags reset position and state, so the new stream starts from its beginning
                // instead of carrying over the previous item's state.
                player.prepare(mediaSource,true,true);
                player.setPlayWhenReady(true);

                // The previous session is released before a new one is created, so only one is
                // active at a time.
                if (mediaSession != null) {
                    mediaSessionConnector.setPlayer(null);
                    mediaSession.release();
                }
                if (notificationManager != null) {
                    replacingNotification = true;
                    notificationManager.setPlayer(null);
                    replacingNotification = false;
                }



                notificationManager = new PlayerNotificationManager.Builder(this, NOTIFICATION_ID, "playback_channel")
                        .setChannelNameResourceId(R.string.media2_playback_channel)
                        .setMediaDescriptionAdapter(new MyMediaDescriptionAdapter(videoDetail))
                        .setNotificationListener(new MyNotificationListener())
                        .build();
                // Items with schemaId 215 keep the default transport actions; every other item
                // hides next, previous, fast-forward and rewind.
                if (videoDetail.schemaId!=215) {
                    // Switch off these notification options; each change refreshes the notification
                    notificationManager.setUseNextAction(false);
                    notificationManager.setUsePreviousAction(false);
                    notificationManager.setUseFastForwardAction(false);
                    notificationManager.setUseRewindAction(false);
                }

                // Attaching the player lets the manager post the notification, which calls
                // onNotificationPosted and startForeground.
                notificationManager.setPlayer(player);

                mediaSession=new MediaSessionCompat(this,"audio_demo");
                mediaSession.setActive(true);
                MediaSessionCompat.Token token = mediaSession.getSessionToken();
                // The notification is refreshed only when the token actually differs.
                notificationManager.setMediaSessionToken(token);

                mediaSessionConnector = new MediaSessionConnector(mediaSession);
                mediaSessionConnector.setPlayer(player);

            }
        }
        // Asks the system to recreate the service after it is killed, which is why the intent can
        // be null.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start the service.
        return null;
    }


    /**
     * Supplies the notification's title, plain-text description and artwork for the item given at
     * construction.
     */
    class MyMediaDescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {

        private final MediaItem item;

        public MyMediaDescriptionAdapter(MediaItem videoDetail) {

            item = videoDetail;
        }

        @Override
        public String getCurrentContentTitle(Player player) {
            return item.title;
        }

        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            // With no content intent, tapping the notification opens nothing.
            return null;
        }

        @Override
        public String getCurrentContentText(Player player) {
            // The description is HTML, converted to plain text for the notification.
            return MediaUIUtils.fromHtmlCompat(item.description).toString();
        }

        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            return artwork;
        }
    }

    /**
     * Fetches the default thumbnail off the main thread and stores it in artwork on the main
     * thread.
     */
    class ArtworkLoadTask extends AsyncTask{
        private final MediaItem item;

        ArtworkLoadTask(MediaItem videoDetail) {

            this.item =videoDetail;
        }

        private Bitmap loadArtwork() {
            String thumbnailUrl= ThumbnailSelector.defaultThumbnail(item);
            Bitmap bitmap;
            try {
                Uri thumbnailUri = Uri.parse(thumbnailUrl);
                // submit().get() blocks this background thread until Glide finishes; any failure,
                // including a bad URL, leaves the bitmap null.
                bitmap = Glide.with(getApplicationContext()).asBitmap().load(thumbnailUri).submit().get();
            } catch (Exception e) {
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            return loadArtwork();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute((Bitmap)o);
            artwork = (Bitmap)o;
        }
    }

    class MyNotificationListener implements PlayerNotificationManager.NotificationListener {
        @Override
        public final void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            // Called on every post with the same id, keeping the service in the foreground as the
            // notification updates.
            startForeground(notificationId,notification);

        }

        @Override
        public final void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            // Skipped while onStartCommand swaps notification managers; any other cancellation
            // stops the service.
            if (!replacingNotification) {
                stopSelf();
            }
        }
    }
}
