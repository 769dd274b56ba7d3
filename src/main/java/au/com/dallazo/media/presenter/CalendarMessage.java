package au.com.dallazo.media.presenter;

import android.util.Pair;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Channel;

import java.util.List;

/**
 * Message types: 1 carries mediaItems, 2 carries channelItems, -2 carries R.string.requesting,
 * -3 carries an error's string id. Fields not set for a type stay null.
 */
public class CalendarMessage extends BaseMessage {
    public List<MediaItem> mediaItems;
    public List<Pair<MediaItem, Channel>> channelItems;

    public CalendarMessage(List<MediaItem> mediaItems) {
        super(1);
        this.mediaItems = mediaItems;
    }

    // The byte argument only tells this constructor apart from the one above, which has the same erasure.
    public CalendarMessage(List<Pair<MediaItem, Channel>> channelItems, byte marker) {
        super(2);
        this.channelItems = channelItems;
    }

    /**
     * Posted before every calendar result and alone on failure.
     */
    public CalendarMessage() {
        super(-2, R.string.requesting);
    }

    public CalendarMessage(int type, int id) {
        super(type, id);
    }
}
