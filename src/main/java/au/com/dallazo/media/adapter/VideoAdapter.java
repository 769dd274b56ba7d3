/*
 * Binds a list of media items into rows whose layout is chosen once from the carousel type, and
 * hands each row's content to MediaItemViewHolder. Static helpers used by other adapters are also
 * provided. The thumbnail loaders wait until the row is laid out before picking an image URL for
 * its size. There is also a category label setter, and a recommendation-click event that sends the
 * carousel extras to Firebase Analytics.
 */
package au.com.dallazo.media.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.media.model.carousel.Carousel;
import au.com.dallazo.media.model.carousel.VideoCarousel;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.util.ThumbnailSelector;

import java.util.List;
import java.util.Map;

/**
 * Video adapter renders content based on layout specified through carousel type.
 */
public class VideoAdapter extends RecyclerView.Adapter {
	private static final String TAG = VideoAdapter.class.getSimpleName();
    /**
     * The list is public and held by reference; the item count and each bind read it directly.
     */
    public final List<MediaItem> mediaItems;
    private final int carouselType;
    private Context context;
    /**
     * Stays null unless a carousel is passed in. It is the carousel's own extras map, so the
     * writes made by sendRecommendationClick land in that map too.
     */
    private Map<String, Object> carouselData;

	/**
	 * Build adapter with items and carousel type.
     */
    public VideoAdapter(Context context, List<MediaItem> mediaItems, int type, VideoCarousel optionalCarousel) {
        this.context = context;
        this.mediaItems = mediaItems;
        this.carouselType = type;
        if(null != optionalCarousel) {
            this.carouselData = optionalCarousel.extras;
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout depends only on carouselType, so viewType is ignored and all rows share one
        // layout.
        @LayoutRes int layoutId = Carousel.layoutForType(carouselType);
        View view = inflater.inflate(layoutId, parent, false);

        // The holder receives the context given to the adapter's constructor, not the parent's,
        // together with the shared carousel extras.
        return new MediaItemViewHolder(view, this.context, carouselData);
    }

	/**
	 * Bind view holder to video.
	 */
	@Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MediaItemViewHolder mediaHolder = (MediaItemViewHolder) holder;
        mediaHolder.bind(position, mediaItems.get(position), carouselData, carouselType);
    }

    static void sendRecommendationClick(MediaItem videoItem, int position, Map<String, Object> carouselData) {
        if(null != carouselData) {
            // The position is written into the shared extras before they are added to the event.
            // The event therefore carries this click's position, and the map keeps it for later
            // events. Every extras value must be a String, Integer, Long or Double, or addParams
            // throws.
            carouselData.put("recPosition", position);
            new AnalyticsEventBuilder("recsys_personalized_clicked", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addString("source_content_id", String.valueOf(videoItem.videoId))
                    .addParams(carouselData)
                    .addString("content_type", "video")
                    .addString("method", "view")
                    .addString("item_category", String.valueOf(videoItem.channelId))
                    .log();
        }
    }

    static void setCategoryLabel(MediaItem video, TextView mCategoryLabel) {
        if(mCategoryLabel != null) {
            if (video.categories != null && !video.categories.isEmpty()) {
                // Only the first category is used. With no categories the label is hidden.
                mCategoryLabel.setText(video.categories.get(0).toUpperCase());
                mCategoryLabel.setVisibility(View.VISIBLE);
            } else {
                mCategoryLabel.setVisibility(View.GONE);
            }
        }
    }

    public static void bindThumbnail(MediaItem video, ImageView mThumbnail, View itemView, int slotMillis) {
        // Only delegates; slotMillis passes unchanged to ThumbnailSelector.pickThumbnail.
        bindThumbnailAsync(video, mThumbnail, itemView, slotMillis);
    }

    /**
     * Bind channel image in view holder to channel.
     */
    public static void bindChannelImage(Channel channel, ImageView mThumbnail, View itemView) {
        // Posting defers the load until the view has been laid out. The width and height used to
        // pick the image URL are then its measured size, not the zero it can report at bind time.
        itemView.post(() -> loadChannelImage(itemView, channel, mThumbnail));
    }

    private static void loadChannelImage(View itemView, Channel channel, ImageView mThumbnail) {
        String imageUrl = Channel.getChannelImageUrl(itemView.getWidth(), itemView.getHeight(), channel);
        // When no URL is returned for the size, the thumbnail is hidden instead of loaded.
        if (imageUrl != null) {
            MediaUIUtils.loadImage(mThumbnail, imageUrl);
        } else {
            mThumbnail.setVisibility(View.GONE);
        }
    }

    /**
     * Bind channel thumbnail in view to channel.
     */
    public static void bindChannelThumbnail(Channel channel, ImageView mThumbnail, View itemView) {
        itemView.post(() -> loadChannelThumbnail(channel, itemView, mThumbnail));
    }

    private static void loadChannelThumbnail(Channel channel, View itemView, ImageView mThumbnail) {
        // Unlike loadChannelImage, this passes the URL from ThumbnailSelector to loadImage without
        // a null check.
        String imageUrl = ThumbnailSelector.channelThumbnail(channel, itemView.getWidth(), itemView.getHeight());
        MediaUIUtils.loadImage(mThumbnail, imageUrl);
    }

    static void bindThumbnailAsync(MediaItem video, ImageView mThumbnail, View itemView, int slotMillis) {
        itemView.post(() -> loadThumbnail(video, itemView, slotMillis, mThumbnail));
    }

    private static void loadThumbnail(MediaItem video, View itemView, int slotMillis, ImageView mThumbnail) {
        // The size is read when the posted task runs, as in the channel loaders. The URL choice
        // also takes slotMillis.
        String imageUrl = ThumbnailSelector.pickThumbnail(video, itemView.getWidth(), itemView.getHeight(), slotMillis);
        MediaUIUtils.loadImage(mThumbnail, imageUrl);
    }

    @Override
    public final int getItemCount() {
        return mediaItems.size();
    }
}
