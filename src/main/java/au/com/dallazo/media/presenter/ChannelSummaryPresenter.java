/*
 * Loads the sections of a channel screen and posts each one as a message. For a Channel it starts,
 * in this order, top picks (type 2), the inherited calendar load, and then media items (type 1) or
 * radio items (type 3), chosen by channel type. Top picks and media items pass through
 * BillingPresenter with the stored country. Each section posts -2 and then its data, or only -2 on
 * failure.
 */
package au.com.dallazo.media.presenter;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.billing.BillingPresenter;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.net.media.MediaApiHelper;
import au.com.dallazo.util.Optional;
import au.com.dallazo.util.RxUtils;
import au.com.dallazo.util.SharedPrefManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import java.util.Collections;
import java.util.List;

public class ChannelSummaryPresenter extends ChannelPresenter<ChannelSummaryPresenter.ChannelSummaryMessage> {
    private static final String tag = "ChannelSummaryPresenter";

    private final ServiceLocator serviceLocator;
    private final SharedPrefManager prefManager;

    public ChannelSummaryPresenter(ServiceLocator serviceLocator) {
        super(serviceLocator, serviceLocator.mediaApiHelper);
        this.serviceLocator = serviceLocator;
        this.prefManager = serviceLocator.prefManager;
    }

    public final void loadChannel(Channel channel) {
        // Overloads the inherited loadChannel(int), which looks up the channel itself.
        loadChannelContent(channel.getChannelId(), channel.getChannelType(), RxUtils.observableSchedulers());
    }

    private void loadChannelContent(int channelId, int channelType, ObservableTransformer<List<MediaItem>, List<MediaItem>> transformer) {
        loadTopPicks(channelId, transformer);
        // Both loads are subscribed before the switch, so an unsupported type throws after they
        // have already started.
        this.loadItemsForCalendar(channelId, transformer);
        // Channel types -5000 and 1289 list the channel's media items, 1290 lists its radio items.
        switch (channelType) {
            case -5000:
            case 1289:
                this.loadChannelMediaItems(channelId, transformer);
                break;
            case 1290:
                this.loadRadioChannelItems(channelId, transformer);
                break;
            default:
                throw new RuntimeException("Unsupported channel type: " + channelType);
        }
    }

    private void loadChannelMediaItems(int channelId, ObservableTransformer<List<MediaItem>, List<MediaItem>> transformer) {
        Observable items = this.mediaApi.getMediaItemsForChannel(channelId, 0, "-dateAvailability")
                .map(MediaItem::fromResponses);
        // flatMap applies billing again for each country value emitted; a media fetch failure is
        // not replaced by an empty list and goes to onChannelError.
        subscribeSummary(transformer, RxUtils.observeStoredCountry(prefManager)
                        .flatMap(optional -> this.fetchItemsWithBilling(items, optional)),
                1);
    }

    private ObservableSource fetchItemsWithBilling(Observable items, Optional country) throws Exception {
        // An absent country reaches applyBilling as null.
        return this.applyBilling((String)country.getOrNull(), items);
    }

    private void loadRadioChannelItems(int channelId, ObservableTransformer<List<MediaItem>, List<MediaItem>> transformer) {
        subscribeSummary(transformer, this.mediaApi.getRadioChannelItems(channelId)
                        .map(MediaItem::fromResponses),
                3);
    }

    private void loadTopPicks(int channelId, ObservableTransformer<List<MediaItem>, List<MediaItem>> transformer) {
        subscribeSummary(transformer, this.fetchTopPicks(channelId), 2);
    }

    private void subscribeSummary(ObservableTransformer<List<MediaItem>, List<MediaItem>> transformer,
                                  Observable<List<MediaItem>> items, int messageResultType) {
        // All three sections share these handlers, and messageResultType tells their results
        // apart.
        items.compose(transformer).subscribe(
                (List<MediaItem> result) -> this.onSummaryLoaded(messageResultType, result),
                (Throwable t) -> this.onChannelError(t));
    }

    private void onSummaryLoaded(int messageResultType, List<MediaItem> items) throws Exception {
        this.postMessage(new ChannelSummaryMessage(-2, R.string.requesting));
        this.postMessage(new ChannelSummaryMessage(messageResultType, items));
    }

    private void onChannelError(Throwable t) throws Exception {
        // Unlike the base class's loadChannel failure, which posts type 5, a section failure here
        // posts only -2.
        this.postMessage(new ChannelSummaryMessage(-2, R.string.requesting));
    }

    private Observable<List<MediaItem>> fetchTopPicks(int channelId) {
        // distinct drops repeated items and take(5) keeps the first five, so seven picks with two
        // repeats give five distinct items. A fetch error becomes an empty list rather than an
        // error.
        Observable items = MediaApiHelper.getTopPicksForChannel(channelId, this.mediaApi, this.serviceLocator)
                .distinct().take(5).toList().toObservable()
                .onErrorReturnItem(Collections.emptyList());
        return RxUtils.observeStoredCountry(prefManager)
                .flatMap(optional -> this.fetchTopPicksWithBilling(items, optional));
    }

    private ObservableSource fetchTopPicksWithBilling(Observable items, Optional country) throws Exception {
        return this.applyBilling((String)country.getOrNull(), items);
    }

    private Observable<List<MediaItem>> applyBilling(String country, Observable<List<MediaItem>> items) {
        return BillingPresenter.getInstance(this.serviceLocator).
                applyMediaItemAccess(country, items);
    }

    public static class ChannelSummaryMessage
            extends BaseMessage {
        public List<MediaItem> mediaItems;
        public Channel channel;

        public ChannelSummaryMessage(Channel channel) {
            super(4);
            this.channel = channel;
        }

        /**
         * Private, so only this presenter posts media item lists; types 1, 2 and 3 mark the
         * section.
         */
        private ChannelSummaryMessage(int messageType, List<MediaItem> mediaItems) {
            super(messageType);
            this.mediaItems = mediaItems;
        }

        public ChannelSummaryMessage(int messageType, int errorMessage) {
            super(messageType, errorMessage);
        }
    }
}
