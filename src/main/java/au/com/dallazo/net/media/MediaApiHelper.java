/*
 * Combines calls to MediaApi into RxJava streams for channels, categories, promos, featured items
 * and calendar carousels, and keeps in-memory caches of categories, channels and media items.
 * Instance methods share three pieces of state: mCategories, filled when a category request
 * succeeds; mChannelCache, filled as a side effect of getChannelsRequest; and mMediaItemCache,
 * filled by the cacheMediaItem methods and live-now loading. Lookups such as getChannel,
 * getChannels, getChannelMap and getMediaItem offer the cached value to RxUtils.firstAvailable
 * ahead of a network request. Static helpers take the MediaApi as a parameter and turn API
 * failures into empty lists on several paths so one failed source does not end a combined stream.
 */
package au.com.dallazo.net.media;

import android.util.Log;
import android.util.Pair;

import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.contentprefs.CategoryWithPreference;
import au.com.dallazo.media.contentprefs.ContentPreference;
import au.com.dallazo.media.model.carousel.CalendarCarousel;
import au.com.dallazo.media.model.media.CarouselCache;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.media.presenter.MediaSummaryPresenter;
import au.com.dallazo.util.RxUtils;
import au.com.dallazo.util.SharedPrefManager;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.joda.time.DateTime;

public class MediaApiHelper {

    /**
     * Number of calendar items shown in a summary; a carousel reports more items only when the
     * total exceeds this.
     */
    public static final int SUMMARY_CALENDAR_ITEM_COUNT = 2;
    public static final String TAG = "MediaApiHelper";

    /**
     * Checks the item's schemaId against MediaApi.UNRESTRICTED_SCHEMAS.
     */
    public static boolean isUnrestrictedSchema(final MediaItem m) {
        return MediaApi.UNRESTRICTED_SCHEMAS.contains(m.schemaId);
    }

    /**
     * Keeps at most the first two items: 5 items give items 0 and 1, 1 item gives just that item.
     * The sublist is a view backed by the input list.
     */
    public static List<Pair<MediaItem, Channel>> getCalendarItemsToDisplay(final List<MediaItem> items) {
        final List<MediaItem> remaining = items.size() >= SUMMARY_CALENDAR_ITEM_COUNT ?
                items.subList(0, SUMMARY_CALENDAR_ITEM_COUNT) :
                items;
        return toCalendarPair(remaining);
    }

    /**
     * Pairs each item with a null Channel, so code reading these pairs must tolerate a missing
     * channel.
     */
    public static List<Pair<MediaItem, Channel>> toCalendarPair(final List<MediaItem> items) {
        final List<Pair<MediaItem, Channel>> summaryForRender = new ArrayList<>();
        for (final MediaItem m : items) {
            summaryForRender.add(Pair.create(m, null));
        }
        return summaryForRender;
    }

    /**
     * A channel with null categories is in no category; the match relies on Category.equals.
     */
    public static boolean isInCategory(final Channel c, final Category category) {
        return c.getCategories() != null && c.getCategories().contains(category);
    }

    /**
     * Not final because setMediaApi can replace it; instance methods read it at call time.
     */
    private MediaApi mMediaApi;
    private final SharedPrefManager mSharedPrefManager;
    private final CarouselCache mCarouselCache;

    public MediaApiHelper(final MediaApi mAPi, final SharedPrefManager prefManager) {
        mMediaApi = mAPi;
        mSharedPrefManager = prefManager;
        mCarouselCache = new CarouselCache();
    }

    public CarouselCache getCarouselCache() {
        return mCarouselCache;
    }

    /**
     * Requests up to 100 live videos for the channel ordered by "dateAvailability" and lets
     * MediaSummaryPresenter convert and sort them.
     */
    public Observable<List<MediaItem>> getItemsForCalendar(final int channelId) {
        return MediaSummaryPresenter.toSortedMediaItems(mMediaApi.getLiveVideosForChannel(channelId, 100, "dateAvailability"));
    }

    /**
     * Get the {@link MediaApi} src.
     */
    @Deprecated
    public MediaApi getMediaApi() {
        // Guards against a null set through setMediaApi.
        if (mMediaApi == null) {
            throw new RuntimeException("Setup error");
        }
        return mMediaApi;
    }

    @Deprecated
    public SharedPrefManager getSharedPrefManager() {
        return mSharedPrefManager;
    }

    /**
     * Returns matching channel ids as strings, in the order of the given channel list, ready for
     * toCommaSeparatedList.
     */
    private static List<String> getChannelIdsForCategory(final Category c, final List<Channel> channels) {
        final List<String> channelIds = new ArrayList<>();
        for (final Channel channel : channels) {
            final List<Category> categories = channel.getCategories();
            if (categories != null && categories.contains(c)) {
                channelIds.add(String.valueOf(channel.getChannelId()));
            }
        }
        return channelIds;
    }

    /**
     * concatWith subscribes to each source only after the previous one completes, so items arrive
     * in this order: live now, promos, up to 20 featured, then 5 items ordered by
     * "-dateAvailability". Promos and featured items turn failures into empty results; an error
     * from the live-now or last source ends the whole stream.
     */
    public static Observable<MediaItem> getTopPicksForChannel(final int channelId, final MediaApi mMediaApi, ServiceLocator mServiceLocator) {
        return MediaSummaryPresenter
                .loadLiveNowForChannel(mServiceLocator, channelId)
                .flatMap(Observable::fromIterable)
                .concatWith(getPromosForChannel(channelId, mMediaApi))
                .concatWith(
                        getFeaturedVideosForChannel(channelId, 20, mMediaApi)
                                .flatMap(Observable::fromIterable))
                .concatWith(
                        mMediaApi
                                .getMediaItemsForChannel(channelId, 5, "-dateAvailability")
                                .map(MediaItem::fromResponses)
                                .flatMap(Observable::fromIterable));
    }

    /**
     * Single-channel form of getPromosForChannels.
     */
    static Observable<MediaItem> getPromosForChannel(final int channelId,
                                                     final MediaApi mediaApi) {
        return getPromosForChannels(mediaApi, Collections.singletonList(channelId));
    }

    /**
     * Fetches up to 1000 promos and filters by channel id locally, then loads asset detail for
     * each match. flatMap runs these detail requests concurrently, so output order can differ from
     * promo order, and a failed detail request errors the stream.
     */
    public static Observable<MediaItem> getPromosForChannels(MediaApi mediaApi,
            final List<Integer> channelIds) {
        // Fetch failures are logged and replaced by an empty list; errors from the later detail
        // requests are not caught here.
        return mediaApi.getPromos(1000, null, Collections.emptyMap(), null, false)
                .doOnError(ex -> Log.w(TAG, new StringBuilder("Failed to fetch promos for ").append(channelIds).append(": ")
                        .append(ex.getMessage()).toString()))
                .onErrorReturnItem(Collections.emptyList())
                .flatMap(Observable::fromIterable)
                .filter(k -> channelIds.contains(k.getChannelId()))
                .map(MediaItem::fromResponse)
                .flatMap(response -> mediaApi.getAssetDetail(null, new AssetRequest(response.videoId))
                        .map(asset -> response.withAssetDetail(asset)));
    }

    /**
     * Logs and replaces any failure, including one from MediaItem.fromResponses, with an empty
     * list, so callers always get one list.
     */
    private static Observable<List<MediaItem>> getFeaturedVideosForChannel(
            final int channelId,
            final int maxItems,
            final MediaApi mMediaApi) {
        return mMediaApi.getFeaturedVideosForChannel(
                channelId,
                maxItems,
                "-dateFeature",
                Collections.emptyMap())
                .map(MediaItem::fromResponses)
                .doOnError(throwable -> Log.w(TAG, new StringBuilder("API failure fetching featured items for ").append(channelId)
                        .append(": ").append(throwable.getMessage()).toString()))
                .onErrorReturnItem(Collections.emptyList());
    }

    /**
     * Multi-channel variant that sends the ids as one comma-separated string, for example [3, 7]
     * becomes "3,7".
     */
    public static Observable<List<MediaItem>> getFeaturedVideosForChannels(
            final List<Integer> channelIds,
            final int maxItems,
            final MediaApi mMediaApi) {

        return mMediaApi.getFeaturedVideosForChannels(
                toCommaSeparatedList(channelIds),
                maxItems,
                "-dateFeature",
                Collections.emptyMap())
                .map(MediaItem::fromResponses)
                .doOnError(throwable -> Log.w(TAG, new StringBuilder("API failure fetching featured items items for ")
                        .append(channelIds).append(": ").append(throwable.getMessage()).toString()))
                .onErrorReturnItem(Collections.emptyList());
    }

    /**
     * Uses the channel list passed in, not the channel cache; if no channel has the category the
     * request is sent with an empty id string.
     */
    public Observable<List<VideoResponse>> getMediaItemsForCategory(
            final List<Channel> allChannels,
            final Category category,
            final int offset, final String imageHeight,
            final String orderBy) {
        final List<String> currentCategoryChannelIds = getChannelIdsForCategory(category, allChannels);
        final String commaSeparatedChannelIds = toCommaSeparatedList(currentCategoryChannelIds);
        return mMediaApi.getContent(imageHeight, commaSeparatedChannelIds,
                offset, orderBy);
    }

    /**
     * Joins elements with commas and no trailing comma: [3, 7, 9] gives "3,7,9", one element gives
     * just that element, and an empty list gives an empty string.
     */
    public static String toCommaSeparatedList(final List<?> l) {
        final StringBuilder sb = new StringBuilder();
        // count is the 1-based position of the element just appended, so a comma is added only
        // while more elements follow.
        int count = 1;
        for (final Object s : l) {
            sb.append(s);
            if (count < l.size()) {
                sb.append(",");
            }
            count++;
        }
        return sb.toString();
    }

    /**
     * Replaces the API used by all later instance calls, including caches filled from it.
     */
    public void setMediaApi(MediaApi mAPi) {
        mMediaApi = mAPi;
    }

    /**
     * Build a calendar carousel for the given category.
     */
    public Observable<CalendarCarousel> getCalendarCarousel(
            final Observable<List<Integer>> channelIds,
            final Category category) {

        // getItemsForCalendar already emits one combined list, so toList wraps it in a list of
        // lists and the loop flattens it back.
        final Single<List<MediaItem>> allItems = getItemsForCalendar(channelIds)
                .toList()
                .map(lists -> {
                    final List<MediaItem> results = new ArrayList<>();
                    for (final List<MediaItem> items : lists) {
                        results.addAll(items);
                    }
                    return results;
                });

        // For example 3 items give true and 2 give false. allItems is not cached, so zip
        // subscribes to it once here and once for the displayed items, and the calendar requests
        // run for each.
        final Single<Boolean> hasMore = allItems
                .map(items -> items.size() > SUMMARY_CALENDAR_ITEM_COUNT);

        // The carousel carries at most two displayed items, the "UPCOMING" label and whether more
        // exist.
        return Single.zip(
                allItems.map(MediaApiHelper::getCalendarItemsToDisplay),
                hasMore,
                (items, more) -> new CalendarCarousel("UPCOMING", category, items, more))
                .toObservable();
    }

    public Observable<List<MediaItem>> getItemsForCalendar(final Observable<List<Integer>> channelIds) {
        return getCalendarItems(channelIds)
                .toList()
                .toObservable();
    }

    /**
     * Fetches calendar items per channel id, flattens them and sorts by start time; sorted waits
     * for every channel request to finish before emitting anything.
     */
    public Observable<MediaItem> getCalendarItems(final Observable<List<Integer>> channelIds) {
        return channelIds
                .flatMap(Observable::fromIterable)
                .flatMap(this::getItemsForCalendar)
                .flatMap(Observable::fromIterable)
                .sorted(MediaSummaryPresenter::compareByStartTime);
    }

    /**
     * Reads channels straight from the API, bypassing and not filling mChannelCache, and returns
     * the ids of those in the category.
     */
    public Observable<List<Integer>> getChannelIdsForCategory(final Category category) {

        return mMediaApi
                .getChannels("title", Collections.emptyMap())
                .flatMap(Observable::fromIterable)
                .filter(c -> isInCategory(c, category))
                .map(Channel::getChannelId)
                .toList()
                .toObservable();

    }

    /**
     * The network request stores its result in mCategories on success, so later calls have a
     * cached list to offer first.
     */
    public Observable<List<Category>> getCategories() {
        final Single<List<Category>> categories = mMediaApi.getCategories(5)
                .map(CategoriesWrapper::getCategories)
                .doOnSuccess(categories1 -> {
                    mCategories = categories1;
                });
        // The cached list is read when getCategories is called, not when the result is subscribed
        // to.
        final List<Category> cachedCategories = mCategories;
        return RxUtils.firstAvailable(
                cachedCategories == null ? Maybe.empty() : Maybe.just(cachedCategories),
                categories)
                .toObservable();
    }

    /**
     * Returns a read-only view; before any category request has succeeded mCategories is null and
     * unmodifiableList throws NullPointerException.
     */
    List<Category> getCachedCategories() {
        return Collections.unmodifiableList(mCategories);
    }

    /**
     * Set only by the success callback in getCategories.
     */
    private List<Category> mCategories;
    /**
     * Keyed by channel id; a later fetch overwrites entries with the same id but never removes
     * channels.
     */
    private final Map<Integer, Channel> mChannelCache = new HashMap<>();
    /**
     * Keyed by videoId; entries replace earlier ones with the same id and are dropped only by
     * clearMediaCache.
     */
    private final Map<Integer, MediaItem> mMediaItemCache = new HashMap<>();

    /**
     * Returns the same list so it can sit inside doOnNext without changing the stream.
     */
    private List<Channel> cacheChannels(List<Channel> channels) {
        for (Channel c : channels) {
            mChannelCache.put(c.getChannelId(), c);
        }
        return channels;
    }

    /**
     * The network path loads all channels, which also refreshes the channel cache, then keeps the
     * one with the id.
     */
    public Single<Channel> getChannel(int channelId) {
        Observable<Channel> request = getChannelsRequest()
                .flatMap(Observable::fromIterable)
                .filter(c -> c.getChannelId() == channelId);
        // If no channel matches, the network path yields no item and the Single ends in an error.
        return RxUtils.firstAvailable(loadCachedChannel(channelId), Single.fromObservable(request))
                .singleOrError();
    }

    /**
     * Requests content for one video id and errors with NoSuchElementException when the response
     * list is empty; a fetched item is not added to mMediaItemCache.
     */
    public Single<MediaItem> getMediaItem(int videoId) {
        final Single<MediaItem> request = mMediaApi.getContentList(Collections.singletonList(videoId))
                .flatMap(videos -> videos.isEmpty() ?
                        Single.error(new NoSuchElementException("No content for video " + videoId)) :
                        Single.just(videos.get(0)))
                .map(MediaItem::fromResponse);
        return RxUtils.firstAvailable(loadCachedItem(videoId), request)
                .singleOrError();
    }

    /**
     * Errors with NoSuchElementException when no category has the id.
     */
    public Single<Category> getCategory(int categoryId) {
        return getCategories()
                .flatMap(Observable::fromIterable)
                .filter(category -> category.getCategoryId() == categoryId)
                .firstOrError();
    }

    /**
     * Empty unless the id has been cached.
     */
    private Maybe<Channel> loadCachedChannel(int channelId) {
        return !mChannelCache.containsKey(channelId) ?
                Maybe.empty() :
                Maybe.just(mChannelCache.get(channelId));
    }

    private Maybe<MediaItem> loadCachedItem(int mediaId) {
        return !mMediaItemCache.containsKey(mediaId) ?
                Maybe.empty() :
                Maybe.just(mMediaItemCache.get(mediaId));
    }

    /**
     * The cached list is a copy taken now, in HashMap order rather than the title order of the
     * request; an empty cache is offered as Maybe.empty so the request is used.
     */
    public Observable<List<Channel>> getChannels() {
        // The request will cache the response
        final Single<List<Channel>> all = getChannelsRequest().firstOrError();
        Maybe<List<Channel>> cachedChannels = Maybe.just(new ArrayList<>(mChannelCache.values()));
        return RxUtils.firstAvailable(mChannelCache.isEmpty() ? Maybe.empty() : cachedChannels, all)
                .toObservable();
    }

    public Observable<List<Channel>> getChannelsRequest() {
        return mMediaApi.getChannels("title", Collections.emptyMap())
                .doOnNext(this::cacheChannels);
    }

    /**
     * Builds the map from getChannels, which can itself come from the cache.
     */
    public Single<Map<Integer, Channel>> getChannelMap() {
        Single<Map<Integer, Channel>> all = getChannels()
                .flatMap(Observable::fromIterable)
                .toMap(Channel::getChannelId);
        // Offers the live cache map itself, not a copy, so later caching is visible to whoever
        // holds it.
        Maybe<Map<Integer, Channel>> cachedChannels = Maybe.just(mChannelCache);
        return RxUtils.firstAvailable(mChannelCache.isEmpty() ? Maybe.empty() : cachedChannels, all)
                .singleOrError();
    }

    /**
     * Returns the live mutable cache; changes made through it affect every lookup above.
     */
    public Map<Integer, Channel> getChannelCache() {
        return mChannelCache;
    }

    /**
     * Zips categories with preferences keyed by category id, then shuffles, so the order changes
     * from call to call.
     */
    public Single<List<CategoryWithPreference>> loadContentPreferences(
            Single<Map<Integer, ContentPreference>> prefsRequest) {
        final Single<List<Category>> categories = Single.fromObservable(getCategories());

        return Single.zip(categories, prefsRequest,
                (categories1, preferences) -> mergePrefs(categories1, preferences))
                .map(MediaApiHelper::shuffle);
    }

    /**
     * A category with no entry in the map gets a null preference.
     */
    private static List<CategoryWithPreference> mergePrefs(List<Category> categories1,
            Map<Integer, ContentPreference> preferences) {
        List<CategoryWithPreference> merged = new ArrayList<>();
        for (Category c : categories1) {
            merged.add(new CategoryWithPreference(c, preferences.get(c.getCategoryId())));
        }
        return merged;
    }

    /**
     * Shuffles in place and returns the same list; callers pass a freshly built list.
     */
    private static <T> List<T> shuffle(List<T> input) {
        Collections.shuffle(input);
        return input;
    }

    /**
     * Returns the input list so it can be used inside a stream step.
     */
    public List<MediaItem> cacheMediaItems(List<MediaItem> items) {
        for (MediaItem item : items) {
            mMediaItemCache.put(item.videoId, item);
        }
        return items;
    }

    public MediaItem getFromMediaItemCache(int videoId) {
        return mMediaItemCache.get(videoId);
    }

    public boolean mediaItemCacheContains(int videoId) {
        return mMediaItemCache.containsKey(videoId);
    }

    public void cacheMediaItem(int videoId, MediaItem mediaItem) {
        mMediaItemCache.put(videoId, mediaItem);
    }

    void cacheMediaItem(MediaItem mediaItem) {
        mMediaItemCache.put(mediaItem.videoId, mediaItem);
    }

    /**
     * Live key set; removing from it removes the item from the cache.
     */
    public Set<Integer> cacheMediaItemIds() {
        return mMediaItemCache.keySet();
    }

    public void clearMediaCache() {
        mMediaItemCache.clear();
    }

    /**
     * Caches every fetched item, available or not, then keeps those available at the time this
     * method is called; any error, including from resolveBillingItems, gives an empty list.
     */
    public Observable<List<MediaItem>> getLiveNowVideosForChannel(int channelId,
            MediaSummaryPresenter mediaSummaryPresenter) {
        // Captured once, at call time, so a later resubscription still filters against this
        // instant.
        final DateTime now = DateTime.now();
        return mediaSummaryPresenter
                .resolveBillingItems(mMediaApi.getLiveVideosForChannel(channelId, 100, "dateAvailability")
                        .map(MediaItem::fromResponses)
                        .doOnNext(this::cacheMediaItems)
                        .flatMap(Observable::fromIterable)
                        .filter(m -> m.isAvailableAt(now))
                        .toList()
                        .toObservable())
                .onErrorReturnItem(Collections.emptyList());
    }
}
