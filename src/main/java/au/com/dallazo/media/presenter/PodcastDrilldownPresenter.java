/*
 * Fetches the media items of one channel and posts them on the bus. A single shared instance calls
 * MediaApi and converts the responses with MediaItem.fromResponses. On success it posts an
 * argument-less message and then one carrying the list; failures are only logged, so no message is
 * posted for them.
 */
package au.com.dallazo.media.presenter;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.net.media.MediaApi;
import au.com.dallazo.util.RxUtils;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;

import java.util.List;

public class PodcastDrilldownPresenter extends BasePresenter<PodcastDrilldownPresenter.PodcastDrilldownMessage> {
    private static final String TAG = "PodcastDrilldownPresenter";

    public static class PodcastDrilldownMessage extends BaseMessage {
        /**
         * Null in the argument-less form, which passes -2 and the requesting string to
         * BaseMessage.
         */
        public List<MediaItem> episodes;

        public PodcastDrilldownMessage(List<MediaItem> episodes) {
            super(1);
            this.episodes = episodes;
        }

        public PodcastDrilldownMessage() {
            super(-2, R.string.requesting);
        }
    }

    private final MediaApi mediaApi;

    /**
     * Created by the first getInstance call; later calls ignore their locator and return this same
     * object.
     */
    private static PodcastDrilldownPresenter instance;

    private PodcastDrilldownPresenter(ServiceLocator locator) {
        super(locator.bus);
        this.mediaApi = locator.mediaApi;
    }

    public static PodcastDrilldownPresenter getInstance(ServiceLocator locator) {
        if (instance == null) {
            instance = new PodcastDrilldownPresenter(locator);
        }
        return instance;
    }

    private Observable<List<MediaItem>> fetchEpisodes(int channelId) {
        // Passes -1 and the sort key exactly as given, then maps each emitted response list to
        // MediaItems.
        return mediaApi.getMediaItemsForChannel(channelId, -1, "-dateAvailability")
                .map(MediaItem::fromResponses);
    }

    /**
     * Load the episodes associated with a Podcast.
     *
     * @param channel The podcast to load for.
     */
    public final void loadEpisodes(Channel channel) {
        loadEpisodesWith(channel, RxUtils.observableSchedulers());
    }

    /**
     * Load the episodes of a channel, applying the given transformer to the stream.
     *
     * @param channel     The channel to load content for
     * @param transformer The transformer to apply, usually {@link RxUtils.observableSchedulers()}.
     */
    private void loadEpisodesWith(Channel channel, ObservableTransformer<List<MediaItem>, List<MediaItem>> transformer) {
        // The transformer is composed before subscribe, so the callbacks run on whatever
        // schedulers it sets.
        fetchEpisodes(channel.getChannelId())
                .compose(transformer)
                .subscribe(this::onEpisodesLoaded,
                        throwable -> Log.e(TAG, "Failed to load episodes", throwable));
    }

    /**
     * The same two-message order as the preferences presenter: the argument-less message first,
     * the episode list second.
     */
    private void onEpisodesLoaded(List<MediaItem> episodes) {
        postMessage(new PodcastDrilldownMessage());
        postMessage(new PodcastDrilldownMessage(episodes));
    }



    @Override
    public final void onDetach() {
    }


}
