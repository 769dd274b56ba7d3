/*
 * Builds the carousels for a category screen, or looks up a category by id, and posts the result
 * as CategoryMessage objects. buildCategoryCarousels zips five sources that all start from the
 * category's channel ids: a summary of promos, featured videos and content; a live-now list; a
 * calendar carousel; a channel list; and category carousels taken from the cache or a fresh load.
 * The loading flag lets only one carousel load run at a time, and both result handlers clear it.
 * The message types used are 1 for carousels, 3 for a found category, 4 for an unknown one, and -2
 * with R.string.requesting.
 */
package au.com.dallazo.media.presenter;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.model.carousel.CalendarCarousel;
import au.com.dallazo.media.model.carousel.Carousel;
import au.com.dallazo.media.model.carousel.ChannelListCarousel;
import au.com.dallazo.media.model.carousel.VideoCarousel;
import au.com.dallazo.media.model.media.CarouselCache;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Category;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.net.media.MediaApi;
import au.com.dallazo.net.media.MediaApiHelper;
import au.com.dallazo.net.media.VideoResponse;
import au.com.dallazo.util.RxUtils;

import com.squareup.otto.Bus;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class CategoryPresenter extends BasePresenter<CategoryPresenter.CategoryMessage> {
    private static final String tag = "CategoryPresenter";

    /**
     * Taken from categoryHelper; its channelCarousels list is the cached source of category
     * carousels.
     */
    private final CarouselCache carouselCache;
    final MediaApiHelper categoryHelper;
    private final MediaApi mediaApi;
    /**
     * Set once a carousel load is subscribed and cleared in onCarouselsLoaded or onCarouselsError;
     * while it is set, loadCategory does nothing.
     */
    private boolean loading;

    public CategoryPresenter(Bus bus, MediaApi mediaApi, MediaApiHelper categoryHelper) {
        super(bus);
        this.categoryHelper = categoryHelper;
        carouselCache = categoryHelper.getCarouselCache();
        this.mediaApi = mediaApi;
    }

    @Override
    public final void onDetach() {

    }

    public final void loadCategory(Category category) {
        // A call made while a load is pending is dropped, not queued.
        if (!loading)
        {
            subscribeCategory(category, RxUtils.observableSchedulers());
            loading = true;
        }
    }

    public final void loadCategoryById(final int id) {
        // Success posts type 3 with the Category; any failure posts type 4 with
        // R.string.unknown_link, and the id does not go into the message.
        this.categoryHelper.getCategory(id).compose(RxUtils.singleSchedulers())
                .subscribe(this::onCategoryLoaded, (Throwable t) -> this.onCategoryError(id, t));
    }

    private void onCategoryLoaded(Category category) throws Exception {
        this.postMessage(new CategoryMessage(3, category));
    }

    private void onCategoryError(int categoryId, Throwable t) throws Exception {
        this.postMessage(new CategoryMessage(4, R.string.unknown_link));
    }

    private void subscribeCategory(Category category, ObservableTransformer<List<Carousel>, List<Carousel>> transformer) {
        this.buildCategoryCarousels(category).compose(transformer).subscribe(
                (List<Carousel> carousels) -> this.onCarouselsLoaded(carousels),
                (Throwable t) -> this.onCarouselsError(t));
    }

    private void onCarouselsLoaded(List<Carousel> carousels) throws Exception {
        this.loading = false;
        this.postMessage(new CategoryMessage(-2, R.string.requesting));
        this.postMessage(new CategoryMessage(carousels));
    }

    private void onCarouselsError(Throwable t) throws Exception {
        // A failure posts only the -2 message; no carousel list is sent.
        this.loading = false;
        this.postMessage(new CategoryMessage(-2, R.string.requesting));
    }

    private Observable<List<MediaItem>> fetchSummaryItems(Observable<List<Integer>> channels) {
        // concatWith subscribes to each source only after the previous one completes, and take(5)
        // stops after five items. For example, two promos and twenty featured videos give the two
        // promos and the first three videos, and the content request is never made. A content
        // failure yields no content items, but promo or featured failures are not caught here.
        // Each flatMap subscribes to channels separately.
        Observable content = channels.flatMap(this::fetchPromos)
                .concatWith(channels.flatMap(this::fetchFeaturedVideos))
                .concatWith(channels.flatMap(this::fetchContent)
                        .map(MediaItem::fromResponses).onErrorReturnItem(Collections.emptyList())
                        .flatMap(Observable::fromIterable))
                .take(5);
        // The up to five items go through resolveBillingItems as one list.
        return MediaSummaryPresenter.getInstance(ServiceLocator.requireInstance())
                .resolveBillingItems(content.toList().toObservable());
    }

    private ObservableSource<MediaItem> fetchPromos(List channels) throws Exception { return MediaApiHelper.getPromosForChannels(this.mediaApi, channels); }

    private ObservableSource<MediaItem> fetchFeaturedVideos(List<Integer> channels) throws Exception { return MediaApiHelper.getFeaturedVideosForChannels(channels, 20, this.mediaApi).flatMap(Observable::fromIterable); }

    private ObservableSource<List<VideoResponse>> fetchContent(List channels) throws Exception {
        // fetchLiveNowContent makes the same request with "205" in place of "201".
        return this.mediaApi.getContent("201", MediaApiHelper.toCommaSeparatedList(channels), 10, "dateAvailability");
    }

    private Observable<List<Carousel>> buildCategoryCarousels(Category category) {
        Observable<List<Integer>> channels = this.categoryHelper.getChannelIdsForCategory(category);
        // zip emits only after every one of the five sources has emitted, and an error in any of
        // them fails the whole result.
        return Observable.zip(
                this.fetchSummaryItems(channels).map(CategoryPresenter::createVideoCarousel),
                this.fetchLiveNowItems(channels).map(CategoryPresenter::createLiveCarousel),
                this.categoryHelper.getCalendarCarousel(channels, category),
                channels.flatMap(this::fetchChannelListCarousel),
                this.fetchFilteredCarousels(category).toObservable(),
                (Carousel summaryCarousel, VideoCarousel liveCarousel, CalendarCarousel calendarCarousel,
                        ChannelListCarousel channelList, List carousels)
                        -> this.combineCarousels(summaryCarousel, liveCarousel, calendarCarousel, channelList, carousels));
    }

    private static Carousel createVideoCarousel(List summaries) throws Exception { return new VideoCarousel(1, null, summaries); }

    private static VideoCarousel createLiveCarousel(List items) throws Exception { return new VideoCarousel(0, null, "LIVE", items); }

    /**
     * The output order is summary, live, channel list, calendar, then the filtered carousels. The
     * first four are added only when getItemCount() is above zero; the filtered ones are added as
     * they come.
     */
    private List combineCarousels(Carousel summaryCarousel, VideoCarousel liveCarousel, CalendarCarousel calendarCarousel, ChannelListCarousel channelList, List carousels) throws Exception {
        List<Carousel> combined = new ArrayList<>();
        addIfNotEmpty(combined, summaryCarousel);
        addIfNotEmpty(combined, liveCarousel);
        addIfNotEmpty(combined, channelList);
        addIfNotEmpty(combined, calendarCarousel);
        combined.addAll(carousels);
        return combined;
    }

    private Maybe<List<VideoCarousel>> fetchFilteredCarousels(Category category) {
        // Loads every carousel through MediaSummaryPresenter.loadCarousels and keeps those whose
        // channel is in the category.
        Single<List<VideoCarousel>> fetched = Single.fromObservable(
                MediaSummaryPresenter.loadCarousels(ServiceLocator.requireInstance())
                        .flatMap(Observable::fromIterable)
                        .filter(c -> isCarouselInCategory(category, c))
                        .toList().toObservable());
        // The cached carousels are passed to firstAvailable ahead of the fresh load; firstElement
        // makes the result a Maybe of at most one list.
        return RxUtils.firstAvailable(this.fetchCachedCategoryCarousels(category), fetched).firstElement();
    }

    private static boolean isCarouselInCategory(Category category, VideoCarousel c) throws Exception {
        return MediaApiHelper.isInCategory(c.channel, category);
    }

    private Maybe<List<VideoCarousel>> fetchCachedCategoryCarousels(Category category) {
        // An empty filtered list becomes an empty Maybe rather than a Maybe holding an empty list.
        return this.getCachedCarousels().toObservable()
                .flatMap(Observable::fromIterable)
                .filter(c -> matchesCategory(category, c))
                .toList().toMaybe().flatMap(CategoryPresenter::toMaybe);
    }

    private static boolean matchesCategory(Category category, VideoCarousel c) throws Exception {
        return MediaApiHelper.isInCategory(c.channel, category);
    }

    private static MaybeSource toMaybe(List c) throws Exception {
        return c.isEmpty() ? Maybe.empty() : Maybe.just(c);
    }

    private Maybe<List<VideoCarousel>> getCachedCarousels() {
        return !this.carouselCache.channelCarousels.isEmpty() ? Maybe.just(this.carouselCache.channelCarousels) : Maybe.empty();
    }

    private ObservableSource<? extends ChannelListCarousel> fetchChannelListCarousel(final List<Integer> channels) {
        // A real list is built only for more than two channel ids. With three ids, the loaded
        // channels are filtered down to those three. With one or two, the carousel is built with
        // null and is kept only if its getItemCount() is above zero.
        return channels.size() > 2
                ? MediaSummaryPresenter.getInstance(ServiceLocator.requireInstance())
                .loadChannels().flatMap(Observable::fromIterable)
                .filter(c -> isChannelInList(channels, c))
                .toList().toObservable().map(CategoryPresenter::createChannelListCarousel)
                : Observable.just(new ChannelListCarousel(null));
    }

    private static boolean isChannelInList(List channels, Channel c) throws Exception {
        return channels.contains(c.getChannelId());
    }

    private static ChannelListCarousel createChannelListCarousel(List c) throws Exception { return new ChannelListCarousel(c); }

    private static void addIfNotEmpty(List<Carousel> carousels, Carousel c) {
        if (c.getItemCount() > 0)
            carousels.add(c);
    }

    private Observable<List<MediaItem>> fetchLiveNowItems(
            Observable<List<Integer>> channels) {
        // The time is read once, when the pipeline is built, so every item is tested against the
        // same instant.
        DateTime now = DateTime.now();
        // Any failure upstream becomes an empty list, so a live-now fetch error does not fail the
        // zip.
        return channels
                .flatMap(this::fetchLiveNowContent)
                .map(MediaItem::fromResponses).flatMap(Observable::fromIterable)
                .filter(i -> isLiveNow(now, i)).toList().toObservable()
                .doOnError(e -> logLiveNowError(channels, e))
                .onErrorReturnItem(Collections.emptyList());
    }

    private ObservableSource<List<VideoResponse>> fetchLiveNowContent(List channels) throws Exception {
        return this.mediaApi.getContent("205", MediaApiHelper.toCommaSeparatedList(channels), 10, "dateAvailability");
    }

    private static boolean isLiveNow(DateTime now, MediaItem i) throws Exception {
        return i.isAvailableAt(now);
    }

    private static void logLiveNowError(Observable channels, Throwable e) throws Exception {
        new StringBuilder("API failure fetching category live now items for ").append(channels).append(": ")
                .append(e.getMessage());
    }

    public static class CategoryMessage
            extends BaseMessage {
        /**
         * Set only by the type 1 constructor; category is set only by the constructor that takes a
         * Category, and unset fields stay null.
         */
        public List<Carousel> carousels;
        public Category category;

        private CategoryMessage(List<Carousel> carousels) {
            super(1);
            this.carousels = carousels;
        }

        public CategoryMessage(int type, Category category) {
            super(type);
            this.category = category;
        }

        private CategoryMessage(int type, int errorMessage) {
            super(type, errorMessage);
        }
    }
}
