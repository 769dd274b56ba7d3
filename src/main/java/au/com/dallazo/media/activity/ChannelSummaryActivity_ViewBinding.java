/*
 * Binds ChannelSummaryActivity's views after the parent binding runs. Each required lookup fails
 * with an error naming the field when the id is absent from the layout. The packages button and
 * the full-calendar link are each stored both in an activity field and in this binding, and each
 * gets a debounced listener that calls the matching @OnClick method.
 */
package au.com.dallazo.media.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.dallazo.android.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ChannelSummaryActivity_ViewBinding extends CastActivity_ViewBinding {
  private ChannelSummaryActivity target;

  /**
   * References to the two clickable views, held separately from the activity's TextView fields.
   */
  private View viewPackagesButton;

  private View viewFullCalendarButton;

  public ChannelSummaryActivity_ViewBinding(ChannelSummaryActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.channel_summary, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mTopPicksLabel = Utils.findRequiredViewAsType(source, R.id.carousel_title, "field 'mTopPicksLabel'", TextView.class);
    target.mTopPicksRecyclerView = Utils.findRequiredViewAsType(source, R.id.carousel_recycler_view, "field 'mTopPicksRecyclerView'", RecyclerView.class);
    target.mPackagesContainer = Utils.findRequiredView(source, R.id.view_packages, "field 'mPackagesContainer'");
    // One lookup serves both the field and the click handler, so its description string names
    // both.
    View view = Utils.findRequiredView(source, R.id.btn_view_packages, "field 'mViewPackages' and method 'onViewPackagesClicked'");
    target.mViewPackages = Utils.castView(view, R.id.btn_view_packages, "field 'mViewPackages'", TextView.class);
    viewPackagesButton = view;
    // DebouncingOnClickListener drops further clicks until the main thread has handled the first,
    // so rapid taps run onViewPackagesClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewPackagesClicked();
      }
    });
    target.mViewPackagesText = Utils.findRequiredViewAsType(source, R.id.view_packages_text, "field 'mViewPackagesText'", TextView.class);
    target.mUpcomingLabel = Utils.findRequiredViewAsType(source, R.id.upcoming_event_label, "field 'mUpcomingLabel'", TextView.class);
    target.mUpcomingDivider = Utils.findRequiredView(source, R.id.upcoming_event_divider, "field 'mUpcomingDivider'");
    target.mMediaItemsLabel = Utils.findRequiredViewAsType(source, R.id.catch_up_label, "field 'mMediaItemsLabel'", TextView.class);
    target.mMediaItemsDivider = Utils.findRequiredView(source, R.id.catch_up_divider, "field 'mMediaItemsDivider'");
    // Same pattern as the packages button: the view is cast for mFullCalendarView, and its
    // debounced click calls onViewFullCalendarClicked.
    view = Utils.findRequiredView(source, R.id.view_full_calendar, "field 'mFullCalendarView' and method 'onViewFullCalendarClicked'");
    target.mFullCalendarView = Utils.castView(view, R.id.view_full_calendar, "field 'mFullCalendarView'", TextView.class);
    viewFullCalendarButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewFullCalendarClicked();
      }
    });
    target.mCalendarRv = Utils.findRequiredViewAsType(source, R.id.channel_calendar_rv, "field 'mCalendarRv'", RecyclerView.class);
    target.mMediaItemsRv = Utils.findRequiredViewAsType(source, R.id.catch_up_rv, "field 'mMediaItemsRv'", RecyclerView.class);
  }
}
