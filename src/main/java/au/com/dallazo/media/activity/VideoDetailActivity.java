/*
 * Shows the details of one media item and lets the user play it, share it, add a calendar
 * reminder, buy a package or switch to a recommended item. The item comes from the VIDEO intent
 * extra, or is fetched by id from a deep-link URI through MediaSummaryPresenter. That fetch is
 * answered on the Otto bus: message 16 loads the item and message 17 closes the screen. Once an
 * item is known, loadMediaItem binds the views, logs analytics, increments a per-user channel view
 * count in Firestore and may request recommendations. A recommendation context map travels between
 * screens as a JSON string in intent extras, using encodeContext and decodeContext.
 */
package au.com.dallazo.media.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.dialog.OVOMessageDialog;
import au.com.dallazo.general.activity.WebActivity;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.adapter.MediaItemsAdapter;
import au.com.dallazo.media.adapter.VideoAdapter;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.media.billing.BillingPresenter;
import au.com.dallazo.media.billing.ProductPackage;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.media.player.MediaRouteButtonInterceptor;
import au.com.dallazo.media.presenter.MediaSummaryPresenter;
import au.com.dallazo.media.service.HLSAudioPlayerService;
import au.com.dallazo.media.view.GridItemDecoration;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.RxUtils;
import au.com.dallazo.util.SharedPrefManager;
import au.com.dallazo.util.ThumbnailSelector;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * Any action on an OVOMessageDialog opens authentication. As ProductProvider, a chosen package
 * closes the package list and starts a purchase.
 */
public class VideoDetailActivity extends CastActivity implements OVOMessageDialog.OnActionClickListener, PackageListDialogFragment.ProductProvider {

    public static final String TAG = "VideoDetailActivity";
    /**
     * loadMediaItem requests recommendations only for items whose schemaId is in this list; a
     * click on a recommendation requests them regardless.
     */
    private static final List<Integer> RECOMMENDATION_CATEGORIES = Arrays.asList(201, 215, 206);
    @BindView(R.id.video_detail_share)
    View mVideoDetailShare;
    @BindView(R.id.video_detail_location)
    TextView mSubtitle;
    @BindView(R.id.video_detail_date)
    TextView mDate;
    @BindView(R.id.video_detail_channel)
    TextView mChannel;
    @BindView(R.id.video_detail_thumbnail)
    ImageView mThumbnail;
    @BindView(R.id.video_detail_clickthrough)
    TextView mPlay;
    @BindView(R.id.video_detail_tags)
    TextView mTags;
    @BindView(R.id.video_detail_description)
    TextView mDescription;
    @BindView(R.id.video_detail_action)
    ImageView mAction;
    @BindView(R.id.video_detail_close)
    View mVideoDetailClose;
    @BindView(R.id.video_detail_title)
    TextView mTitle;
    @BindView(R.id.recommended)
    View mRecommended;
    @BindView(R.id.recommended_rv)
    RecyclerView mRecommendedMediaItemsRv;
    @BindView(R.id.recommended_progress)
    ProgressBar mRecommendedProgress;
    /**
     * The item shown and acted on. loadMediaItem, the asset-detail result and a recommendation
     * click each replace it.
     */
    private MediaItem currentItem;
    private MediaItemsAdapter recommendedAdapter;
    private FirebaseFirestore firestore;
    private FirebaseAuth auth;
    private PackageListDialogFragment packageListDialog;
    /**
     * The list behind the recommendations adapter, captured when the adapter is first created;
     * click positions index into it.
     */
    private List<MediaItem> recommendedItems;
    private MediaRouteButtonInterceptor routeButtonInterceptor;
    /**
     * Decoded from the launching intent, or adopted from the last recommendations response on a
     * click. It is forwarded to the player, and its recPosition feeds recommendation requests.
     */
    private Map<String, Object> recommendationContext;
    /**
     * Extras from the latest type 10 response, held until a recommended item is clicked.
     */
    private Map<String, Object> pendingRecommendationContext;

    /**
     * Items without a URL only log an ovo_error event. Audio-only items start the audio service in
     * the foreground, and all others open PlayerActivity with the URL as intent data. adTagUrl is
     * used only as the error event's source; the player's ad tag comes from AppUtils.getAdTagUrl.
     */
    public static void playMediaItem(Context context, MediaItem mediaItem, String adTagUrl, Map<String, Object> recommendationContext) {
        if (mediaItem.url == null) {
            new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addError("media_api", "Attempted to play mediaItem that does not have a URL", null)
                    .addString("mediaItem", mediaItem.toString())
                    .addString("source", adTagUrl)
                    .log();
            return;
        }

        // For this schema, each play raises a stored counter and sets the
        // sports_news_notifications preference. Push is enabled once the remote switch is on and
        // the count reaches the remote threshold: with a threshold of 3, the third play and every
        // later play qualify.
        if (mediaItem.schemaId == 216) {
            PushVideoPreferences preferences = ServiceBroker.getInstance().getService(PushVideoPreferences.class);
            int eventCount = preferences.getInt("PVN_NOTIF_EVENT_COUNT", 0) + 1;
            preferences.setInt("PVN_NOTIF_EVENT_COUNT", eventCount);
            SharedPrefManager.getInstance(context).preferences.edit().putBoolean("sports_news_notifications", true).apply();
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            long eventThreshold = config.getLong("notif_event_count_before_prompt");
            if (config.getBoolean("isdk_notifications_enabled") && eventCount >= eventThreshold) {
                AppUtils.updatePushNotificationState(true, "ENABLED FROM VIDEO DETAIL");
            }
        }

        if (mediaItem.audioOnly) {
            Intent backgroundIntent = new Intent(context, HLSAudioPlayerService.class);
            backgroundIntent.setData(Uri.parse(mediaItem.url));
            backgroundIntent.putExtra("VIDEO", mediaItem);
            // Null when there is no context or encoding fails; the receiver turns it back into a
            // map with decodeContext.
            backgroundIntent.putExtra("EXTRA_RECOMMENDATION_CONTEXT", encodeContext(recommendationContext));
            // ExoPlayer's helper uses startForegroundService on API 26 and above and startService
            // below.
            com.google.android.exoplayer2.util.Util.startForegroundService(context, backgroundIntent);
        } else {
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.putExtra("prefer_extension_decoders", false);
            intent.setData(Uri.parse(mediaItem.url))
                    .setAction("com.google.android.exoplayer.demo.action.VIEW");
            intent.putExtra("ad_tag_uri", AppUtils.getAdTagUrl(context, mediaItem));
            // The item's showProgressBar flag is what the player receives as is_live_now.
            intent.putExtra("is_live_now", mediaItem.showProgressBar);
            intent.putExtra("VIDEO", mediaItem);
            intent.putExtra("EXTRA_RECOMMENDATION_CONTEXT", encodeContext(recommendationContext));
            context.startActivity(intent);
        }
    }

    /**
     * Wraps the map in EncodedMap and serialises it with EncodingUtils. Null input and a
     * JSONException both give null, so callers cannot tell them apart.
     */
    static String encodeContext(Map<String, Object> recommendationContext) {
        if (recommendationContext == null) {
            return null;
        }
        EncodedMap ojo;
        ojo = new EncodedMap<>(recommendationContext);
        try {
            return EncodingUtils.toJson(ojo);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The inverse of encodeContext. Any exception while parsing yields null, so a malformed extra
     * simply means no recommendation context.
     */
    public static Map<String, Object> decodeContext(String recommendationContext) {
        if (recommendationContext == null) {
            return null;
        }
        try {
            return EncodingUtils.parseMap(recommendationContext, null);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void onCastStateChanged(int state) {
        super.onCastStateChanged(state);
    }

    /**
     * Fetched on each call from the application-scoped ServiceLocator; onResume and onPause toggle
     * its active flag.
     */
    private BillingPresenter getBillingPresenter() {
        return BillingPresenter.getInstance(ServiceLocator.getInstance(this.getApplicationContext()));
    }

    /**
     * The cast button is set up before the item is known, then the item is resolved. An intent
     * VIDEO extra binds at once. A deep-link URI asks the presenter to fetch the item. No extra
     * and no usable URI finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        ButterKnife.bind(this);
        try {
            this.castContext = CastContext.getSharedInstance(this);
            // currentItem is still null at this point; loadMediaItem later copies the real item
            // into the interceptor.
            this.routeButtonInterceptor = new MediaRouteButtonInterceptor(this, this.currentItem);
            this.mMediaRouteButton.setInterceptor(this.routeButtonInterceptor);
            CastButtonFactory.setUpMediaRouteButton(this.getApplicationContext(), this.mMediaRouteButton);
        } catch (Exception e) {
            this.mMediaRouteButton.setVisibility(View.GONE);
        }
        this.auth = FirebaseAuth.getInstance();
        this.firestore = FirebaseFirestore.getInstance();
        Bundle args = getIntent().getExtras();
        if (args != null) {
            this.currentItem = args.getParcelable("VIDEO");
            this.recommendationContext = decodeContext(args.getString("EXTRA_RECOMMENDATION_CONTEXT"));
        }
        if (currentItem == null) {
            Uri data = getIntent().getData();
            if (data == null) {
                loadMediaItem(null);
                return;
            }
            // -1 means the URI gave no usable id, which is handled like a missing item.
            int remoteId = AppUtils.getMediaIdFromUri(data);
            if (remoteId == -1) {
                loadMediaItem(null);
                return;
            }
            MediaSummaryPresenter.getInstance(ServiceLocator.getInstance(this)).loadMediaItem(remoteId);
        } else {
            loadMediaItem(currentItem);
        }
    }

    /**
     * A null item finishes the screen. Otherwise the steps run in order: update the cast
     * interceptor, start recommendations for listed schemas, request full asset detail, count the
     * channel view, log select_content, and bind the views.
     */
    private void loadMediaItem(MediaItem mediaItem) {
        currentItem = mediaItem;
        if (currentItem == null) {
            finish();
            return;
        }
        if (routeButtonInterceptor != null) {
            routeButtonInterceptor.mediaItem = currentItem;
        }
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (RECOMMENDATION_CATEGORIES.contains(currentItem.schemaId)) {
            int position = -1;
            // -1 stands for no position. The stored value must be an Integer, because the (int)
            // cast on an Object unboxes through Integer.
            if (recommendationContext != null && recommendationContext.containsKey("recPosition")) {
                position = (int) recommendationContext.get("recPosition");
            }
            loadRecommendations(currentItem, position);
        }
        // The detailed item loads on RxUtils' schedulers and replaces currentItem, so later clicks
        // act on it; errors are passed to onLoadFailed.
        MediaSummaryPresenter.getInstance(ServiceLocator.getInstance(this))
                .loadAssetDetail(this.currentItem)
                .compose(RxUtils.observableSchedulers())
                .subscribe(mediaItem1 -> {
                    onMediaItemLoaded(mediaItem1);
                }, VideoDetailActivity::onLoadFailed);

        updateChannelViews(currentItem);
        logSelectContent(currentItem);
        bindMediaItem(currentItem);
    }

    /**
     * Declared to throw Exception so it fits the Rx consumer lambda.
     */
    private void onMediaItemLoaded(MediaItem loadedItem) throws Exception {
        this.currentItem = loadedItem;
    }

    /**
     * Only signed-in users are counted. The merge-set of an empty map first makes sure users/{uid}
     * exists, since a Firestore update on a missing document fails.
     */
    private void updateChannelViews(MediaItem mediaItem) {
        String uid = this.auth.getUid();
        if (uid != null) {
            // channelId is captured before the asynchronous write, so the listener counts the item
            // as it was at call time.
            int channelId = mediaItem.channelId;
            this.firestore.collection("users").document(uid).set(new HashMap(), SetOptions.merge())
                    .addOnSuccessListener(v -> {
                        updateChannelViewCount(uid, channelId, v);
                    }).addOnFailureListener(e -> {
                VideoDetailActivity.onUpdateFailed(e);
            });
        }
    }

    // Writes the per-channel view field of the user's document as a field update
    private void updateChannelViewCount(String uid, int channelId, Void v) {
        DocumentReference doc = this.firestore.collection("users").document(uid);
        // A dotted path addresses a nested map field: channelId 12 gives channelViews.12.
        // FieldValue.increment adds 1 on the server, so concurrent views add up instead of
        // overwriting each other.
        String key = "channelViews." + channelId;
        doc.update(key, FieldValue.increment(1));
    }

    /**
     * Shows the progress bar, then asks the presenter. The answer arrives later as message 10 with
     * items, or message 11, which only hides the bar.
     */
    private void loadRecommendations(MediaItem currentItem, int position) {
        mRecommendedProgress.setVisibility(View.VISIBLE);
        MediaSummaryPresenter.getInstance(ServiceLocator.getInstance(this)).loadItemRecommendations(currentItem, position);
    }

    /**
     * Removes the cast listener again before teardown; onPause also removes it.
     */
    @Override
    public void onDestroy() {
        if (this.castContext != null) {
            this.castContext.removeCastStateListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        getBillingPresenter().setActive(false);
        if (this.castContext != null) {
            this.castContext.removeCastStateListener(this);
        }
        super.onPause();
    }

    /**
     * Registers the cast listener on every resume, paired with its removal in onPause. Billing is
     * marked active only after super.onResume.
     */
    @Override
    public void onResume() {
        try {
            this.castContext = CastContext.getSharedInstance(this);
            this.castContext.addCastStateListener(this);
        } catch (Exception e) {
            this.mMediaRouteButton.setVisibility(View.GONE);
        }
        super.onResume();
        getBillingPresenter().setActive(true);
    }

    private static void logSelectContent(MediaItem mediaItem) {
        new AnalyticsEventBuilder("select_content", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                .addString("content_type", "video")
                .addString("item_id", mediaItem.videoId)
                .addString("method", "view")
                .addInt("item_category", mediaItem.channelId)
                .log();
    }

    /**
     * Serves both the first item and a clicked recommendation. When the channel name is empty, the
     * channel view keeps whatever it showed before.
     */
    private void bindMediaItem(MediaItem mediaItem) {
        mTitle.setText(mediaItem.title);

        String channelName = mediaItem.channel;
        if (!TextUtils.isEmpty(channelName)) {
            mChannel.setText(channelName);
        }

        mSubtitle.setText(mediaItem.location);
        mDescription.setText(MediaUIUtils.fromHtmlCompat(mediaItem.description));
        mDescription.setMovementMethod(LinkMovementMethod.getInstance());
        // The tag list is wrapped read-only before formatting.
        mTags.setText(formatTags(Collections.unmodifiableList(mediaItem.tags)));
        mDate.setText(MediaItem.formatEventTime(mediaItem));

        // Live items show the reminder button and turn the play button into a schedule link, or
        // hide it when there is no link or URL. Non-live items with a non-zero access state get a
        // locked play button; for state 0 the button is left as it is.
        if (mediaItem.isLive()) {
            mAction.setVisibility(View.VISIBLE);
            mAction.setClickable(true);
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.ic_reminder_large))
                    .into(mAction);
            if (mediaItem.getScheduleLinkOrUrl() == null) {
                mPlay.setVisibility(View.GONE);
            } else {
                AppUtils.setPlayButtonLocked(mPlay, false);
                mPlay.setText(R.string.media_video_detail_schedule);
            }
        } else if (mediaItem.accessLevel.getAccessState() != 0) {
            AppUtils.setPlayButtonLocked(mPlay, true);
        }

        VideoAdapter.bindThumbnail(mediaItem, mThumbnail, mThumbnail, ThumbnailSelector.presentationMode(mediaItem));
    }

    /**
     * Prefixes each tag with # and joins them with a comma and a space, so [news, rugby] gives
     * "#news, #rugby". Both null and an empty list give "".
     */
    private static String formatTags(List<String> tags) {
        if (tags == null) {
            return "";
        }
        List<String> formatted = new ArrayList<>();
        for (String tag : tags) {
            formatted.add("#" + tag);
        }
        return TextUtils.join(", ", formatted);
    }

    @OnClick(R.id.video_detail_close)
    public void onCloseClicked() {
        finish();
    }

    /**
     * Shares the reminder-style title as the subject and the description plus item URL as plain
     * text, through a chooser. A share event is logged first.
     */
    @OnClick(R.id.video_detail_share)
    public void onShare() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.putExtra(Intent.EXTRA_SUBJECT, getShareSubject(currentItem));
        intent.putExtra (Intent.EXTRA_TEXT, getDescriptionText(currentItem));
        new AnalyticsEventBuilder("share", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                .addString("item_id", currentItem.videoId)
                .addInt("item_category", currentItem.channelId)
                .addString("source", "video_detail")
                .addString("content_type", "video")
                .log();

        startActivity(Intent.createChooser(intent, "Share " + currentItem.title));
    }

    /**
     * A live item with a schedule link opens that link in WebActivity. Otherwise a geo restriction
     * is checked first, then the access state: 0 plays, 1 shows the geo-restricted message, 3
     * opens the package list, 2 asks for registration, and any other value shows a generic player
     * error.
     */
    @OnClick(R.id.video_detail_clickthrough)
    public void onPlay() {
        if (this.currentItem.isLive() && this.currentItem.getScheduleLinkOrUrl() != null) {
            new AnalyticsEventBuilder("select_content", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addString("item_id", currentItem.videoId)
                    .addString("content_type", "schedule")
                    .addInt("item_category", currentItem.channelId)
                    .addString("source", "video_detail")
                    .log();

            WebActivity.start(this, currentItem.getScheduleLinkOrUrl());
            return;
        }
        MediaItem mediaItem = this.currentItem;
        int accessState = mediaItem.accessLevel.getAccessState();
        if (mediaItem.geoRestricted) {
            showErrorMessage(R.string.media_geo_restricted);
        } else if (accessState == 0) {
            // "video_detail" fills the adTagUrl parameter, which playMediaItem only uses as the
            // error source.
            playMediaItem(this, mediaItem, "video_detail", recommendationContext);
        } else if (accessState == 1) {
            showErrorMessage(R.string.media_geo_restricted);
        } else if (accessState == 3) {
            // Kept so onPackageSelected can dismiss it.
            this.packageListDialog = BillingPresenter.showPackageListForItem(getSupportFragmentManager(), this.currentItem);
        } else if (accessState == 2) {
            showRegistrationDialog(this);
        } else {
            showErrorMessage(R.string.player_error_message);
        }
    }

    private void showErrorMessage(int messageResource) {
        AppUtils.showErrorDialog(messageResource, this, getSupportFragmentManager());
    }

    /**
     * For items with a stream start time, opens the system calendar insert screen with begin and
     * end times, title, description and, when present, location. Without a start time or a start
     * value, nothing happens.
     */
    @OnClick(R.id.video_detail_action)
    public void onAction() {
        final MediaItem mediaItem = this.currentItem;

        if (mediaItem.hasStreamStartTime()) {
            Pair timeRange = MediaItem.getTimeRange(mediaItem);
            if (timeRange.first == null) {
                return;
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(((DateTime) timeRange.first).toDate());
            Calendar calEnd = Calendar.getInstance();

            if (timeRange.second != null) {
                calEnd.setTime(((DateTime) timeRange.second).toDate());
            } else {
                // calEnd becomes the same Calendar as cal, giving a zero-length event at the start
                // time.
                calEnd = cal;
            }

            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(
                            CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                            cal.getTimeInMillis()
                    )
                    .putExtra(
                            CalendarContract.EXTRA_EVENT_END_TIME,
                            calEnd.getTimeInMillis()
                    )
                    .putExtra(CalendarContract.Events.TITLE, getShareSubject(mediaItem))
                    .putExtra(CalendarContract.Events.DESCRIPTION, getDescriptionText(mediaItem));

            if (mediaItem.location != null) {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, mediaItem.location);
            }

            new AnalyticsEventBuilder("reminder", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addString("content_type", "video")
                    .addString("source", "video_detail")
                    .addInt("item_category", mediaItem.channelId)
                    .addString("item_id", mediaItem.videoId)
                    .log();

            startActivity(intent);
        }
    }

    /**
     * Appends the built URL after a space when it is non-empty: description "Final" with URL u
     * gives "Final u".
     */
    private static String getDescriptionText(MediaItem mediaItem) {
        if (TextUtils.isEmpty(mediaItem.buildUrl())) {
            return mediaItem.description;
        }
        return mediaItem.description + " " + mediaItem.buildUrl();
    }

    /**
     * This formatted title is used both as the share subject and as the calendar event title.
     */
    private String getShareSubject(MediaItem mediaItem) {
        return getString(R.string.media_video_detail_reminder_title, mediaItem.title);
    }

    /**
     * The dialog tag is ignored, so every dialog action leads to authentication.
     */
    @Override
    public void onAction(String dialogTag) {
        openAuthentication();
    }

    @Override
    public final BasePresenter getPresenter() {
        return MediaSummaryPresenter.getInstance(ServiceLocator.getInstance(this));
    }

    /**
     * Dismisses and clears the stored package dialog before purchasing, so a second selection
     * finds no dialog to dismiss.
     */
    @Override
    public final void onPackageSelected(ProductPackage product) {
        if (this.packageListDialog != null) {
            this.packageListDialog.dismiss();
            this.packageListDialog = null;
        }
        getBillingPresenter().purchase(this, product);
    }

    /**
     * Receives failures of the user-document write; the body is empty, so that view is not
     * counted.
     */
    private static void onUpdateFailed(Exception ignore) {
    }

    private static void onLoadFailed(Throwable ignore) throws Exception {
    }

    /**
     * Switches the screen to a clicked recommendation in place. It hides the row, repoints the
     * cast interceptor, rebinds the views, adopts the pending context with recPosition set,
     * requests new recommendations and logs the click. currentItem is replaced last, so the
     * event's source fields still describe the item being left.
     */
    class ReplaceVideoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            mRecommended.setVisibility(View.GONE);
            // The RecyclerView position is used directly as the index into recommendedItems.
            int position = mRecommendedMediaItemsRv.getChildAdapterPosition(view);

            MediaItem selectedItem = recommendedItems.get(position);

            if (routeButtonInterceptor != null) {
                routeButtonInterceptor.mediaItem = selectedItem;
            }
            bindMediaItem(selectedItem);

            // The pending map itself becomes the active context and is modified in place, so the
            // logged params below also carry recPosition.
            recommendationContext = pendingRecommendationContext;
            if (recommendationContext != null) {
                recommendationContext.put("recPosition", position);
            }
            loadRecommendations(selectedItem, position);

            new AnalyticsEventBuilder("recsys_item_clicked", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addString("source_content_id", currentItem.videoId)
                    .addString("dest_content_id", selectedItem.videoId)
                    .addParams(pendingRecommendationContext)
                    .addString("content_type", "video")
                    .addString("method", "view")
                    .addInt("item_category", currentItem.channelId)
                    .log();

            currentItem = selectedItem;
        }
    }

    /**
     * Otto delivers billing events here. handleMessage is tried first; after that, type 2 shows
     * the purchase result, type 4 shows the activation error, and other types are ignored.
     */
    @Subscribe
    public void onBillingMessage(BillingPresenter.BillingMessage message) {
        if (handleMessage(message)) {
            return;
        }

        switch (message.type) {
            case 2: {
                AppUtils.showPurchaseResultDialog(message.purchaseResult, this, null);
                break;
            }
            case 4: {
                AppUtils.showSubscriptionActivationError(message.message, this, null);
                break;
            }
        }
    }

    /**
     * handleMessage is tried first. Type 10 carries recommendations, 11 only hides the progress
     * bar, 16 delivers the item fetched for a deep link, and 17 closes the screen.
     */
    @Subscribe
    public void onMediaSummaryMessage(MediaSummaryPresenter.MediaSummaryMessage message) {
        if (handleMessage(message)) {
            return;
        }

        switch (message.type) {
            case 10: {
                List<MediaItem> recommendedItems = message.items;
                mRecommendedProgress.setVisibility(View.GONE);
                if (recommendedItems != null && !recommendedItems.isEmpty()) {
                    mRecommended.setVisibility(View.VISIBLE);
                    // The adapter and its grid decoration are created only once; later responses
                    // reuse the adapter, so the decoration is never added twice.
                    if (recommendedAdapter == null) {
                        this.recommendedItems = recommendedItems;
                        recommendedAdapter = new MediaItemsAdapter(recommendedItems, R.layout.channel_summary_catchup_entry, true, new ReplaceVideoClickListener());
                        mRecommendedMediaItemsRv.setAdapter(recommendedAdapter);
                        float padding = getResources().getDimension(R.dimen.channel_summary_catchup_padding);
                        mRecommendedMediaItemsRv.addItemDecoration(new GridItemDecoration(Math.round(padding)));
                    } else {
                        recommendedAdapter.updateItems(recommendedItems);
                        recommendedAdapter.notifyDataSetChanged();
                    }
                } else {
                    mRecommended.setVisibility(View.GONE);
                }
                // Stored whether or not any items arrived; it becomes the active context only when
                // a recommended item is clicked.
                pendingRecommendationContext = message.extras;
                break;
            }
            case 11: {
                mRecommendedProgress.setVisibility(View.GONE);
                break;
            }
            case 16: {
                MediaItem message1 = message.item;
                loadMediaItem(message1);
                break;
            }
            case 17: {
                finish();
                break;
            }
        }
    }

}
