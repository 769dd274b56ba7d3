/*
 * Reports a media item's playback to the media API. It opens an asset view, then posts a "playing"
 * journal entry with the current and previous playback positions roughly every 45 seconds. Each
 * reply stores its play token, and a false status for a restricted schema shows a restriction
 * error. startTracking runs this loop. sendAssetViewJournal sends one extra entry for a given
 * reason and takes a record, such as the one the loop leaves in playbackRecord, advancing its
 * positions too.
 */
package au.com.dallazo.media.analytics;

import androidx.appcompat.app.AppCompatActivity;

import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.dialog.OVOMessageDialog;
import au.com.dallazo.media.activity.PlayerActivity;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.media.player.PlayerManager;
import au.com.dallazo.net.media.AssetView;
import au.com.dallazo.net.media.AssetViewJournal;
import au.com.dallazo.net.media.MediaApi;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.Optional;
import au.com.dallazo.util.RxUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class BoomAnalyticsManager {

    private static final String TAG = "BoomAnalyticsManager";
    /**
     * Holds the tracking loop; disposing it stops further posts. It stays null when mediaItem was
     * null.
     */
    public Disposable disposable;
    public final MediaItem mediaItem;
    public final ServiceLocator serviceLocator;
    /**
     * Set when the asset view uuid arrives, and null until then.
     */
    public PlaybackEventsRecord playbackRecord;
    private final PlayerManager playerManager;
    private final AppCompatActivity activity;
    private OVOMessageDialog.OnActionClickListener actionListener;

    public BoomAnalyticsManager(MediaItem mediaItem, ServiceLocator serviceLocator, PlayerManager playerManager, PlayerActivity playerActivity, OVOMessageDialog.OnActionClickListener actionListener) {
        this.playerManager = playerManager;
        this.mediaItem = mediaItem;
        this.serviceLocator = serviceLocator;
        this.activity = playerActivity;
        this.actionListener = actionListener;
    }

    public final void startTracking() {
        MediaApi mediaApi = serviceLocator.mediaApi;

        if (mediaItem != null) {
            // The stored-country stream feeds both the record and, through an asset view request,
            // the uuid; zipWith pairs them in emission order.
            Observable<Optional<String>> countryCodeObservable = RxUtils.observeStoredCountry(serviceLocator.prefManager);
            Observable<String> mUuidSource = countryCodeObservable.flatMap((Function<Optional<String>, ObservableSource<Map>>) countryCodeOpt -> fetchAssetViewUuid(mediaApi, countryCodeOpt))
                    .map(BoomAnalyticsManager::extractUuid);

            // The record is built from the stored-country Optional: its getUuid() is what
            // assetViewJournal receives, and uuidAssetView holds the server uuid. Each response is
            // delayed 45 s before repeat resubscribes. Posts therefore fall at about 0 s, then 45
            // s plus request time, and so on. Any error ends the chain: logError runs and repeat
            // does not resubscribe. The position is read, and each response handled, on the main
            // thread, the player's; the requests run on io.
            disposable = countryCodeObservable.map(PlaybackEventsRecord::new)
                    .zipWith(mUuidSource, this::setRecordUuid)
                    .cache() // repeat() reuses the same record instead of requesting a new asset view
                    .compose(RxUtils.observableSchedulers())
                    .map(this::advanceRecord)
                    .flatMap((Function<PlaybackEventsRecord, ObservableSource<Map>>) (record) -> postAssetViewJournal(mediaItem, "playing", mediaApi, record))
                    .delay(45L, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .repeat()
                    .subscribe((map) -> handlePlayResponse((Map) map), (throwable) -> logError((Throwable) throwable));
        }
    }

    private ObservableSource fetchAssetViewUuid(MediaApi mediaApi, Optional<String> countryCodeOpt) throws Exception {
        // Sends 1 as the live flag when the item has a stream start time and 0 otherwise, with the
        // device's http.agent system property as the user agent.
        AssetView assetView = new AssetView(mediaItem.schemaId, mediaItem.durationSeconds, mediaItem.assetId, mediaItem.hasStreamStartTime() ? 1 : 0, mediaItem.longTitle, System.getProperty("http.agent"), mediaItem.videoId);
        // An absent country code is sent as null.
        return mediaApi.assetView(countryCodeOpt.getOrNull(), assetView);
    }

    private static String extractUuid(Map map) throws Exception {
        // The response must carry a String under uuidAssetView. Any other type fails the cast
        // inside map, which ends the chain through logError.
        return (String) map.get("uuidAssetView");
    }

    private void handlePlayResponse(Map map) throws Exception {

        // status must be present as a Boolean, because a missing key fails when it is unboxed.
        boolean status = (boolean) map.get("status");
        String message = (String) map.get("message");
        String playToken = (String) map.get("playToken");
        // The token is stored on the shared mediaItem before any check, so the next journal built
        // from the item carries the latest token.
        mediaItem.playToken = playToken;
        // For schemas in UNRESTRICTED_SCHEMAS, a false status only updates the token and shows no
        // error.
        if(!status && !MediaApi.UNRESTRICTED_SCHEMAS.contains(mediaItem.schemaId)) {
            AppUtils.showStreamRestrictionError(message, activity, actionListener);
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                .addError("glue", "Boom analytics error", throwable)
                .log();
    }

    private PlaybackEventsRecord setRecordUuid(PlaybackEventsRecord playbackEventsRecord, String uuid) throws Exception {
        playbackEventsRecord.uuidAssetView = uuid;
        // Exposing the record here lets callers give sendAssetViewJournal the same record the loop
        // advances.
        this.playbackRecord = playbackEventsRecord;

        return playbackEventsRecord;
    }

    private PlaybackEventsRecord advanceRecord(PlaybackEventsRecord record) throws Exception {
        shiftPositions(record);

        return record;
    }

    private static ObservableSource postAssetViewJournal(MediaItem mediaItem, String state, MediaApi mediaApi, PlaybackEventsRecord record) throws Exception {
        AssetViewJournal body = buildJournal(mediaItem, record, state);

        return mediaApi.assetViewJournal(record.getUuid(), body).compose(RxUtils.observableSchedulers());
    }

    private void shiftPositions(PlaybackEventsRecord playbackRecord) {
        // The position is read in milliseconds and truncated to whole seconds, so 45,900 ms gives
        // 45. The old current value becomes the previous one, so the first shift leaves previous
        // at 0.
        int mCurrentPosition = (int) (playerManager.getPlaybackPosition(playerManager.playbackLocation) / 1000L);
        playbackRecord.previousPositionSeconds = playbackRecord.currentPositionSeconds;
        playbackRecord.currentPositionSeconds = mCurrentPosition;
    }

    public final void sendAssetViewJournal(String reason, MediaItem mediaItem, PlaybackEventsRecord record, MediaApi mediaApi, String state) {
        if (mediaItem == null || record == null) return;

        // When record is the loop's record, this shift also moves its previous position, so the
        // next loop post reports the interval starting from this call.
        shiftPositions(record);
        AssetViewJournal body = buildJournal(mediaItem, record, state);
        // The reply only reaches logJournalResult, and errors are swallowed, so this post never
        // stops tracking or shows an error.
        mediaApi.assetViewJournal(record.getUuid(), body)
                .compose(RxUtils.observableSchedulers())
                .subscribe((map) -> logJournalResult(reason, (Map) map), (throwable) -> ignoreJournalError(reason, (Throwable) throwable));
    }

    private static void logJournalResult(String reason, Map map) throws Exception {
        new StringBuilder("Asset view journal result: ").append(map).append(" for ").append(reason);
    }

    private static AssetViewJournal buildJournal(MediaItem mediaItem, PlaybackEventsRecord record, String state) {

        // The play token read here is whatever handlePlayResponse last stored on mediaItem.
        int isLive = mediaItem.hasStreamStartTime() ? 1 : 0;
        return new AssetViewJournal(record.uuidAssetView, mediaItem.schemaId, mediaItem.videoId, mediaItem.assetId, isLive,
                mediaItem.longTitle, record.currentPositionSeconds, record.previousPositionSeconds, state, mediaItem.mediaType, mediaItem.playToken);
    }

    private static void ignoreJournalError(String reason, Throwable throwable) throws Exception {
        // silently ignore
    }
}
