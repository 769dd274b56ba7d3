/*
 * Lists podcast channels, one row per channel, each built from the podcast_carousel_item layout.
 * Binding a row sets a click listener that opens the channel's summary screen. If the label view
 * exists, it also shows the first category in uppercase. Thumbnail loading is handed to
 * VideoAdapter, which waits until the row is laid out so the image can be picked for its size.
 */
package au.com.dallazo.media.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.media.activity.ChannelSummaryActivity;
import au.com.dallazo.media.activity.PodcastDrilldownActivity;
import au.com.dallazo.net.media.Channel;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

class PodcastChannelsAdapter extends RecyclerView.Adapter {

    /**
     * The list is held by reference; getItemCount and binding read it directly.
     */
    private List<Channel> channels;

    class PodcastChannelsViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.thumbnail)
        ImageView mThumbnail;

        @BindView(R.id.category_label)
        TextView mCategoryLabel;

        public PodcastChannelsViewHolder(@NonNull View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    PodcastChannelsAdapter(List<Channel> channels) {
        this.channels = channels;
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.podcast_carousel_item, parent, false);
        return new PodcastChannelsViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        PodcastChannelsViewHolder viewHolder = (PodcastChannelsViewHolder) holder;
        Channel channel = this.channels.get(position);

        viewHolder.itemView.setOnClickListener(view -> {
            openChannel(channel, view);
        });

        if (viewHolder.mCategoryLabel != null) {
            // A null or empty category list hides the label. Otherwise only the first category's
            // display name is shown, uppercased with the default locale, so "news" becomes "NEWS".
            if (channel.getCategories() != null && !channel.getCategories().isEmpty()) {
                viewHolder.mCategoryLabel.setText(channel.getCategories().get(0).getDisplayName().toUpperCase());
                viewHolder.mCategoryLabel.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mCategoryLabel.setVisibility(View.GONE);
            }
        }

        VideoAdapter.bindChannelThumbnail(channel, viewHolder.mThumbnail, viewHolder.itemView);
    }

    private static void openChannel(Channel channel, View view) {
        // The intent comes from ChannelSummaryActivity.createIntent with PodcastDrilldownActivity
        // as the target class, and it is started from the tapped view's context.
        Intent intent = ChannelSummaryActivity.createIntent(channel, view.getContext(), PodcastDrilldownActivity.class);
        view.getContext().startActivity(intent);
    }

    @Override
    public final int getItemCount() {
        return channels.size();
    }
}
