/*
 * Shows one channel followed by its media items. getItemViewType maps position 0 to type 0 and
 * every other position to type 1. onCreateViewHolder builds a ChannelItemViewHolder header for
 * type 0 and a MediaItemViewHolder card for type 1. onBindViewHolder binds the channel to the
 * header and gives each card the media item at its position minus one.
 */
package au.com.dallazo.media.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.media.model.carousel.Carousel;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Channel;

import java.util.List;

public class CompoundChannelCarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<MediaItem> mediaItems;
    private final Channel channel;

    public CompoundChannelCarouselAdapter(
            Channel channel,
            List<MediaItem> mediaItems) {

        this.mediaItems = mediaItems;
        this.channel = channel;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final RecyclerView.ViewHolder holder;

        switch (viewType) {
            case 0:
                final View headerView = inflater.inflate(R.layout.channel_list_item_small, parent, false);

                // The header here hides the channel name label.
                holder = new ChannelItemViewHolder(headerView, false);

                break;

            case 1:
                final int layoutId = Carousel.layoutForType(0);
                final View itemView = inflater.inflate(layoutId, parent, false);

                // Replaces the inflated layout's width with a fixed dimension, so every card in
                // this list has the same width whatever the type 0 carousel layout specifies.
                itemView.getLayoutParams().width =
                        itemView.getResources().getDimensionPixelSize(R.dimen.compound_carousel_media_item_size);

                // Null extras go to the holder's constructor, so playback started from the play
                // button gets no extras.
                holder = new MediaItemViewHolder(itemView, parent.getContext(), null);
                break;

            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int viewType = holder.getItemViewType();
        switch (viewType) {
            case 0:
                ChannelItemViewHolder headerHolder = (ChannelItemViewHolder) holder;

                headerHolder.bindChannel(channel);

                break;

            case 1:
                final MediaItemViewHolder itemHolder = (MediaItemViewHolder) holder;

                // position 0 is the channel header
                itemHolder.bind(position, mediaItems.get(position - 1), null, 0);
                break;

            default:
                throw new IllegalArgumentException("Unknown view type: " + holder.getItemViewType());
        }
    }

    @Override
    public final int getItemCount() {
        // One extra slot for the header: 3 media items give 4 rows, and an empty list still shows
        // the header alone.
        return mediaItems.size() + 1;
    }

    @Override
    public final int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }
}
