/*
 * Shows a list of channels in one row layout. Each entry gets a ChannelItemViewHolder with the
 * channel name label always shown.
 */
package au.com.dallazo.media.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.net.media.Channel;

import java.util.List;

public class ChannelItemsAdapter extends RecyclerView.Adapter {

    private static final String TAG = "ChannelItemsAdapter";

    /**
     * Stored as given, with no copy, and read on every count and bind, so changes the owner makes
     * to this list show up after the RecyclerView is notified.
     */
    private List<Channel> channels;

    public ChannelItemsAdapter(List<Channel> channels) {
        this.channels = channels;
    }

    @Override
    public final int getItemCount() {
        return channels.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View view = inflater.inflate(R.layout.channel_list_item, parent, false);

        return new ChannelItemViewHolder(view, true);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates nothing but ChannelItemViewHolder.
        final ChannelItemViewHolder itemHolder = (ChannelItemViewHolder) holder;
        final Channel channel = channels.get(position);

        itemHolder.bindChannel(channel);
    }
}
