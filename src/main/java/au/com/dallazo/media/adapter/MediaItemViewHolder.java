/*
 * Binds one MediaItem to a card and routes taps on it. bind fills the title, channel, date,
 * category label, access icon and thumbnail. It shows a play button only for one schema id and
 * draws a progress bar from the stream's start and end times. bind also stores the item in
 * mediaItem, which the play button handler reads later. A tap either goes through access-state
 * checks that post a message on the shared bus or start playback, or opens the video detail
 * screen. Several views may be absent from the layout and are null-checked before use.
 */
package au.com.dallazo.media.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.activity.MediaSummaryActivity;
import au.com.dallazo.media.activity.VideoDetailActivity;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.media.presenter.MediaSummaryPresenter;
import au.com.dallazo.util.ThumbnailSelector;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;

class MediaItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Context given at construction; the play button uses it, while taps on the card use the
     * tapped view's context.
     */
    private Context context;
    /**
     * Extras from the constructor reach only playMediaItem; card taps use the extras passed to
     * bind instead.
     */
    private Map<String, Object> extras;

    @BindView(R.id.thumbnail_container)
    View mThumbnailContainer;
    @BindView(R.id.thumbnail)
    ImageView mThumbnail;
    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.channel)
    TextView mChannel;
    @BindView(R.id.video_carousel_date)
    TextView mDate;
    @BindView(R.id.category_label)
    TextView mCategoryLabel;
    @BindView(R.id.premium_lock_icon)
    ImageView mPremiumIcon;
    @BindView(R.id.play_button)
    View mPlayButton;
    @BindView(R.id.progress_bar)
    View mProgressBar;
    @BindView(R.id.progress_bar_completed)
    View mProgressCompleted;
    @BindView(R.id.progress_bar_remaining)
    View mProgressRemaining;
    @BindView(R.id.live_indicator)
    View mLiveIndicator;

    /**
     * Last item passed to bind, null until the first bind; playMediaItem reads the access state
     * from this field.
     */
    MediaItem mediaItem;

    public MediaItemViewHolder(
            final View itemView,
            final Context context,
            final Map<String, Object> extras) {

        super(itemView);

        this.context = context;
        this.extras = extras;
        ButterKnife.bind(this, itemView);
    }

    @OnClick(R.id.play_button)
    public void onPlayClicked() {
        playMediaItem(context, mediaItem);
    }

    private void playMediaItem(Context context, MediaItem mediaItem) {
        // Switches on the stored item's access state. State 2 posts message code 6 on the bus,
        // state 0 starts playback with the source tag media_summary, and any other state does
        // nothing.
        switch (this.mediaItem.accessLevel.getAccessState()) {
            case 2:
                MediaSummaryPresenter.MediaSummaryMessage message
                        = new MediaSummaryPresenter.MediaSummaryMessage(6);
                ServiceLocator.requireInstance().bus.post(message);
                break;
            case 0:
                VideoDetailActivity.playMediaItem(context, mediaItem, "media_summary", extras);
                break;
            default:
                break;
        }
    }

    final void bind(int position, MediaItem item, Map<String, Object> extras, int carouselType) {
        mediaItem = item;
        mTitle.setText(item.title);
        MediaUIUtils.setAccessVisibility(item, mPremiumIcon);
        // The channel and date views may be missing from the layout, so each is checked for null.
        if (mChannel != null) {
            String channelName = item.channel;

            // A null or empty channel name hides the text with INVISIBLE, keeping its space;
            // otherwise the name is shown upper-cased.
            if (TextUtils.isEmpty(channelName)) {
                mChannel.setVisibility(View.INVISIBLE);
            } else {
                mChannel.setVisibility(View.VISIBLE);
                mChannel.setText(channelName.toUpperCase());
            }
        }
        if (mDate != null) {
            mDate.setText(MediaItem.formatDisplayDate(item));
        }
        // The category label is set for items with a stream start time and for carousel type 1;
        // otherwise it is hidden if the layout has one.
        if (item.hasStreamStartTime() || carouselType == 1) {
            VideoAdapter.setCategoryLabel(item, mCategoryLabel);
        } else if (mCategoryLabel != null) {
            mCategoryLabel.setVisibility(View.GONE);
        }
        // The lambda captures this bind's item, position, extras and carousel type, so a recycled
        // holder acts on its latest bind.
        itemView.setOnClickListener(v -> onItemClicked(carouselType, item, position, extras, v));
        // The play button's visibility set here also decides which path onItemClicked takes.
        if (item.schemaId == 204) {
            mPlayButton.setVisibility(View.VISIBLE);
        } else {
            mPlayButton.setVisibility(View.GONE);
        }

        if (item.showProgressBar) {
            mProgressBar.setVisibility(View.VISIBLE);
            mLiveIndicator.setVisibility(View.VISIBLE);
            DateTime startTime = item.streamStartTimestamp;
            DateTime endTime = item.streamEndTimestamp;

            // Without both timestamps the bar is hidden, but the live indicator stays visible.
            if (startTime != null && endTime != null) {
                // split the bar by how much of the stream's scheduled time has passed
                Period total = new Period(startTime, endTime, PeriodType.dayTime());
                Period posInPeriod = new Period(startTime, new DateTime(DateTimeZone.UTC), PeriodType.dayTime());

                // The bar is only re-weighted when the span is under 3 days. Otherwise the weights
                // already on the views stay as they are.
                if (total.getDays() < 3) {
                    // Example: start 10:00, end 12:00 and now 10:30 give totalMin 120 and 30
                    // elapsed minutes, so 30 * 100 / 120 = 25 and the weights are 25 and 75.
                    int totalMin = total.toStandardMinutes().getMinutes();

                    // Guards the division against a zero or negative span, such as an end at or
                    // before the start; the weights then stay as they were.
                    if (totalMin > 0) {
                        int percentage = (posInPeriod.toStandardMinutes().getMinutes() * 100) / totalMin;
                        // Clamps to 0..100, since the raw value is negative before the start and
                        // above 100 after the end.
                        percentage = Math.max(0, Math.min(100, percentage));

                        // New layout params on each bind replace the weights that a previous item
                        // left on this recycled holder.
                        LinearLayout.LayoutParams completedLp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

                        completedLp.weight = percentage;
                        mProgressCompleted.setLayoutParams(completedLp);

                        LinearLayout.LayoutParams remainingLp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

                        remainingLp.weight = 100 - percentage;
                        mProgressRemaining.setLayoutParams(remainingLp);
                    }
                }
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
        } else {
            mProgressBar.setVisibility(View.GONE);
            mLiveIndicator.setVisibility(View.GONE);
        }

        // Only carousel type 6 pads the thumbnail container, by 5 pixels on each side.
        if (carouselType == 6) {
            mThumbnailContainer.setPadding(5, 5, 5, 5);
        }

        // Carousel type 1 loads the thumbnail asynchronously with mode 0; every other type uses
        // the presentation mode that ThumbnailSelector picks for the item.
        if (carouselType == 1) {
            VideoAdapter.bindThumbnailAsync(item, mThumbnail, itemView, 0);
        } else {
            VideoAdapter.bindThumbnail(item, mThumbnail, itemView, ThumbnailSelector.presentationMode(item));
        }
    }

    /**
     * Chooses the path from the play button's current visibility, which bind set from the schema
     * id.
     */
    private void onItemClicked(int carouselType, MediaItem item, int position, Map extras, View v) {
        if (mPlayButton != null && mPlayButton.getVisibility() != View.GONE) {
            int accessState = item.accessLevel.getAccessState();
            // Access state 3 posts message code 7 with the item instead of playing; any other
            // state goes through playMediaItem.
            if (accessState == 3) {
                MediaSummaryPresenter.MediaSummaryMessage message
                        = new MediaSummaryPresenter.MediaSummaryMessage(7, item);
                ServiceLocator.requireInstance().bus.post(message);
            } else {
                playMediaItem(v.getContext(), item);
            }
        } else {
            // Only carousel type 8 reports the click, with its position and extras, before the
            // detail screen opens.
            if (8 == carouselType) {
                VideoAdapter.sendRecommendationClick(item, position, extras);
            }

            MediaSummaryActivity.launchVideoDetail(item, v.getContext(), extras);
        }
    }
}
