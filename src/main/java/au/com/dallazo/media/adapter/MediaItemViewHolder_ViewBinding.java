/*
 * Fills MediaItemViewHolder's view fields from the row and wires its play button, then undoes both
 * in unbind. The title, thumbnail, play button, progress bar parts and live indicator are required
 * and fail construction when absent. The channel, date, access icon and category label may be
 * missing and are then left null, which is why bind null-checks them. The thumbnail container is
 * looked up with a plain findViewById and is null when absent. A second unbind throws
 * IllegalStateException.
 */
package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MediaItemViewHolder_ViewBinding implements Unbinder {
    private MediaItemViewHolder target;

    /**
     * Kept separately so unbind can still remove the click listener after the holder's field has
     * been cleared.
     */
    private View playButtonView;

    public MediaItemViewHolder_ViewBinding(MediaItemViewHolder target, View source) {
        this.target = target;

        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mChannel = Utils.findOptionalViewAsType(source, R.id.channel, "field 'mChannel'", TextView.class);
        target.mDate = Utils.findOptionalViewAsType(source, R.id.video_carousel_date, "field 'mDate'", TextView.class);
        target.mThumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'mThumbnail'", ImageView.class);
        target.mThumbnailContainer = source.findViewById(R.id.thumbnail_container);
        target.mPremiumIcon = Utils.findOptionalViewAsType(source, R.id.premium_lock_icon, "field 'mPremiumIcon'", ImageView.class);
        target.mCategoryLabel = Utils.findOptionalViewAsType(source, R.id.category_label, "field 'mCategoryLabel'", TextView.class);
        // One expression assigns the same view to the holder field and to playButtonView.
        playButtonView = target.mPlayButton = Utils.findRequiredView(source, R.id.play_button, "field 'mPlayButton' and method 'onPlayClicked'");
        // ButterKnife's debouncing listener forwards the tap to onPlayClicked and filters out
        // repeated clicks in quick succession.
        playButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View v) {
                target.onPlayClicked();
            }
        });
        target.mProgressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'mProgressBar'");
        target.mProgressCompleted = Utils.findRequiredView(source, R.id.progress_bar_completed, "field 'mProgressCompleted'");
        target.mProgressRemaining = Utils.findRequiredView(source, R.id.progress_bar_remaining, "field 'mProgressRemaining'");
        target.mLiveIndicator = Utils.findRequiredView(source, R.id.live_indicator, "field 'mLiveIndicator'");
    }

    @Override
    public void unbind() {
        MediaItemViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTitle = null;
        target.mChannel = null;
        target.mDate = null;
        target.mThumbnail = null;
        target.mThumbnailContainer = null;
        target.mPremiumIcon = null;
        target.mCategoryLabel = null;
        target.mPlayButton = null;
        target.mProgressBar = null;
        target.mProgressCompleted = null;
        target.mProgressRemaining = null;
        target.mLiveIndicator = null;

        // Removing the listener drops the play button's reference to the holder.
        playButtonView.setOnClickListener(null);
        playButtonView = null;
    }
}
