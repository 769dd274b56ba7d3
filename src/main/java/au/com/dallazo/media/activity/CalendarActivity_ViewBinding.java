/*
 * Binds CalendarActivity's four annotated view fields to views found in source, after the
 * superclass constructor has bound the media route button. Each lookup is required, so a missing
 * view, or one of the wrong class, raises an exception naming the field given in the quoted
 * description.
 */
package au.com.dallazo.media.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.dallazo.android.R;

import butterknife.internal.Utils;

public class CalendarActivity_ViewBinding extends CastActivity_ViewBinding {
  private CalendarActivity target;

  public CalendarActivity_ViewBinding(CalendarActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mEventCalendarLabel = Utils.findRequiredViewAsType(source, R.id.event_calendar_label, "field 'mEventCalendarLabel'", TextView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.channel_calendar, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mCalendarMainImage = Utils.findRequiredViewAsType(source, R.id.channel_calendar_main_image, "field 'mCalendarMainImage'", ImageView.class);
    target.mCalendarRv = Utils.findRequiredViewAsType(source, R.id.channel_calendar_rv, "field 'mCalendarRv'", RecyclerView.class);
  }
}
