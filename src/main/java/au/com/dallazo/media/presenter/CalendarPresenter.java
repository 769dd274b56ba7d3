/*
 * Loads calendar entries and posts them as CalendarMessage objects. A single calendar id goes
 * through the inherited loadItemsForCalendar. For a category, the presenter resolves the
 * category's channel ids, fetches their calendar items and pairs each item with its Channel from
 * the channel map. The pairs are collected into one list. Success posts a -2 message and then a
 * type 2 message with the pairs; failure posts a -3 message.
 */
package au.com.dallazo.media.presenter;

import android.util.Pair;

import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Category;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.util.RxUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import java.util.List;
import java.util.Map;

public class CalendarPresenter extends ChannelPresenter<CalendarMessage> {
    private static final String tag = "CalendarPresenter";

    public CalendarPresenter(ServiceLocator serviceLocator) {
        super(serviceLocator, serviceLocator.mediaApiHelper);
    }

    public final void loadCalendarItems(int calendarId) {
        loadItemsForCalendar(calendarId, RxUtils.observableSchedulers());
    }

    public final void loadCategoryCalendar(Category category) {
        subscribeCategoryCalendar(category, RxUtils.observableSchedulers());
    }

    private void subscribeCategoryCalendar(
            Category category,
            ObservableTransformer<List<Pair<MediaItem,Channel>>, List<Pair<MediaItem,Channel>>> transformer) {
        fetchCalendarForCategory(category)
                .compose(transformer)
                .subscribe(this::onCalendarLoaded, this::onChannelError);
    }

    /**
     * The -2 message is posted before the data message, so for any one load the two arrive in that
     * order.
     */
    private void onCalendarLoaded(List<Pair<MediaItem,Channel>> items) throws Exception {
        postMessage(new CalendarMessage());
        postMessage(new CalendarMessage(items, (byte) 0));
    }

    /**
     * This is separate from ChannelPresenter's private handler of the same name. Here a failure
     * posts a -3 CalendarMessage, which ends the progress and shows the error.
     */
    private void onChannelError(Throwable t) throws Exception {
        postMessage(new CalendarMessage(-3, R.string.something_went_wrong));
    }

    private Observable<List<Pair<MediaItem,Channel>>> fetchCalendarForCategory(Category category) {
        // flatMap merges the per-item lookups, so the pairs need not keep the items' order; toList
        // waits for all of them and emits a single list.
        return mediaApiHelper
                .getCalendarItems(mediaApiHelper.getChannelIdsForCategory(category))
                .flatMap(this::pairWithChannel).toList().toObservable();
    }

    /**
     * Calls getChannelMap once for each calendar item.
     */
    private ObservableSource pairWithChannel(MediaItem item) throws Exception {
        return this.mediaApiHelper.getChannelMap()
                .map(channels -> pairItemWithChannel(item, channels)).toObservable();
    }

    private static Pair pairItemWithChannel(MediaItem item, Map channels) throws Exception {
        // Map.get returns null for an unknown channelId, so such an item is paired with a null
        // Channel rather than dropped.
        return Pair.create(item, channels.get(item.channelId));
    }
}
