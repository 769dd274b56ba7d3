/*
 * Base presenter for channel screens; it holds the media API from ServiceLocator and a helper, and
 * posts to the locator's bus. It loads a channel's calendar items, posting a CalendarMessage of
 * type -2 and then type 1, or only -2 on failure. It also looks up a channel by id and posts a
 * ChannelSummaryMessage of type 4, or type 5 with R.string.unknown_link on failure.
 */
package au.com.dallazo.media.presenter;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.net.media.MediaApi;
import au.com.dallazo.net.media.MediaApiHelper;
import au.com.dallazo.util.RxUtils;

import io.reactivex.ObservableTransformer;

import java.util.List;

class ChannelPresenter<T extends BaseMessage> extends BasePresenter<T> {
    private static final String tag = "ChannelPresenter";

    protected final MediaApi mediaApi;
    protected final MediaApiHelper mediaApiHelper;

    ChannelPresenter(ServiceLocator serviceLocator, MediaApiHelper mediaApiHelper) {
        super(serviceLocator.bus);
        this.mediaApi = serviceLocator.mediaApi;
        this.mediaApiHelper = mediaApiHelper;
    }

    @Override
    public final void onDetach() {

    }

    final void loadItemsForCalendar(int channelId, ObservableTransformer<List<MediaItem>, List<MediaItem>> transformer) {
        mediaApiHelper.getItemsForCalendar(channelId)
                .compose(transformer)
                .subscribe(this::onCalendarLoaded, this::onCalendarError);
    }

    private void onCalendarLoaded(List<MediaItem> items) throws Exception {
        // T is erased, so this cast is unchecked: subclasses get a CalendarMessage whatever their
        // T is.
        this.postMessage((T) new CalendarMessage());
        this.postMessage((T) new CalendarMessage(items));
    }

    private void onCalendarError(Throwable t) throws Exception {
        this.postMessage((T) new CalendarMessage());
    }

    public void loadChannel(int channelId) {
        this.mediaApiHelper.getChannel(channelId).compose(RxUtils.singleSchedulers())
                .subscribe(this::onChannelLoaded, (Throwable t) -> this.onChannelError(t));
    }

    private void onChannelLoaded(Channel channel) throws Exception {
        // The same erasure means CalendarPresenter also posts this ChannelSummaryMessage.
        this.postMessage((T) new ChannelSummaryPresenter.ChannelSummaryMessage(channel));
    }

    private void onChannelError(Throwable t) throws Exception {
        this.postMessage((T) new ChannelSummaryPresenter.ChannelSummaryMessage(5, R.string.unknown_link));
    }
}
