/*
 * Wires the calendar row holder's views to their layout ids and routes taps on the full-calendar
 * link to onViewFullCalendarClicked; unbind later detaches that listener and nulls the same
 * fields.
 */
package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CarouselsAdapter$CalendarViewHolder_ViewBinding implements Unbinder {
  private CarouselsAdapter.CalendarViewHolder target;

  private View fullCalendarButton;

  public CarouselsAdapter$CalendarViewHolder_ViewBinding(final CarouselsAdapter.CalendarViewHolder target,
      View source) {
    this.target = target;

    target.mCarouselTitle = Utils.findRequiredViewAsType(source, R.id.carousel_title, "field 'mCarouselTitle'", TextView.class);
    // The underline uses a plain findViewById rather than a required lookup, so it may be null
    // when a layout lacks that id, and callers null-check it.
    target.mTitleUnderline = source.findViewById(R.id.carousel_title_underline);
    target.mCalendarRv = Utils.findRequiredViewAsType(source, R.id.channel_calendar_rv, "field 'mCalendarRv'", RecyclerView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.view_full_calendar, "field 'mFullCalendarView' and method 'onViewFullCalendarClicked'");
    target.mFullCalendarView = Utils.castView(view, R.id.view_full_calendar, "field 'mFullCalendarView'", TextView.class);
    fullCalendarButton = view;
    // The debouncing listener ignores further clicks until the main thread re-enables it after the
    // first one, so a rapid double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onViewFullCalendarClicked();
      }
    });
  }

  @Override
  public void unbind() {
    CarouselsAdapter.CalendarViewHolder target = this.target;
    // Unbinding works once only: the target is nulled right after this check, so a second call
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCarouselTitle = null;
    target.mTitleUnderline = null;
    target.mCalendarRv = null;
    target.mFullCalendarView = null;

    fullCalendarButton.setOnClickListener(null);
    fullCalendarButton = null;
  }
}
