/*
 * Binds one Channel to a list row. It sets an optional name label, and picks a status label and
 * background from the channel's access level. It also sets a tap that opens the channel summary
 * screen and a thumbnail fetched with Glide. The constructor fixes whether the name is shown and
 * fills the view fields, so bindChannel can run again each time the holder is recycled. The
 * thumbnail load is posted to the view and runs after bindChannel returns.
 */
package au.com.dallazo.media.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.activity.ChannelSummaryActivity;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.util.AppUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

class ChannelItemViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "ChannelItemViewHolder";

    /**
     * Set once per holder; when false, every bind hides the name label with GONE so it takes no
     * space in the row.
     */
    private final boolean showChannelLabel;

    @BindView(R.id.channel_list_label)
    TextView mChannelLabel;
    @BindView(R.id.channel_list_premium_label)
    TextView mPremiumLabel;
    @BindView(R.id.channel_list_thumbnail)
    ImageView mThumbnail;

    ChannelItemViewHolder(final View itemView, final boolean showChannelLabel) {
        super(itemView);

        this.showChannelLabel = showChannelLabel;

        // Fills the three view fields from itemView; bindChannel dereferences them, so it must not
        // run before this call.
        ButterKnife.bind(this, itemView);
    }

    final void bindChannel(final Channel channel) {

        if (showChannelLabel) {
            String channelName = channel.getChannelName();
            // A null name is shown as empty text, so a recycled row never keeps the previous
            // channel's name.
            if (channelName == null) {
                channelName = "";
            }

            mChannelLabel.setText(channelName);
        } else {
            mChannelLabel.setVisibility(View.GONE);
        }

        itemView.setOnClickListener(v -> openChannelSummary(channel, v));

        // Access state 3 is checked before the subscription flag. Both branches show the label and
        // the premium background, and differ only in the text and the flag passed to
        // AppUtils.setLockIcon.
        final boolean premium = channel.getEntitlementsAccessLevel()
                .getAccessState() == 3;
        if (premium) {
            mPremiumLabel.setVisibility(View.VISIBLE);
            mPremiumLabel.setText(R.string.premium);
            AppUtils.setLockIcon(mPremiumLabel, true);
            mThumbnail.setBackgroundResource(R.drawable.channel_carousel_background_premium);
        } else if (channel.getEntitlementsAccessLevel().hasSubscription()) {
            mPremiumLabel.setVisibility(View.VISIBLE);
            mPremiumLabel.setText(R.string.purchased);
            AppUtils.setLockIcon(mPremiumLabel, false);
            mThumbnail.setBackgroundResource(R.drawable.channel_carousel_background_premium);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so rows with and without a label
            // line up the same way.
            mPremiumLabel.setVisibility(View.INVISIBLE);
            mThumbnail.setBackgroundResource(R.drawable.channel_carousel_background);
        }

        // The requested size is 70% of the thumbnail's current pixel size, rounded down by the int
        // cast: 200x100 gives 140x70, and a view not yet laid out gives 0x0.
        int targetWidth = (int) (mThumbnail.getWidth() * 0.7);
        int targetHeight = (int) (mThumbnail.getHeight() * 0.7);

        final String imageUrl = Channel.getChannelImageUrl(targetWidth, targetHeight, channel);

        if (imageUrl != null) {
            mThumbnail.setVisibility(View.VISIBLE);
            // Posting defers the Glide call to the view's message queue, which is why
            // loadThumbnail checks the context again when it finally runs.
            mThumbnail.post(() -> loadThumbnail(imageUrl));
        } else {
            mThumbnail.setVisibility(View.GONE);
        }
    }

    private static void openChannelSummary(
            final Channel channel,
            final View view) {

        final Intent intent = ChannelSummaryActivity.createIntent(
                channel, view.getContext(), ChannelSummaryActivity.class);
        view.getContext().startActivity(intent);
    }

    private void loadThumbnail(final String imageUrl) {
        Context context = mThumbnail.getContext();

        // When MediaUIUtils reports the context as not alive, the load is skipped and the
        // thumbnail keeps whatever it showed before.
        if (!MediaUIUtils.isContextAlive(context)) {
            return;
        }

        Glide
                .with(context)
                .load(imageUrl)
                .into(mThumbnail);
    }
}
