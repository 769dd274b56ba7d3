package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Assigns each annotated MediaItemViewHolder field from the view with the matching id, and wires
 * the play button to onPlayClicked.
 */
public class MediaItemViewHolder_ViewBinding implements Unbinder {
    private MediaItemViewHolder target;

    private View playButtonView;

    public MediaItemViewHolder_ViewBinding(MediaItemViewHolder target, View source) {
        this.target = target;

        target.mTitle = Utils.b(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mChannel = Utils.a(source, R.id.channel, "field 'mChannel'", TextView.class);
        target.mDate = Utils.a(source, R.id.video_carousel_date, "field 'mDate'", TextView.class);
        target.mThumbnail = Utils.b(source, R.id.thumbnail, "field 'mThumbnail'", ImageView.class);
        // Looked up directly, so the field is null when a layout has no thumbnail_container.
        // Carousel type 6 pads this view and needs it present.
        target.mThumbnailContainer = source.findViewById(R.id.thumbnail_container);
        target.mPremiumIcon = Utils.a(source, R.id.premium_lock_icon, "field 'mPremiumIcon'", ImageView.class);
        target.mCategoryLabel = Utils.a(source, R.id.category_label, "field 'mCategoryLabel'", TextView.class);
        // The play button, progress bar parts and live indicator use findRequiredView, so every
        // layout given to this holder must contain them.
        playButtonView = target.mPlayButton = Utils.findRequiredView(source, R.id.play_button, "field 'mPlayButton' and method 'onPlayClicked'");
        // The debouncing listener drops rapid repeat taps, so one tap calls onPlayClicked once.
        playButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void a() {
                target.onPlayClicked();
            }
        });
        target.mProgressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'mProgressBar'");
        target.mProgressCompleted = Utils.findRequiredView(source, R.id.progress_bar_completed, "field 'mProgressCompleted'");
        target.mProgressRemaining = Utils.findRequiredView(source, R.id.progress_bar_remaining, "field 'mProgressRemaining'");
        target.mLiveIndicator = Utils.findRequiredView(source, R.id.live_indicator, "field 'mLiveIndicator'");
    }

}
