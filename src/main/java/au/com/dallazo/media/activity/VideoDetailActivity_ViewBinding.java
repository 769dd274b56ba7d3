/*
 * Connects a VideoDetailActivity to its inflated layout, after CastActivity_ViewBinding has bound
 * its own views. The constructor looks up each view by id in source and stores it in the matching
 * activity field. The close, share, play and action views also get debounced click listeners that
 * call onCloseClicked, onShare, onPlay and onAction on the activity. Each required lookup throws
 * if its id is absent, so the layout must already be in place when this object is built.
 */
package au.com.dallazo.media.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Holds the activity and the four clickable views so they stay reachable from this binding after
 * construction.
 */
public class VideoDetailActivity_ViewBinding extends CastActivity_ViewBinding {
  private VideoDetailActivity target;

  private View closeView;

  private View shareView;

  private View playView;

  private View actionView;

  public VideoDetailActivity_ViewBinding(final VideoDetailActivity target, View source) {
    // The parent binding runs first, so the views it handles are set before the detail-specific
    // ones below.
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.video_detail_close, "field 'mVideoDetailClose' and method 'onCloseClicked'");
    target.mVideoDetailClose = view;
    closeView = view;
    // ButterKnife's debouncing listener drops clicks that arrive while an earlier click is still
    // pending, so a fast double tap reaches onCloseClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.video_detail_share, "field 'mVideoDetailShare' and method 'onShare'");
    target.mVideoDetailShare = view;
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.video_detail_clickthrough, "field 'mPlay' and method 'onPlay'");
    // The view is found as a plain View first so the listener can be attached to it; castView then
    // checks that it is a TextView before assigning mPlay, and throws if it is not.
    target.mPlay = Utils.castView(view, R.id.video_detail_clickthrough, "field 'mPlay'", TextView.class);
    playView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlay();
      }
    });
    // Views from here to the action button are only displayed, so they are fetched already cast
    // and get no listeners.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.video_detail_title, "field 'mTitle'", TextView.class);
    target.mChannel = Utils.findRequiredViewAsType(source, R.id.video_detail_channel, "field 'mChannel'", TextView.class);
    // mSubtitle is filled from the location id, matching how the activity names that field.
    target.mSubtitle = Utils.findRequiredViewAsType(source, R.id.video_detail_location, "field 'mSubtitle'", TextView.class);
    target.mDate = Utils.findRequiredViewAsType(source, R.id.video_detail_date, "field 'mDate'", TextView.class);
    target.mThumbnail = Utils.findRequiredViewAsType(source, R.id.video_detail_thumbnail, "field 'mThumbnail'", ImageView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.video_detail_description, "field 'mDescription'", TextView.class);
    target.mTags = Utils.findRequiredViewAsType(source, R.id.video_detail_tags, "field 'mTags'", TextView.class);
    view = Utils.findRequiredView(source, R.id.video_detail_action, "field 'mAction' and method 'onAction'");
    target.mAction = Utils.castView(view, R.id.video_detail_action, "field 'mAction'", ImageView.class);
    actionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAction();
      }
    });
    // mRecommended is kept as an untyped View, while its list and progress bar below are fetched
    // by their concrete types.
    target.mRecommended = Utils.findRequiredView(source, R.id.recommended, "field 'mRecommended'");
    target.mRecommendedMediaItemsRv = Utils.findRequiredViewAsType(source, R.id.recommended_rv, "field 'mRecommendedMediaItemsRv'", RecyclerView.class);
    target.mRecommendedProgress = Utils.findRequiredViewAsType(source, R.id.recommended_progress, "field 'mRecommendedProgress'", ProgressBar.class);
  }

}
