/*
 * Shows a list of media items, each paired with its channel, as calendar rows in a RecyclerView.
 * Each row shows the uppercased title, the location, the start and end times, and a two-line day
 * and month label in the device time zone. It also shows the channel image, and a tap on the row
 * opens the item's detail screen. setItems changes the same list object that the constructor
 * received.
 */
package au.com.dallazo.media.adapter;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.activity.MediaSummaryActivity;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Channel;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatterBuilder;

public class CalendarAdapter extends RecyclerView.Adapter {
    /**
     * This reference is never reassigned, so setItems must copy new entries into it; the list
     * passed to the constructor therefore has to allow clear and addAll.
     */
    private final List<Pair<MediaItem, Channel>> items;

    public CalendarAdapter(List<Pair<MediaItem, Channel>> items) {
        this.items = items;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_calendar_entry, parent, false);
        return new CalendarItemViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only CalendarItemViewHolder instances are created here, so this cast holds for every
        // holder the adapter gets back.
        CalendarItemViewHolder holder1 = (CalendarItemViewHolder) holder;
        final MediaItem item = items.get(position).first;
        // A missing title or location shows as empty text, so a recycled row never keeps the
        // previous item's values.
        holder1.mTitle.setText(item.title == null ? "" : item.title.toUpperCase());
        holder1.mSubTitle.setText(item.location == null ? "" : item.location);

        final Pair<DateTime, DateTime> eventTimes = MediaItem.getTimeRange(item);
        String dateText = "";

        // With no start time the time text stays empty. With a start but no end it shows only the
        // start, and with both it shows "start - end".
        if (eventTimes.first != null) {
            dateText = MediaItem.formatDate(eventTimes.first);
            if (eventTimes.second != null) {
                dateText += " - " + MediaItem.formatDate(eventTimes.second);
            }
        }

        holder1.mEventTime.setText(dateText);

        // Day of month is padded to two digits, then a newline, then the locale's short month
        // name: day five of the third month gives "05" above the short name for March. The default
        // zone is read on every bind.
        holder1.mMonth.setText(MediaItem.getStartTime(item)
                .withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()))
                .toString(
                        new DateTimeFormatterBuilder().appendDayOfMonth(2)
                                .appendLiteral("\n").appendShortText(DateTimeFieldType.monthOfYear())
                                .toFormatter()));
        // The lambda captures this row's item, so a recycled holder gets a fresh listener for its
        // new position on each bind.
        holder1.itemView.setOnClickListener(view -> openSummary(item, view));
        // The channel comes from the same pair as the item and sets the thumbnail through the
        // shared helper.
        MediaUIUtils.bindChannelImage(holder1, holder1.mThumbnail, items.get(position).second);

    }

    private static void openSummary(MediaItem item, View view) {
        MediaSummaryActivity.launchVideoDetail(item, view.getContext());
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * The annotated fields stay null until ButterKnife.bind runs in the constructor.
     */
    static class CalendarItemViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.calendar_entry_time)
        TextView mEventTime;

        @BindView(R.id.calendar_entry_month)
        TextView mMonth;

        @BindView(R.id.calendar_entry_subtitle)
        TextView mSubTitle;

        @BindView(R.id.calendar_entry_thumb)
        ImageView mThumbnail;

        @BindView(R.id.calendar_entry_title)
        TextView mTitle;

        public CalendarItemViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Replaces the contents in place rather than swapping the reference, so the field stays final.
     * Nothing here tells the RecyclerView that the data changed.
     */
    public final void setItems(List<Pair<MediaItem, Channel>> items) {
        this.items.clear();
        this.items.addAll(items);
    }
}
