/*
 * Builds the media home screen as an ordered list of carousels, and also serves requests for asset
 * details, item recommendations and single items. loadSummary starts buildCarousels, which zips
 * eight Rx sources (recommendations, live, upcoming, podcasts, categories, preference-sorted
 * channel carousels, featured and channel list) into one list through assembleCarousels. The
 * result is posted on the Otto bus as a MediaSummaryMessage. Video and channel lists pass through
 * BillingPresenter, keyed by the Optional from RxUtils.observeStoredCountry, and are then filtered
 * on access state. The presenter is a singleton whose loading and lastLoadTime fields gate
 * reloads, and results are kept both in fields and in the shared CarouselCache.
 */
package au.com.dallazo.media.presenter;

import android.os.SystemClock;
import android.util.Pair;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.firebase.FirebaseWrapperImpl;
import au.com.dallazo.firebase.FirestoreUtils;
import au.com.dallazo.firebase.FirestoreWrapper;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.media.billing.BillingPresenter;
import au.com.dallazo.media.contentprefs.ContentPreference;
import au.com.dallazo.media.model.carousel.Carousel;
import au.com.dallazo.media.model.carousel.CategoryCarousel;
import au.com.dallazo.media.model.carousel.ChannelListCarousel;
import au.com.dallazo.media.model.carousel.PodcastChannelsCarousel;
import au.com.dallazo.media.model.carousel.VideoCarousel;
import au.com.dallazo.media.model.media.CarouselCache;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.AssetRequest;
import au.com.dallazo.net.media.Category;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.net.media.MediaApiHelper;
import au.com.dallazo.net.media.UserContentAccessLevel;
import au.com.dallazo.net.media.VideoAssetDetailResponse;
import au.com.dallazo.net.media.VideoResponse;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.Optional;
import au.com.dallazo.util.RxUtils;
import au.com.dallazo.util.SharedPrefManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.otto.Subscribe;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

import retrofit2.HttpException;

/**
 * The constructor registers this object on the bus so that onBillingMessage receives billing
 * events, and onDetach undoes that registration.
 */
public class MediaSummaryPresenter extends BasePresenter<MediaSummaryPresenter.MediaSummaryMessage> {

    public static final String TAG = "MediaSummaryPresenter";
    private final ServiceLocator serviceLocator;
    /**
     * Set to true at the start of a load in loadSummary and cleared by onCarouselsLoaded or
     * onLoadError. While it is set, loadSummary starts no second load.
     */
    public boolean loading;
    /**
     * Holds the elapsedRealtime in milliseconds at which the last load began. Any value of 0 or
     * below, including the initial -1, makes the cached carousels count as expired.
     */
    public long lastLoadTime = -1;
    /**
     * Holds the billing-filtered channels from the latest loadChannels emission. It is stored
     * before inaccessible channels are removed, so it can hold more channels than that method
     * emits.
     */
    public List<Channel> channels;

    final MediaApiHelper mediaApi;
    /**
     * Taken from MediaApiHelper and shared with it. Loads put the hero, channel list, podcast and
     * per-channel carousels here as they finish.
     */
    private final CarouselCache carouselCache;
    private static MediaSummaryPresenter instance;
    /**
     * Holds the last list built by assembleCarousels. loadSummary reposts it while it is non-empty
     * and less than 30 minutes old.
     */
    private List<? extends Carousel> carousels = Collections.emptyList();

    private MediaSummaryPresenter(ServiceLocator serviceLocator) {
        super(serviceLocator.bus);
        this.serviceLocator = serviceLocator;
        // This runs once, because the constructor is only called from getInstance when no instance
        // exists yet.
        bus.register(this);
        mediaApi = serviceLocator.mediaApiHelper;
        carouselCache = mediaApi.getCarouselCache();
    }

    /**
     * Lazily creates the singleton. The ServiceLocator from the first call is kept, and the
     * argument to any later call is ignored.
     */
    public static MediaSummaryPresenter getInstance(ServiceLocator serviceLocator) {
        if (instance == null) {
            instance = new MediaSummaryPresenter(serviceLocator);
        }
        return instance;
    }

    @Override
    public final void onDetach() {
        bus.unregister(this);
        BillingPresenter.getInstance(serviceLocator).onDetach();
    }

    /**
     * Emits one VideoCarousel for each accessible channel that ends up with items, caching each
     * carousel as it arrives. Because flatMap merges results, carousels come out in completion
     * order rather than list order. A channel whose item fetch fails is dropped inside
     * loadChannelItems, so the stream still completes.
     */
    private Observable<VideoCarousel> loadChannelCarousels() {
        SharedPrefManager prefManager = serviceLocator.prefManager;
        mediaApi.getMediaApi();
        // Each emission of the stored value fetches the channel list again through the billing
        // filter.
        return RxUtils.observeStoredCountry(prefManager)
                        .flatMap(country -> fetchChannels(country))
                        .map(channels -> toChannelCarousels(channels))
                        .flatMap(Observable::fromIterable)
                        .flatMap(carousel -> loadChannelItems(carousel))
                        .filter(MediaSummaryPresenter::hasItems)
                        .doOnNext(carouselCache::putChannelCarousel);
    }

    /**
     * Rejects carousels whose items are null or empty, for example a channel whose fetch returned
     * no videos.
     */
    private static boolean hasItems(VideoCarousel carousel) throws Exception {
        boolean hasItems = carousel.items != null && !carousel.items.isEmpty();
        return hasItems;
    }

    /**
     * The stored Optional may be empty, in which case getOrNull hands null to the billing filter.
     */
    private ObservableSource<List<Channel>> fetchChannels(Optional country) throws Exception {
        return applyBillingFilter((String) country.getOrNull(), mediaApi.getChannelsRequest());
    }

    /**
     * Builds empty type-9 carousels, the type onCarouselsLoaded labels Compound Channel, for every
     * channel whose access state is not 1. Their items are filled in later by loadChannelItems.
     */
    private static List<VideoCarousel> toChannelCarousels(List<Channel> channels) throws Exception {
        List<VideoCarousel> carousels = new ArrayList<>();
        for (Channel channel : channels) {
            if (channel.getEntitlementsAccessLevel().getAccessState() != 1) {
                VideoCarousel carousel = new VideoCarousel(9, channel, null);
                carousels.add(carousel);
            }
        }
        return carousels;
    }

    /**
     * Runs only the channel carousel pipeline and collects every surviving carousel into one list.
     * The caching side effects of that pipeline still happen.
     */
    public static Observable<List<VideoCarousel>> loadCarousels(ServiceLocator serviceLocator) {
        MediaSummaryPresenter instance = getInstance(serviceLocator);
        return instance.loadChannelCarousels().toList().toObservable();
    }

    /**
     * Delegates to BillingPresenter, passing the stored value and the channel source, and returns
     * whatever channel lists it yields.
     */
    private Observable<List<Channel>> applyBillingFilter(String country, Observable<List<Channel>> channelsSource) {
        return BillingPresenter.getInstance(serviceLocator).applyChannelAccess(country, channelsSource);
    }

    /**
     * Requests 5 featured videos sorted by -dateFeature, caches them, keeps those isAvailableNow
     * accepts, resolves billing, then drops items still at access state 1. The result is a type-1
     * carousel that may be empty, in which case addIfNotEmpty later skips it.
     */
    private Observable<VideoCarousel> loadFeaturedCarousel() {
        Observable<List<MediaItem>> featuredObservable =
                mediaApi.getMediaApi().getFeaturedVideos(
                        Arrays.asList(201, 205),
                        5,
                        "-dateFeature",
                        Collections.emptyMap())
                        .map(MediaItem::fromResponses)
                        .doOnNext(mediaApi::cacheMediaItems)
                        .flatMap(Observable::fromIterable)
                        .filter(MediaSummaryPresenter::isAvailableNow)
                        .toList()
                        .toObservable();

        // Billing resolution runs first, so toAccessibleList filters the items it emits rather
        // than the raw API items.
        Observable<List<MediaItem>> resolvedSource = resolveBillingItems(featuredObservable);

        return toAccessibleList(resolvedSource)
                .map(MediaSummaryPresenter::toFeaturedCarousel)
                .toObservable();
    }

    private static VideoCarousel toFeaturedCarousel(List featured) throws Exception {
        return new VideoCarousel(1, null, featured);
    }

    /**
     * Flattens every emitted list and gathers the accessible items back into one list. Because of
     * toList, the Single only succeeds once the source completes.
     */
    private static Single<List<MediaItem>> toAccessibleList(Observable<List<MediaItem>> resolvedSource) {
        return resolvedSource
                .flatMap(Observable::fromIterable)
                .filter(MediaSummaryPresenter::isAccessibleItem)
                .toList();
    }

    /**
     * Access state 1 is excluded here, and in the same way by toChannelCarousels,
     * isAccessibleChannel and isUnrestricted.
     */
    private static boolean isAccessibleItem(MediaItem item) throws Exception {
        return item.accessLevel.getAccessState() != 1;
    }

    /**
     * Loads accessible channels, waits for the shared preference map and wraps the sorted list. An
     * error in either source fails this carousel.
     */
    private Observable<ChannelListCarousel> loadChannelListCarousel(Single<Map<Integer, ContentPreference>> prefsSource)
    {
        return loadChannels()
                .flatMap((channels) -> sortChannelsByPreferences(prefsSource, channels))
                .map(MediaSummaryPresenter::toChannelListCarousel);
    }

    /**
     * Each channel list waits for prefsSource. buildCarousels caches that Single, so the single
     * Firestore read is shared rather than repeated.
     */
    private static ObservableSource<List<Channel>> sortChannelsByPreferences(Single<Map<Integer, ContentPreference>> prefsSource, List<Channel> list) throws Exception {
        return prefsSource.toObservable()
                .map((map) -> sortChannels(list, map));
    }

    private static ChannelListCarousel toChannelListCarousel(List channels) throws Exception {
        return new ChannelListCarousel(channels);
    }

    /**
     * Fetches every channel sorted by title, passes the list through the billing filter and
     * records it in the channels field. It then emits only channels whose access state is not 1.
     * The request Observable is built up front but only subscribed once the stored value arrives.
     */
    public final Observable<List<Channel>> loadChannels() {
        Observable<List<Channel>> channels = mediaApi.getMediaApi().getChannels("title", Collections.emptyMap());
        SharedPrefManager prefManager = serviceLocator.prefManager;
        mediaApi.getMediaApi();
        return RxUtils.observeStoredCountry(prefManager)
                .flatMap(token -> fetchChannelsForUser(channels, token))
                .doOnNext(this::setChannels)
                .flatMap(Observable::fromIterable)
                .filter(MediaSummaryPresenter::isAccessibleChannel)
                .toList()
                .toObservable();
    }

    private ObservableSource<List<Channel>> fetchChannelsForUser(Observable<List<Channel>> channels, Optional token) throws Exception {
        return applyBillingFilter((String) token.getOrNull(), channels);
    }

    private void setChannels(List<Channel> channels) throws Exception {
        this.channels = channels;
    }

    private static boolean isAccessibleChannel(Channel channel) throws Exception {
        return channel.getEntitlementsAccessLevel().getAccessState() != 1;
    }

    /**
     * Returns an empty type-0 carousel, which assembleCarousels drops, when the user is logged
     * out, has no positive id, or fails the Firebase checks. Otherwise it asks the
     * getPersonalisedRecommendations function for 20 items.
     */
    private Observable<VideoCarousel> loadRecommendations() {
        SharedPrefManager prefManager = serviceLocator.prefManager;

        int userId = prefManager.getUserId();
        if (!AppUtils.isLoggedIn(prefManager) || userId <= 0) {
            return Observable.just(new VideoCarousel(0, "RECOMMENDED FOR YOU", Collections.emptyList(), null));
        }

        // Personalised recommendations need Play services and a signed-in Firebase user
        if ((serviceLocator.firebaseWrapper instanceof FirebaseWrapperImpl
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(serviceLocator.context) != 0)
                || (serviceLocator.firebaseWrapper instanceof FirebaseWrapperImpl
                && FirebaseAuth.getInstance().getCurrentUser() == null)) {
            return Observable.just(new VideoCarousel(0, "RECOMMENDED FOR YOU", Collections.emptyList(), null));
        }

        // Any other wrapper type also reaches this point, because the checks above only apply to
        // FirebaseWrapperImpl. The algorithm name comes from remote config.
        String alg = AppUtils.getRemoteConfigString("recsys_personalised_alg");

        // params serves as the function arguments and, through Single.zip, as the second half of
        // the pair handed to processRecommendations.
        Map<String, Object> params = new HashMap<>();
        params.put("boomUserId", userId);
        params.put("numRecs", 20);
        params.put("algorithm", alg);

        // applyRecPosition writes -1 as recPosition into the returned recsys_context.
        // loadItemRecommendations passes the caller's position instead.
        return processRecommendations(Single.zip(
                ServiceLocator.requireInstance().firebaseWrapper.callFunction("getPersonalisedRecommendations", params)
                        .map(data -> MediaSummaryPresenter.applyRecPosition(-1, data)),
                Single.just(params), Pair::new))
                .map(MediaSummaryPresenter::toRecommendationCarousel)
                .toObservable();
    }

    /**
     * pair.first is the resolved item list and pair.second is the recsys_context map, both as
     * built by processRecommendations.
     */
    private static VideoCarousel toRecommendationCarousel(Pair pair) throws Exception {
        return new VideoCarousel(8, "RECOMMENDED FOR YOU", (List<MediaItem>) pair.first, (Map<String, Object>) pair.second);
    }

    /**
     * Fetches podcast channels sorted by title and caches the carousel under "podcasts" on each
     * emission. assembleCarousels leaves it out when it has no channels.
     */
    private Observable<PodcastChannelsCarousel> loadPodcastCarousel() {
        return mediaApi.getMediaApi().getPodcastChannels("title", Collections.emptyMap())
                .map(MediaSummaryPresenter::toPodcastCarousel)
                .doOnNext(this::cachePodcasts);
    }

    private static PodcastChannelsCarousel toPodcastCarousel(List<Channel> channels) throws Exception {
        return new PodcastChannelsCarousel(channels);
    }

    private void cachePodcasts(PodcastChannelsCarousel podcastChannelsCarousel) throws Exception {
        carouselCache.put("podcasts", podcastChannelsCarousel);
    }

    /**
     * Keeps every non-live item and every live event that has ended. A live event that has not
     * ended is kept only if it is available at the current time.
     */
    private static boolean isAvailableNow(MediaItem item) throws Exception {
        return !item.isLiveEvent() || item.hasEnded() || item.isAvailableAt(DateTime.now());
    }

    /**
     * Live videos that end after now are sorted by start time, resolved for billing and reduced to
     * accessible items to form the UPCOMING carousel.
     */
    private Observable<VideoCarousel> loadUpcomingCarousel() {
        Observable<List<MediaItem>> items = resolveBillingItems(
                toSortedMediaItems(mediaApi.getMediaApi().getLiveVideos(
                        100,
                        "data.start_date",
                        Collections.emptyMap())));

        return toAccessibleList(items)
                .map(MediaSummaryPresenter::toUpcomingCarousel)
                .toObservable();
    }

    private static VideoCarousel toUpcomingCarousel(List upcoming) throws Exception {
        return new VideoCarousel("UPCOMING", upcoming);
    }

    /**
     * Converts the responses, keeps items whose streamEndTimestamp is non-null and after mark, and
     * sorts them with compareByStartTime. Any error, including a failed request, becomes an empty
     * list, so this source never fails the zip.
     */
    public static Observable<List<MediaItem>> toSortedMediaItems(Observable<List<VideoResponse>> list) {
        // mark is taken when this method is called, not at subscription, so a later subscriber
        // still compares items against this earlier instant.
        DateTime mark = DateTime.now();
        return list.map(MediaItem::fromResponses)
                .flatMap(Observable::fromIterable)
                .filter(mi -> isExpiredAt(mark, mi))
                .toSortedList(MediaSummaryPresenter::compareByStartTime)
                .toObservable()
                .doOnError(MediaSummaryPresenter::logUpcomingFailure)
                .onErrorReturnItem(Collections.emptyList());
    }

    private static void logUpcomingFailure(Throwable error) throws Exception {
        new StringBuilder("API failure when fetching upcoming live videos: ").append(error.getMessage());
    }

    /**
     * Uses the singleton's MediaApiHelper and passes the presenter itself to
     * getLiveNowVideosForChannel.
     */
    public static Observable<List<MediaItem>> loadLiveNowForChannel(ServiceLocator serviceLocator, int channelId) {
        MediaSummaryPresenter presenter = MediaSummaryPresenter.getInstance(serviceLocator);
        return presenter.mediaApi.getLiveNowVideosForChannel(channelId, presenter);
    }

    /**
     * Orders items by stream start, with missing starts placed last. For example, a 10:00 start
     * against a 09:00 start returns a positive value, so 09:00 sorts first. A null left start
     * returns 1 before the right side is checked, so two nulls also give 1.
     */
    public static int compareByStartTime(MediaItem lhs, MediaItem rhs) {
        DateTime lst = lhs.streamStartTimestamp;
        if (lst == null) {
            return 1;
        }
        DateTime rst = rhs.streamStartTimestamp;
        if (rst == null) {
            return -1;
        }
        return lst.compareTo(rst);
    }

    /**
     * Errors are not replaced with an empty list here. After the one retry in resolveBillingItems,
     * a failed live request fails the whole buildCarousels zip.
     */
    private Observable<VideoCarousel> loadLiveCarousel() {
        Observable<List<VideoResponse>> liveVideos = mediaApi.getMediaApi().getLiveVideos(
                100, "data.start_date", Collections.emptyMap());
        // Captured once so that every item is tested against the same instant.
        DateTime mark = DateTime.now();
        Observable<List<MediaItem>> liveObservable = liveVideos
                .map(MediaItem::fromResponses)
                .doOnNext(mediaApi::cacheMediaItems)
                .flatMap(Observable::fromIterable)
                .filter(mi -> isAvailableAt(mark, mi))
                .filter(MediaSummaryPresenter::isUnrestricted)
                .toList()
                .toObservable();

        Observable<List<MediaItem>> resolvedLive = resolveBillingItems(liveObservable);

        return resolvedLive
                .map(MediaSummaryPresenter::toLiveCarousel);
    }

    private static VideoCarousel toLiveCarousel(List videos) throws Exception {
        return new VideoCarousel("LIVE", videos);
    }

    /**
     * Builds the category selector from MediaApiHelper.loadContentPreferences, using the shared
     * preference map.
     */
    private Observable<CategoryCarousel> loadCategoryCarousel(Single<Map<Integer, ContentPreference>> prefsSource) {
        return mediaApi.loadContentPreferences(prefsSource)
                .toObservable()
                .flatMap(MediaSummaryPresenter::toCategoryCarousel);
    }

    private static ObservableSource<CategoryCarousel> toCategoryCarousel(List categories) throws Exception {
        return Observable.just(new CategoryCarousel("WHAT'S YOUR GAME?", categories));
    }

    /**
     * Reads the current user's content preferences from Firestore and indexes them into a map that
     * isPreferred looks up by category id.
     */
    private static Single<Map<Integer, ContentPreference>> loadContentPreferences() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        return FirestoreWrapper.getContentPreferences(FirestoreUtils.getCurrentUserId(), db)
                .map(ContentPreferencesPresenter::indexById);
    }

    private static boolean isAvailableAt(DateTime mark, MediaItem mi) throws Exception {
        return mi.isAvailableAt(mark);
    }

    private static boolean isUnrestricted(MediaItem mi) throws Exception {
        return mi.accessLevel.getAccessState() != 1;
    }

    /**
     * Reloads without skipping the cache, so fresh carousels are reposted right away.
     */
    public final void refresh() {
        loadSummary(false);
    }

    /**
     * Reposts cached carousels when they exist and are fresh, and starts a load unless one is
     * already running. With skipCache the timestamp is cleared, so the cache counts as expired and
     * no -1 status message is posted.
     */
    public final void loadSummary(boolean skipCache) {
        if (skipCache) {
            this.lastLoadTime = -1;
        }

        long current = SystemClock.elapsedRealtime();
        // Carousels expire after 30 minutes (1,800,000 ms). For example, lastLoadTime 1,000 and
        // current 1,801,001 give a difference of 1,800,001, which is over the limit, so they are
        // expired.
        boolean expired = this.lastLoadTime <= 0
                || current - this.lastLoadTime > 1800000L;

        // Fresh carousels are posted immediately, even when a new load is started afterwards.
        boolean hasExisting = this.carousels != null && !carousels.isEmpty() && !expired;

        if (hasExisting) {
            postMessage(new MediaSummaryMessage(carousels));
        }

        if (!loading) {
            // The -1 status message is posted only when there is nothing fresh to show and
            // skipCache is false.
            if (!hasExisting && !skipCache) {
                postMessage(new MediaSummaryMessage(-1, R.string.requesting));
            }
            loading = true;
            // Stamped at the start of the load, so the 30-minute window counts from when loading
            // began.
            this.lastLoadTime = current;
            subscribeCarousels(RxUtils.observableSchedulers());
            // Runs alongside the carousel load and may post message 15.
            refreshPreferences();
        }
    }

    public final void checkMigration() {
        // Posts message 18 until the stored flag under the key migration_ackknowledged, spelled as
        // shown, is true.
        if (!serviceLocator.prefManager.preferences.getBoolean("migration_ackknowledged", false)) {
            postMessage(new MediaSummaryMessage(18));
        }
    }

    /**
     * Billing message types 2 and 4 force a full reload that ignores the cached carousels. All
     * other types are ignored.
     */
    @Subscribe
    public void onBillingMessage(BillingPresenter.BillingMessage message) {
        switch (message.type) {
            case 2:
            case 4:
                loadSummary(true);
                break;
        }
    }

    /**
     * Fills a channel carousel with items chosen by channel type and returns it. It emits nothing
     * when fetching fails, so one failing channel removes only its own carousel.
     */
    private Observable<VideoCarousel> loadChannelItems(VideoCarousel channelCarousel) {
        Channel channel = channelCarousel.channel;
        Objects.requireNonNull(channel);
        int channelId = channel.getChannelId();

        Observable<List<MediaItem>> itemsObservable;
        switch (channel.getChannelType()) {
            // Types -5000 and 1289 fetch up to 50 items by -dateAvailability and cache them. The
            // channel's live-now items are placed in front, and the list is then resolved for
            // billing.
            case -5000:
            case 1289:
                itemsObservable = resolveBillingItems(
                        mediaApi.getMediaApi().getMediaItemsForChannel(channelId, 50, "-dateAvailability")
                            .map(MediaItem::fromResponses)
                            .doOnNext(mediaApi::cacheMediaItems)
                            .zipWith(mediaApi.getLiveNowVideosForChannel(channelId, this),
                            MediaSummaryPresenter::prependLiveItems));
                break;
            // Type 1290 uses the radio item endpoint and skips billing resolution.
            case 1290:
                itemsObservable = mediaApi.getMediaApi().getRadioChannelItems(channelId)
                        .map(MediaItem::fromResponses);
                break;
            default:
                // This is thrown while the source is being built, before the error handler below
                // is attached. It therefore fails the enclosing flatMap in loadChannelCarousels
                // instead of being swallowed here.
                throw new RuntimeException("Unsupported channel type: " + channel.getChannelType());
        }

        // Zipping with just(channelCarousel) pairs the carousel with the first item list and then
        // completes.
        return Observable.zip(Observable.just(channelCarousel), itemsObservable, MediaSummaryPresenter::withItems)
                .doOnError((throwable) -> logChannelFailure(channelCarousel, throwable))
                .onErrorResumeNext(Observable.empty());
    }

    /**
     * Inserts the live items at the front in their own order, so videos [v1, v2] and live [l1]
     * give [l1, v1, v2]. The videos list itself is changed and returned.
     */
    private static List<MediaItem> prependLiveItems(List<MediaItem> videos, List<MediaItem> liveItems) throws Exception {
        videos.addAll(0, liveItems);
        return videos;
    }

    /**
     * Sets the items on the same instance rather than a copy, so the carousel built by
     * toChannelCarousels is the one that gets cached later.
     */
    private static VideoCarousel withItems(VideoCarousel carousel, List videos) throws Exception {
        carousel.setItems(videos);
        return carousel;
    }

    /**
     * Logs an analytics event of type ovo_error naming the channel and the error.
     */
    private static void logChannelFailure(VideoCarousel channelCarousel, Throwable throwable) throws Exception {
        String message = String.format("Failed to retrieve videos for channel %s because %s", channelCarousel.channel.getChannelName(), throwable);
        new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                .addError("media_api", message, throwable)
                .log();
    }

    /**
     * Passes a media item list through BillingPresenter.applyMediaItemAccess with the stored
     * value. On failure it clears the stored user id and retries once.
     */
    public final Observable<List<MediaItem>> resolveBillingItems(Observable<List<MediaItem>> source) {
        SharedPrefManager prefManager = mediaApi.getSharedPrefManager();
        mediaApi.getMediaApi();
        return resolveWithManager(source, prefManager);
    }

    private Observable<List<MediaItem>> resolveWithManager(Observable<List<MediaItem>> source, SharedPrefManager prefManager) {
        return RxUtils.observeStoredCountry(prefManager)
                .flatMap(country -> applyBillingItems(source, country))
                .doOnError(throwable -> clearToken(prefManager, throwable))
                .retry(1);
    }

    /**
     * Null when the stored Optional is empty.
     */
    private ObservableSource<List<MediaItem>> applyBillingItems(Observable<List<MediaItem>> source, Optional country) throws Exception {
        String countryCode = (String) country.getOrNull();
        return BillingPresenter.getInstance(serviceLocator).applyMediaItemAccess(countryCode, source);
    }

    /**
     * Clears the stored user id through saveUserId(null) before the retry. The throwable is not
     * inspected.
     */
    private static void clearToken(SharedPrefManager manager, Throwable throwable) throws Exception {
        manager.saveUserId((String)null);
    }

    /**
     * The result goes to onCarouselsLoaded and any error to onLoadError, on the schedulers the
     * transformer applies.
     */
    private void subscribeCarousels(ObservableTransformer<List<? extends Carousel>, List<? extends Carousel>> schedulers) {
        buildCarousels()
                .compose(schedulers)
                .subscribe((carousels) -> onCarouselsLoaded(carousels),
                        (throwable) -> onLoadError(throwable));
    }

    private void onCarouselsLoaded(List<? extends Carousel> carousels) throws Exception {
        // Cleared first so that a loadSummary triggered by the messages posted below can start a
        // new load.
        this.loading = false;
        for (Carousel carousel : carousels) {
            final String viewType;
            switch (carousel.type) {
                case 0:
                    viewType = "Standard";
                    break;
                case 1:
                    viewType = "Hero";
                    break;
                case 2:
                    viewType = "Signin Prompt";
                    break;
                case 3:
                    viewType = "Account Info";
                    break;
                case 4:
                    viewType = "Category Selector";
                    break;
                case 5:
                    viewType = "Channel List";
                    break;
                case 6:
                    viewType = "Sports News";
                    break;
                case 7:
                    viewType = "Podcasts";
                    break;
                case 8:
                    viewType = "Personalised Recommendations";
                    break;
                case 9:
                    viewType = "Compound Channel";
                    break;
                case 10:
                    viewType = "Calendar";
                    break;
                default:
                    viewType = "Unknown";
            }
            String.format("Type: %s, Title: %s, Item Count: %d", viewType, carousel.getTitle(), carousel.getItemCount());
        }
        // The -2 message goes out before the carousel message. The list was already stored in the
        // carousels field by assembleCarousels.
        postMessage(new MediaSummaryMessage(-2, R.string.requesting));
        postMessage(new MediaSummaryMessage(carousels));
    }

    /**
     * Clears loading and posts -2, then posts a type-9 text message whose wording depends on the
     * class of the error.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        this.loading = false;
        postMessage(new MediaSummaryMessage(-2, R.string.requesting));
        String errorMessage;
        if (throwable instanceof IOException) {
            errorMessage = "Please check your internet connection and try again";
            postMessage(new MediaSummaryMessage(errorMessage));
        } else if (throwable instanceof HttpException) {
            HttpException ex = (HttpException) throwable;
            errorMessage = "Unable to connect (" + ex.code() + "). Please sign out and log in again.";
            postMessage(new MediaSummaryMessage(errorMessage));
            new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addHttpError("media_api", "Failed to build carousel", ex)
                    .log();
            FirebaseCrashlytics.getInstance().recordException(ex);
        } else {
            // getMessage may return null, in which case the posted message carries null.
            errorMessage = throwable.getMessage();
            postMessage(new MediaSummaryMessage(errorMessage));
        }
    }

    /**
     * Zip waits for one emission from each of the eight sources, so an error that a source does
     * not handle itself fails the whole load. cache() makes the preference Single run its
     * Firestore read once for its three consumers.
     */
    private Observable<List<Carousel>> buildCarousels() {
        Single<Map<Integer, ContentPreference>> prefsSource = loadContentPreferences().cache();

        return Observable.zip(
                loadRecommendations(),
                loadLiveCarousel(),
                loadUpcomingCarousel(),
                loadPodcastCarousel(),
                loadCategoryCarousel(prefsSource),
                loadSortedChannelCarousels(prefsSource),
                loadFeaturedCarousel(),
                loadChannelListCarousel(prefsSource),
                this::assembleCarousels);
    }

    /**
     * Builds the visible order: a no-argument VideoCarousel when logged out, then featured,
     * recommendations, live, categories, upcoming, channel list, podcasts and the sorted channel
     * carousels. Empty carousels are skipped. The list is stored in carousels, and the hero,
     * channel carousels and channel list are cached.
     */
    List<Carousel> assembleCarousels(VideoCarousel recommendations,
                                     VideoCarousel liveCarousel,
                                     VideoCarousel upcoming,
                                     PodcastChannelsCarousel podcasts,
                                     CategoryCarousel category,
                                     List<VideoCarousel> sortedChannels,
                                     VideoCarousel featuredCarousel,
                                     ChannelListCarousel channelListCarousel) {

        final List<Carousel> carousels = new ArrayList<>();

        if (!AppUtils.isLoggedIn(serviceLocator.prefManager)) {
            carousels.add(new VideoCarousel());
        }

        addIfNotEmpty(featuredCarousel, carousels);

        addIfNotEmpty(recommendations, carousels);

        // Add live carousel if not empty
        addIfNotEmpty(liveCarousel, carousels);

        // only show category selector if not empty
        if (category != null) {
            if (category.getItemCount() > 0) {
                carousels.add(category);
            }
        }
        addIfNotEmpty(upcoming, carousels);

        if (channelListCarousel != null) {
            carousels.add(channelListCarousel);
        }

        if (podcasts != null && podcasts.channels != null && !podcasts.channels.isEmpty()) {
            carousels.add(podcasts);
        }

        // sortedChannels is added without a null check, so it must not be null.
        carousels.addAll(sortedChannels);
        this.carousels = carousels;

        // The hero carousel is cached even when empty, although an empty one is left out of the
        // displayed list.
        if (featuredCarousel != null) {
            this.carouselCache.put("hero", featuredCarousel);
        }

        // Replaces the channel carousels cached one at a time in loadChannelCarousels with the
        // preference-sorted list.
        this.carouselCache.setChannelCarousels(sortedChannels);
        if (channelListCarousel != null) {
            this.carouselCache.put("channel_list", channelListCarousel);
        }
        return carousels;
    }

    /**
     * Collects every channel carousel, then sorts the whole list once the preference map arrives.
     */
    private Observable<List<VideoCarousel>> loadSortedChannelCarousels(Single<Map<Integer, ContentPreference>> prefsSource) {
        return loadChannelCarousels()
                .toList()
                .toObservable()
                .flatMap((channels) -> sortCarouselsByPreferences(prefsSource, channels));
    }

    private static ObservableSource<List<VideoCarousel>> sortCarouselsByPreferences(Single<Map<Integer, ContentPreference>> prefsSource, List<VideoCarousel> list) throws Exception {
        return prefsSource.toObservable()
                .map((map) -> sortCarousels(list, map));
    }

    /**
     * Adds the carousel only when it has items, so null and empty carousels are left out.
     */
    private static void addIfNotEmpty(VideoCarousel carousel, List<Carousel> carousels) {
        if (carousel != null) {
            if (carousel.items == null || carousel.items.isEmpty()) {
                new StringBuilder("No items carousel: ").append(carousel.getTitle());
            } else {
                carousels.add(carousel);
            }
        }
    }

    private static int compareCarousels(Map<Integer, ContentPreference> preferences, VideoCarousel lhs, VideoCarousel rhs) {
        return compareChannelsByPreference(lhs.channel, rhs.channel, preferences);
    }

    private static int compareChannels(Map<Integer, ContentPreference> preferences, Channel lhsC, Channel rhsC) {
        return compareChannelsByPreference(lhsC, rhsC, preferences);
    }

    /**
     * Channels whose first category is selected in the preferences come first, ordered by name,
     * and the rest follow by name. For example, channel A in a selected category against channel B
     * in an unselected one returns -1, so A sorts before B.
     */
    private static int compareChannelsByPreference(Channel lhsC, Channel rhsC, Map<Integer, ContentPreference> preferences) {
        Category lhs = primaryCategory(lhsC);
        Category rhs = primaryCategory(rhsC);
        if (isPreferred(lhs, preferences)) {
            if (isPreferred(rhs, preferences)) {
                return compareChannelNames(lhsC, rhsC);
            }
            return -1;
        }
        // if lhs is not first but rhs is, rhs is first
        if (isPreferred(rhs, preferences)) {
            return 1;
        }
        // if neither is first, use alphabetical
        return compareChannelNames(lhsC, rhsC);
    }

    /**
     * A null name on either side compares as equal. Collections.sort is stable, so such channels
     * keep their relative position.
     */
    private static int compareChannelNames(Channel lhsC, Channel rhsC) {
        if (lhsC.getChannelName() == null || rhsC.getChannelName() == null) {
            return 0;
        }
        return lhsC.getChannelName().compareTo(rhsC.getChannelName());
    }

    /**
     * A category counts as preferred only if its id is a key in the map and that preference's
     * selected flag is true.
     */
    private static boolean isPreferred(Category category, Map<Integer, ContentPreference> preferences) {
        if (category == null) {
            return false;
        }
        if (preferences.containsKey(category.getCategoryId())) {
            return preferences.get(category.getCategoryId()).selected;
        }
        return false;
    }

    /**
     * Only the first listed category decides ordering. A null channel or an empty category list
     * gives null, which isPreferred treats as unselected.
     */
    private static Category primaryCategory(Channel channel) {
        if (channel != null) {
            List<Category> list = channel.getCategories();
            if (list != null && !list.isEmpty()) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Resolves asset detail for one item. Access state 0 fetches with the stored value from
     * observeStoredCountry. Other states need an auth token and return the item unchanged when
     * none is stored. Both fetch paths clear the user id on error and retry once.
     */
    public final Observable<MediaItem> loadAssetDetail(MediaItem mi) {
        Observable<MediaItem> source;

        SharedPrefManager prefManager = serviceLocator.prefManager;

        if (mi.accessLevel.getAccessState() == 0) {
            SharedPrefManager manager = this.serviceLocator.prefManager;
            mediaApi.getMediaApi();
            Observable<Optional<String>> ob = RxUtils.observeStoredCountry(manager);
            // retry(1) also wraps the stored-value lookup, so the retried request reads the value
            // again after the user id was cleared.
            source = ob.flatMap(tokens -> fetchAssetDetailForUser(mi, prefManager, tokens))
                    .retry(1);
        } else {
            // Without a token no request is made, and the item keeps its current access level.
            String token = prefManager.getAuthToken();
            if (token == null) {
                source = Observable.just(mi);
            } else {
                source = Observable.just(token).flatMap(value ->
                fetchAssetDetail(mi, value))
                        .doOnError(throwable -> onAssetFailure(prefManager, mi, throwable))
                        .retry(1);
            }
        }

        return source;
    }

    /**
     * Fetches detail for mi.videoId and merges it in with withAssetDetail. On error, the handler
     * updates mi before the retry.
     */
    private ObservableSource<MediaItem> fetchAssetDetailForUser(MediaItem mi, SharedPrefManager prefManager, Optional tokens) throws Exception {
        return mediaApi.getMediaApi().getAssetDetail((String) tokens.getOrNull(), new AssetRequest(mi.videoId))
                .doOnNext(response -> logAssetRetrieved(mi, response))
                .map(mi::withAssetDetail)
                .doOnError(throwable -> onAssetFailureForUser(prefManager, mi, throwable));
    }

    private static void logAssetRetrieved(MediaItem mi, VideoAssetDetailResponse response) throws Exception {
        new StringBuilder("Asset details retrieved successfully for ").append(mi.videoId).append(" ( ").append(mi.title)
                .append(")");
    }

    /**
     * Runs on each failed attempt, so with retry(1) the item can be marked twice.
     */
    private void onAssetFailureForUser(SharedPrefManager prefManager, MediaItem mi, Throwable throwable) throws Exception {
        prefManager.saveUserId((String)null);
        handleAssetError(mi, throwable);
    }

    private ObservableSource<MediaItem> fetchAssetDetail(MediaItem mi, String token) throws Exception {
        return mediaApi.getMediaApi().getAssetDetail(token, new AssetRequest(mi.videoId))
                .doOnNext((response) -> logAssetDetailLoaded(mi, response))
                .map(mi::withAssetDetail);
    }

    private static void logAssetDetailLoaded(MediaItem mi, VideoAssetDetailResponse response) throws Exception {
        new StringBuilder("Asset details retrieved successfully for ").append(mi.videoId).append(" ( ").append(mi.title)
                .append(")");
    }

    private void onAssetFailure(SharedPrefManager prefManager, MediaItem mi, Throwable throwable) throws Exception {
        prefManager.saveUserId((String)null);
        handleAssetError(mi, throwable);
    }

    /**
     * Maps HTTP 403, 402 and 401 onto new access levels set on the item itself, so the caller's
     * instance reflects the failure. Those three codes then fall through to the generic analytics
     * event below. Any other HTTP code logs an HTTP error event and returns.
     */
    private static void handleAssetError(MediaItem mi, Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException ex = (HttpException) throwable;
            // 403 also marks the item as geoRestricted.
            if (ex.code() == 403) {
                mi.geoRestricted = true;
                mi.accessLevel = new UserContentAccessLevel(1, false);
            } else if (ex.code() == 402) {
                mi.accessLevel = new UserContentAccessLevel(3, false);
            } else if (ex.code() == 401) {
                mi.accessLevel = new UserContentAccessLevel(2, false);
            } else {
                String.format("Failed to retrieve details for asset %s (%s)", mi.videoId, mi.title);
                new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                        .addHttpError("media_api", "Failed to retrieve details for asset", ex)
                        .addInt("item_id", mi.videoId)
                        .addString("item_name", mi.title)
                        .log();
                return;
            }
        }
        String.format("Failed to retrieve details for asset %s (%s)", mi.videoId, mi.title);
        new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                .addError("media_api", "Failed to retrieve details for asset", throwable)
                .addInt("item_id", mi.videoId)
                .addString("item_name", mi.title)
                .log();
        Observable.empty();
    }

    /**
     * Fetches items similar to the given one and posts them, or posts message 11 on failure. The
     * given position is written into the returned context.
     */
    public final void loadItemRecommendations(MediaItem item, int recommendationCarouselPos) {
        int userId = serviceLocator.prefManager.getUserId();
        subscribeRecommendations(userId, item, RxUtils.singleSchedulers(), recommendationCarouselPos);
    }

    private void subscribeRecommendations(int boomUserId, MediaItem item, SingleTransformer<Pair<List<MediaItem>, Map<String, Object>>, Pair<List<MediaItem>, Map<String, Object>>> schedulers, int recommendationCarouselPos) {
        fetchRecommendations(boomUserId, item, recommendationCarouselPos)
                .compose(schedulers)
                .subscribe((recs) -> onRecommendationsLoaded(recs),
                        (throwable) -> onRecommendationsFailed(item, throwable));
    }

    /**
     * Posts -2 first, then a type-10 message holding the items and the context.
     */
    private void onRecommendationsLoaded(Pair<List<MediaItem>, Map<String, Object>> recs) throws Exception {
        postMessage(new MediaSummaryMessage(-2, R.string.requesting));
        postMessage(new MediaSummaryMessage(recs));
    }

    private void onRecommendationsFailed(MediaItem item, Throwable throwable) throws Exception {
        postMessage(new MediaSummaryMessage(-2, R.string.requesting));
        postMessage(new MediaSummaryMessage(11));
    }

    /**
     * The count and the algorithm come from remote config. The count is read as a long and
     * narrowed to int.
     */
    private Single<Pair<List<MediaItem>, Map<String, Object>>> fetchRecommendations(int boomUserId, MediaItem item, int recommendationCarouselPos) {
        int qty = (int) AppUtils.getRemoteConfigLong("recsys_videodetail_count");
        String algorithm = AppUtils.getRemoteConfigString("recsys_videodetail_alg");
        Single<Pair<Map, Map<String, Object>>> source = fetchSimilarRecommendations(boomUserId, item, qty, algorithm, recommendationCarouselPos);
        return processRecommendations(source);
    }

    /**
     * Turns a function result into its item list and its recsys_context. Ids not already cached
     * are fetched in one getContentList call and cached. Every id is then looked up in the cache,
     * keeping the order of content_ids.
     */
    private Single<Pair<List<MediaItem>, Map<String, Object>>> processRecommendations(Single<Pair<Map, Map<String, Object>>> source) {
        // The ids, the fetched items and the context must all come from one call of the function
        source = source.cache();
        Single<List<Integer>> contentIds = source.map(MediaSummaryPresenter::extractContentIds)
                .doOnSuccess(MediaSummaryPresenter::logRecommendations);

        // The fetched items are not returned directly. resolveCachedItems reads each id back from
        // the cache, so the cacheItems step has to run before the zip combines.
        Single<List<MediaItem>> cachedRecs = Single.zip(
                contentIds.map((ids -> removeCachedItems(new ArrayList<>(ids))))
                        .doOnSuccess(this::logCachedItems)
                        .doOnSuccess(MediaSummaryPresenter::logUncachedRecommendations)
                        .flatMap(this::fetchContentList)
                        .map(MediaSummaryPresenter::toMediaItems)
                        .doOnSuccess(this::cacheItems),
                contentIds, (uncached, all) ->
                        resolveCachedItems(all, uncached));

        return Single.zip(
                cachedRecs,
                source.map(MediaSummaryPresenter::extractContext),
                Pair::new);

    }

    /**
     * Reads the content_ids list from the map returned by the function.
     */
    private static List<Integer> extractContentIds(Pair<Map, Map<String, Object>> recs) throws Exception {
        return (List<Integer>) recs.first.get("content_ids");
    }

    private static void logRecommendations(List<Integer> contentIds) throws Exception {
        new StringBuilder("Recommendations ").append(contentIds);
    }

    /**
     * Removes every id that MediaApiHelper reports as cached. The list passed in is the copy made
     * in processRecommendations.
     */
    private List<Integer> removeCachedItems(List<Integer> contentIds) throws Exception {
        contentIds.removeAll(mediaApi.cacheMediaItemIds());
        return contentIds;
    }

    private void logCachedItems(List list) throws Exception {
        new StringBuilder("Cached items: ").append(mediaApi.cacheMediaItemIds());
    }

    private static void logUncachedRecommendations(List list) throws Exception {
        new StringBuilder("Fetching uncached recommendations: ").append(list);
    }

    /**
     * An empty list skips the network call and yields no items, for example when every recommended
     * id is already cached.
     */
    private SingleSource<List<VideoResponse>> fetchContentList(List<Integer> list) throws Exception {
        if (list.isEmpty()) {
            return Single.just(Collections.emptyList());
        }
        return this.mediaApi.getMediaApi().getContentList(list);
    }

    private static List<MediaItem> toMediaItems(List<VideoResponse> onlineItems) throws Exception {
        return MediaItem.fromResponses(onlineItems);
    }

    private void cacheItems(List<MediaItem> onlineItems) throws Exception {
        mediaApi.cacheMediaItems(onlineItems);
    }

    /**
     * Walks contentIds in order and keeps only the ids found in the cache. For ids [7, 3, 9] where
     * 3 was neither cached nor returned by the fetch, the result holds items 7 and 9.
     */
    private List<MediaItem> resolveCachedItems(List<Integer> contentIds, List<MediaItem> items) throws Exception {
        List<MediaItem> all = new ArrayList<>();
        for (int id : contentIds) {
            if (mediaApi.mediaItemCacheContains(id)) {
                all.add(mediaApi.getFromMediaItemCache(id));
            }
        }
        return all;
    }

    /**
     * Returns the recsys_context map, which already carries recPosition if the function result
     * included that key.
     */
    private static Map<String, Object> extractContext(Pair<Map, Map<String, Object>> pair) throws Exception {
        return (Map<String, Object>) pair.first.get("recsys_context");
    }

    /**
     * Always sends contentId, numRecs and algorithm. parentId and boomUserId are added only when
     * positive, so a channelId of 0 leaves out parentId.
     */
    private static Single<Pair<Map, Map<String, Object>>> fetchSimilarRecommendations(
            int boomUserId, MediaItem item, int qty, String algorithm, int recommendationCarouselPos) {

        Map<String, Object> params = new HashMap<>();
        params.put("contentId", item.videoId);

        if (item.channelId > 0) {
            params.put("parentId", item.channelId);
        }

        if (boomUserId > 0) {
            params.put("boomUserId", boomUserId);
        }

        params.put("numRecs", qty);
        params.put("algorithm", algorithm);

        return Single.zip(
                ServiceLocator.requireInstance().firebaseWrapper.callFunction("getItemSimilarityRecommendations", params)
                        .map(data -> MediaSummaryPresenter.applyPosition(recommendationCarouselPos, data)),
                Single.just(params), Pair::new);
    }

    private static Map applyPosition(int position, Map data) throws Exception {
        return addRecPosition((Map<String, Object>) data, position);
    }

    /**
     * Writes recPosition into the nested recsys_context map in place. A result without that key is
     * returned unchanged.
     */
    private static Map addRecPosition(Map<String, Object> data, int position) {
        if (data.containsKey("recsys_context")) {
            Map<String, Object> context = ((Map<String, Object>) data.get("recsys_context"));
            context.put("recPosition", position);
        }
        return data;
    }

    private static Map applyRecPosition(int position, Map data) throws Exception {
        return addRecPosition((Map<String, Object>) data, position);
    }

    /**
     * Checks preference sync state only for a signed-in Firestore user; with no user id, nothing
     * is checked.
     */
    private void refreshPreferences() {
        String id = FirestoreUtils.getCurrentUserId();
        if (id != null) {
            ContentPreferencesPresenter.checkPrefsRequestState(id)
                    .compose(RxUtils.singleSchedulers())
                    .subscribe(this::onPreferencesLoaded);
        }
    }

    /**
     * Posts message 15 only when the check returns true.
     */
    private void onPreferencesLoaded(Boolean showSync) throws Exception {
        if (showSync) {
            this.postMessage(new MediaSummaryMessage(15));
        }
    }

    /**
     * Message posted on the bus. Each constructor fixes the base message type and the field it
     * fills: carousels for 4, text for 9, category for 14, and recommendation items with context
     * for 10.
     */
    public static class MediaSummaryMessage extends BaseMessage {
        public List<MediaItem> items;
        public Map<String, Object> extras;
        public MediaItem item;
        public Category category;
        public String message;

        private List<? extends Carousel> carousels;

        public MediaSummaryMessage(List<? extends Carousel> carousels) {
            super(4);
            this.carousels = carousels;
        }

        public MediaSummaryMessage(String message) {
            super(9);
            this.message = message;
        }

        public MediaSummaryMessage(Category category) {
            super(14);
            this.category = category;
        }

        public MediaSummaryMessage(int type, int statusMessage) {
            super(type, statusMessage);
        }

        public MediaSummaryMessage(int type, MediaItem item) {
            super(type);
            this.item = item;
        }

        public MediaSummaryMessage(int type) {
            super(type);
        }

        public MediaSummaryMessage(Pair<List<MediaItem>, Map<String, Object>> recs) {
            super(10);
            this.items = recs.first;
            this.extras = recs.second;
        }

        /**
         * Never returns null: a message built without carousels gives an empty list.
         */
        public final List<? extends Carousel> getCarousels() {
            return carousels == null ? Collections.emptyList() : carousels;
        }

    }

    /**
     * Loads one item by id and posts type 16 with the item, or type 17 with the unknown_link
     * string on failure.
     */
    public final void loadMediaItem(int id) {
        this.mediaApi.getMediaItem(id)
                .compose(RxUtils.singleSchedulers())
                .subscribe((value) -> onMediaItemLoaded(value),
                        (throwable) -> onMediaItemFailed(id, throwable));
    }

    private void onMediaItemLoaded(MediaItem mediaItem) throws Exception {
        postMessage(new MediaSummaryMessage(16, mediaItem));
    }

    private void onMediaItemFailed(int id, Throwable throwable) throws Exception {
        postMessage(new MediaSummaryMessage(17, R.string.unknown_link));
    }

    /**
     * Sorts in place and returns the same list, so the caller's list is reordered.
     */
    private static List<VideoCarousel> sortCarousels(List<VideoCarousel> data, Map<Integer, ContentPreference> prefs)
            throws Exception {
        Collections.sort(data, (lhsV, rhsV) -> compareCarousels(prefs, lhsV, rhsV));
        return data;
    }

    /**
     * True when the item has an end time later than mark. Items without an end time are excluded.
     */
    private static boolean isExpiredAt(DateTime mark, MediaItem mi) throws Exception {
        DateTime expiry = mi.streamEndTimestamp;
        return expiry != null && expiry.isAfter(mark);
    }

    /**
     * Applies the same in-place preference sort as sortCarousels directly to channels, returning
     * the reordered input list.
     */
    private static List<Channel> sortChannels(List<Channel> data, Map<Integer, ContentPreference> prefs)
            throws Exception {
        Collections.sort(data, (lhsC, rhsC) -> compareChannels(prefs, lhsC, rhsC));
        return data;
    }
}
