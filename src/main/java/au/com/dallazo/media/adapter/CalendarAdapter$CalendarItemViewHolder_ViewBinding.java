/*
 * Fills a CalendarItemViewHolder's view fields from its row layout, and unbind clears them again
 * so the holder no longer refers to those views.
 */
package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CalendarAdapter$CalendarItemViewHolder_ViewBinding implements Unbinder {
  private CalendarAdapter.CalendarItemViewHolder target;

  public CalendarAdapter$CalendarItemViewHolder_ViewBinding(CalendarAdapter.CalendarItemViewHolder target,
      View source) {
    this.target = target;

    target.mMonth = Utils.findRequiredViewAsType(source, R.id.calendar_entry_month, "field 'mMonth'", TextView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.calendar_entry_title, "field 'mTitle'", TextView.class);
    target.mSubTitle = Utils.findRequiredViewAsType(source, R.id.calendar_entry_subtitle, "field 'mSubTitle'", TextView.class);
    target.mEventTime = Utils.findRequiredViewAsType(source, R.id.calendar_entry_time, "field 'mEventTime'", TextView.class);
    // The thumbnail lookup is optional: a layout without that id leaves mThumbnail null instead of
    // throwing, so code using it must allow null.
    target.mThumbnail = Utils.findOptionalViewAsType(source, R.id.calendar_entry_thumb, "field 'mThumbnail'", ImageView.class);
  }

  @Override
  public void unbind() {
    CalendarAdapter.CalendarItemViewHolder target = this.target;
    // A second unbind on the same binding throws, because the first call already set target to
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMonth = null;
    target.mTitle = null;
    target.mSubTitle = null;
    target.mEventTime = null;
    target.mThumbnail = null;
  }
}
