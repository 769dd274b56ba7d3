/*
 * Holds one playable item, video or audio, for display and playback. fromResponse and
 * fromResponses build items from API VideoResponse objects: they convert start and finish times
 * with the response's offset and parse the availability date. withAssetDetail later adds the
 * stream URL, duration, asset id and play token to the same instance. Helpers turn the timestamps
 * into display strings in the device zone and answer live, availability and ended checks. The
 * class is Parcelable, so writeToParcel and the Parcel constructor must handle fields in the same
 * order, and equals and hashCode cover every field except playToken.
 */
package au.com.dallazo.media.model.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.net.media.MediaApiClient;
import au.com.dallazo.net.media.UserContentAccessLevel;
import au.com.dallazo.net.media.VideoAssetDetailResponse;
import au.com.dallazo.net.media.VideoResponse;
import au.com.dallazo.util.AppUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class MediaItem implements Parcelable {
    private static final String TAG = "MediaItem";

    public String longTitle;

    public String url;
    public String mediaType;
    public String thumbnailUrl;
    private String featuredThumbnailUrl;
    public String posterUrl;
    private String titleUrl;
    private String comingUpUrl;
    public String title;
    public String location;
    public String description;
    public List<String> tags;
    private String scheduleLink;
    public int durationSeconds;
    private boolean premiumContent;
    public boolean geoRestricted;
    public List<String> categories;
    /**
     * Set from the response's availability string by parseAvailability, which falls back to
     * VideoResponse.START_OF_TIME when the string is empty or cannot be parsed. formatDisplayDate
     * uses this field when the item has no stream start.
     */
    private DateTime dateAvailable;

    /**
     * fromResponse fills both stream timestamps and eventTimestamp from
     * VideoResponse.getUtcDateTime, so the start and event times begin equal.
     */
    public DateTime streamStartTimestamp;
    public DateTime streamEndTimestamp;
    public DateTime eventTimestamp;

    public int videoId;
    public int schemaId;
    public int assetId;
    public String channel;
    public boolean audioOnly;
    /**
     * fromResponse sets this, together with showPlayButton, from whether the current time fell
     * between start and finish at construction; nothing here recomputes them later.
     */
    public boolean showProgressBar;
    private boolean showPlayButton;
    public int channelId;
    /**
     * Filled by withAssetDetail together with url, mediaType, durationSeconds and assetId.
     */
    public String playToken;

    /**
     * Starts non-null because writeToParcel reads its state without a null check.
     */
    public UserContentAccessLevel accessLevel = new UserContentAccessLevel(0, false);

    public MediaItem() {

    }

    /**
     * Only sets videoId; fromResponse fills every other field directly through the item field.
     */
    public static class Builder {

        MediaItem item;

        public Builder(int videoId) {
            item = new MediaItem();
            item.videoId = videoId;
        }

    }

    /**
     * Builds an item from one response. The start and finish strings are converted with the
     * response's UTC offset, and both the play button and the progress bar are shown only when now
     * lies strictly between the two times. The id string is parsed with Integer.valueOf, so a
     * non-numeric id throws NumberFormatException.
     */
    public static MediaItem fromResponse(VideoResponse videoResponse) {
        String startDateStr = videoResponse.getStartDate();
        float offset = videoResponse.getUTCOffset();

        DateTime startDateUtc = VideoResponse.getUtcDateTime(startDateStr, offset);

        String finishDateStr = videoResponse.getFinishDate();
        DateTime finishDateUtc = VideoResponse.getUtcDateTime(finishDateStr, offset);

        DateTime now = DateTime.now();
        boolean isLive = now.isAfter(startDateUtc) && now.isBefore(finishDateUtc);

        List<String> tags = new ArrayList<>();
        // The tags arrive as an untyped list of maps, and only entries that hold a "title" key
        // contribute a tag.
        List responseTags = videoResponse.getTags();
        if (responseTags != null) {
            for (Map tag : (List<Map>) responseTags) {
                if (tag.containsKey("title")) {
                    tags.add((String) tag.get("title"));
                }
            }
        }

        Builder builder = new Builder(Integer.valueOf(videoResponse.getId()));
        builder.item.title = videoResponse.getTitle();
        builder.item.description = videoResponse.getDescription();
        builder.item.longTitle = videoResponse.getLongTitle();
        builder.item.location = videoResponse.getLocation();
        builder.item.thumbnailUrl = videoResponse.getThumbnailUrl();
        builder.item.posterUrl = videoResponse.getPosterUrl();
        builder.item.titleUrl = videoResponse.getTitleUrl();
        builder.item.comingUpUrl = videoResponse.getComingUpUrl();
        builder.item.featuredThumbnailUrl = videoResponse.getFeatureUrl();
        builder.item.eventTimestamp = startDateUtc;
        builder.item.streamStartTimestamp = startDateUtc;
        builder.item.streamEndTimestamp = finishDateUtc;
        builder.item.showPlayButton = isLive;
        builder.item.showProgressBar = isLive;
        builder.item.tags = tags;
        builder.item.channel = videoResponse.getChannel();
        builder.item.channelId = videoResponse.getChannelId();
        // Schema ids 206 and 215 mark the item as audio only; any other schema leaves audioOnly
        // false.
        builder.item.audioOnly = videoResponse.getSchemaId() == 206 || videoResponse.getSchemaId() == 215;
        builder.item.schemaId = videoResponse.getSchemaId();
        builder.item.categories = videoResponse.getCategories();

        builder.item.dateAvailable = parseAvailability(videoResponse.getDateAvailability());
        return builder.item;
    }

    /**
     * Returns VideoResponse.START_OF_TIME for a null or empty string, and also for text the
     * pattern cannot parse after logging that failure to analytics. The pattern carries no zone,
     * so a parsed result is in Joda's default zone.
     */
    private static DateTime parseAvailability(String dateAvailability) {
        if (TextUtils.isEmpty(dateAvailability)) return VideoResponse.START_OF_TIME;
        try {
            // Drop the fractional seconds, which the pattern does not cover
            String dateStripped = dateAvailability.split("\\.")[0];

            DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
            return format.parseDateTime(dateStripped);
        } catch (IllegalArgumentException e) {
            new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addError("media_api", "Failed to parse formatted date availability", e)
                    .log();
        }

        return VideoResponse.START_OF_TIME;
    }

    /**
     * The start falls back from streamStartTimestamp to eventTimestamp, and the end is
     * streamEndTimestamp, which may be null.
     */
    public static Pair<DateTime, DateTime> getTimeRange(MediaItem videoItem) {
        DateTime start = getStartTime(videoItem);
        return new Pair<>(start, videoItem.streamEndTimestamp);
    }

    /**
     * Converts to the device zone and prints the hour from 1 to 12 without padding, two-digit
     * minutes and the half-day text, so 14:05 prints as "2:05 PM" in an English locale.
     */
    public static String formatDate(DateTime dateTime) {
        dateTime = dateTime.withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendClockhourOfHalfday(1).appendLiteral(":").appendMinuteOfHour(2)
                .appendLiteral(" ").appendText(DateTimeFieldType.halfdayOfDay())
                .toFormatter();
        return dateTime.toString(formatter);
    }

    /**
     * Mutates this item and returns it. A non-empty MPD manifest path wins; otherwise the HLS path
     * is stored and the type is set to "hls", even if that path is empty.
     */
    public MediaItem withAssetDetail(VideoAssetDetailResponse videoAssetDetailResponse) {
        if(!TextUtils.isEmpty(videoAssetDetailResponse.getMpdManifestPath())) {
            this.url = videoAssetDetailResponse.getMpdManifestPath();
            this.mediaType = "mpd";
        } else {
            this.url = videoAssetDetailResponse.getHlsManifestPath();
            this.mediaType = "hls";
        }
        this.durationSeconds = videoAssetDetailResponse.getDurationSeconds();
        this.assetId = videoAssetDetailResponse.getAssetId();
        this.playToken = videoAssetDetailResponse.getPlayToken();
        return this;
    }

    /**
     * Skips null responses and any response with no title, no id or no image, so the result can be
     * shorter than the input. A null input list throws NullPointerException.
     */
    public static List<MediaItem> fromResponses(List<VideoResponse> videoResponses) {
        List<MediaItem> items = new LinkedList<>();
        for (VideoResponse videoResponse : videoResponses) {
            if (videoResponse == null || TextUtils.isEmpty(videoResponse.getTitle()) || TextUtils.isEmpty(videoResponse.getId()) || !videoResponse.hasImage()) {
                continue;
            }
            items.add(fromResponse(videoResponse));
        }
        return items;
    }

    /**
     * With a stream start, prints eventTimestamp as short weekday, short month, two-digit day, " /
     * " and the time, so day 7 at 19:30 ends in "07 / 7:30 PM". Otherwise it prints dateAvailable
     * as two-digit day, short month and a year of at least two digits. Both forms use the device
     * zone and are upper-cased, and a null time gives an empty string.
     */
    public static String formatDisplayDate(MediaItem item) {
        DateTime eventTime = item.hasStreamStartTime() ? item.eventTimestamp : item.dateAvailable;
        if (eventTime == null) return "";

        if (item.hasStreamStartTime()) {
            eventTime = eventTime.withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()));
            DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                    .appendShortText(DateTimeFieldType.dayOfWeek()).appendLiteral(" ")
                    .appendShortText(DateTimeFieldType.monthOfYear()).appendLiteral(" ")
                    .appendDayOfMonth(2).appendLiteral(" / ").appendClockhourOfHalfday(1).appendLiteral(":").appendMinuteOfHour(2)
                    .appendLiteral(" ").appendText(DateTimeFieldType.halfdayOfDay())
                    .toFormatter();
            return eventTime.toString(formatter).toUpperCase();
        }
        eventTime = eventTime.withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendDayOfMonth(2)
                .appendLiteral(" ")
                .appendShortText(DateTimeFieldType.monthOfYear())
                .appendLiteral(" ")
                .appendYear(2, 4)
                .toFormatter();
        return eventTime.toString(formatter).toUpperCase();
    }

    public final String getThumbnailUrl(int width, int height) {
        return buildImageUrl(width, height, thumbnailUrl);
    }

    /**
     * Returns null for a null or empty source so callers can detect a missing image. Every image
     * getter above routes through here with its own source field.
     */
    public static String buildImageUrl(int width, int height, String unsizedUrl) {
        if (TextUtils.isEmpty(unsizedUrl)) return null;

        return MediaApiClient.getImageUrl(width, height, unsizedUrl);
    }

    public final String getFeaturedImageUrl(int width, int height) {
        return buildImageUrl(width, height, featuredThumbnailUrl);
    }

    public final String getTitleImageUrl(int width, int height) {
        return buildImageUrl(width, height, titleUrl);
    }

    public final String getComingUpImageUrl(int width, int height) {
        return buildImageUrl(width, height, comingUpUrl);
    }

    /**
     * fromResponse never sets scheduleLink and only the Parcel constructor reads one, so items
     * built from a response fall back to buildUrl.
     */
    public final String getScheduleLinkOrUrl() {
        return scheduleLink == null ? buildUrl() : scheduleLink;
    }

    /**
     * Appends the numeric id directly to the base web URL, so videoId 42 gives that base followed
     * by "42".
     */
    public final String buildUrl() {
        return AppUtils.getWebUrl() + videoId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or moving a
     * field on one side only misaligns every later read. categories, showProgressBar and
     * showPlayButton are not in the stream, so a copy read back has them null or false.
     */
    MediaItem(Parcel parcel) {
        videoId = parcel.readInt();
        url = parcel.readString();
        thumbnailUrl = parcel.readString();
        title = parcel.readString();
        location = parcel.readString();
        description = parcel.readString();

        // readStringList fills an existing list, so the list is created first.
        tags = new ArrayList<>();
        parcel.readStringList(tags);

        eventTimestamp = readDateTime(parcel);
        streamStartTimestamp = readDateTime(parcel);
        streamEndTimestamp = readDateTime(parcel);

        scheduleLink = parcel.readString();
        channel = parcel.readString();
        longTitle = parcel.readString();

        durationSeconds = parcel.readInt();

        premiumContent = parcel.readByte() != 0;
        audioOnly = parcel.readByte() != 0;
        channelId = parcel.readInt();
        featuredThumbnailUrl = parcel.readString();
        comingUpUrl = parcel.readString();
        posterUrl = parcel.readString();
        titleUrl = parcel.readString();

        geoRestricted = parcel.readByte() != 0;
        schemaId = parcel.readInt();
        assetId = parcel.readInt();
        mediaType = parcel.readString();

        accessLevel = AppUtils.readAccessLevel(parcel);
        dateAvailable = readDateTime(parcel);
        playToken = parcel.readString();
    }

    /**
     * Timestamps are stored as epoch millis, with -1 standing for null. Any negative value reads
     * back as null, and every value comes back in UTC whatever zone it was written in.
     */
    private static DateTime readDateTime(Parcel parcel) {
        long ts = parcel.readLong();
        return ts >= 0 ? new DateTime(ts, DateTimeZone.UTC) : null;
    }

    /**
     * The order here must match the Parcel constructor. Null timestamps are written as -1, and
     * each boolean as one byte.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(videoId);
        dest.writeString(url);
        dest.writeString(thumbnailUrl);
        dest.writeString(title);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeStringList(tags);

        dest.writeLong(eventTimestamp == null ? -1 : eventTimestamp.getMillis());
        dest.writeLong(streamStartTimestamp == null ? -1 : streamStartTimestamp.getMillis());
        dest.writeLong(streamEndTimestamp == null ? -1 : streamEndTimestamp.getMillis());

        dest.writeString(scheduleLink);
        dest.writeString(channel);
        dest.writeString(longTitle);

        dest.writeInt(durationSeconds);

        dest.writeByte((byte) (premiumContent ? 1 : 0));
        dest.writeByte((byte) (audioOnly ? 1 : 0));
        dest.writeInt(channelId);
        dest.writeString(featuredThumbnailUrl);
        dest.writeString(comingUpUrl);
        dest.writeString(posterUrl);
        dest.writeString(titleUrl);

        dest.writeByte((byte) (geoRestricted ? 1 : 0));
        dest.writeInt(schemaId);
        dest.writeInt(assetId);
        dest.writeString(mediaType);

        // accessLevel must be non-null here; AppUtils.readAccessLevel restores it on the reading
        // side.
        AppUtils.writeAccessLevel(dest, accessLevel.getAccessState(), accessLevel.hasSubscription());
        dest.writeLong(dateAvailable == null ? -1 : dateAvailable.getMillis());
        dest.writeString(playToken);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this to recreate items from a Parcel and to size arrays of them.
     */
    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * True only while eventTimestamp is still strictly after the current Joda clock, which tests
     * can fix through DateTimeUtils. This is a different check from the start-to-finish window
     * fromResponse uses for showPlayButton.
     */
    public final boolean isLive() {
        return eventTimestamp != null && eventTimestamp.isAfter(DateTimeUtils.currentTimeMillis());
    }

    @Override public String toString() {
        return "MediaItem{" +
                "mLongTitle='" + longTitle + '\'' +
                ", mUrl='" + url + '\'' +
                ", mMediaType='" + mediaType + '\'' +
                ", mThumbnailUrlPath='" + thumbnailUrl + '\'' +
                ", mFeaturedThumbnailUrlPath='" + featuredThumbnailUrl + '\'' +
                ", mPosterUrl='" + posterUrl + '\'' +
                ", mTitleUrl='" + titleUrl + '\'' +
                ", mComingUpUrl='" + comingUpUrl + '\'' +
                ", mTitle='" + title + '\'' +
                ", mLocation='" + location + '\'' +
                ", mDescription='" + description + '\'' +
                ", mTags=" + tags +
                ", mScheduleLink='" + scheduleLink + '\'' +
                ", mDurationSeconds=" + durationSeconds +
                ", mIsPremiumContent=" + premiumContent +
                ", mIsGeoRestricted=" + geoRestricted +
                ", mStreamStartTimestampUTC=" + streamStartTimestamp +
                ", mStreamEndTimestampUTC=" + streamEndTimestamp +
                ", mEventTimestampUTC=" + eventTimestamp +
                ", mVideoId=" + videoId +
                ", mSchemaId=" + schemaId +
                ", mAssetId=" + assetId +
                ", mChannel='" + channel + '\'' +
                ", mAudioOnly=" + audioOnly +
                ", mShowProgressBar=" + showProgressBar +
                ", mShowPlayButton=" + showPlayButton +
                ", mChannelId=" + channelId +
                ", mEntitlementsAccessLevel=" + accessLevel +
                '}';
    }

    /**
     * Compares every field except playToken, so two items that differ only in play token are
     * equal. DateTime fields compare by instant and chronology, so the same instant held in
     * different zones counts as unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaItem mediaItem = (MediaItem) o;
        return durationSeconds == mediaItem.durationSeconds
                && premiumContent == mediaItem.premiumContent
                && geoRestricted == mediaItem.geoRestricted
                && videoId == mediaItem.videoId
                && schemaId == mediaItem.schemaId
                && assetId == mediaItem.assetId
                && audioOnly == mediaItem.audioOnly
                && showProgressBar == mediaItem.showProgressBar
                && showPlayButton == mediaItem.showPlayButton
                && channelId == mediaItem.channelId
                && Objects.equals(longTitle, mediaItem.longTitle)
                && Objects.equals(url, mediaItem.url)
                && Objects.equals(mediaType, mediaItem.mediaType)
                && Objects.equals(thumbnailUrl, mediaItem.thumbnailUrl)
                && Objects.equals(featuredThumbnailUrl, mediaItem.featuredThumbnailUrl)
                && Objects.equals(posterUrl, mediaItem.posterUrl)
                && Objects.equals(titleUrl, mediaItem.titleUrl)
                && Objects.equals(comingUpUrl, mediaItem.comingUpUrl)
                && Objects.equals(title, mediaItem.title)
                && Objects.equals(location, mediaItem.location)
                && Objects.equals(description, mediaItem.description)
                && Objects.equals(tags, mediaItem.tags)
                && Objects.equals(scheduleLink, mediaItem.scheduleLink)
                && Objects.equals(categories, mediaItem.categories)
                && Objects.equals(dateAvailable, mediaItem.dateAvailable)
                && Objects.equals(streamStartTimestamp, mediaItem.streamStartTimestamp)
                && Objects.equals(streamEndTimestamp, mediaItem.streamEndTimestamp)
                && Objects.equals(eventTimestamp, mediaItem.eventTimestamp)
                && Objects.equals(channel, mediaItem.channel)
                && Objects.equals(accessLevel, mediaItem.accessLevel);
    }

    /**
     * Uses the same fields as equals, without playToken; the two lists must stay in step when
     * fields are added.
     */
    @Override
    public int hashCode() {
        return Objects.hash(longTitle, url, mediaType, thumbnailUrl, featuredThumbnailUrl,
                posterUrl, titleUrl, comingUpUrl, title, location, description, tags, scheduleLink,
                durationSeconds, premiumContent, geoRestricted, categories, dateAvailable,
                streamStartTimestamp, streamEndTimestamp, eventTimestamp, videoId, schemaId,
                assetId, channel, audioOnly, showProgressBar, showPlayButton, channelId,
                accessLevel);
    }

    /**
     * A null start, or one equal to VideoResponse.START_OF_TIME, counts as no stream start.
     */
    public final boolean hasStreamStartTime() {
        return streamStartTimestamp != null && streamStartTimestamp.isAfter(VideoResponse.START_OF_TIME);
    }

    /**
     * Both bounds are exclusive, so an instant equal to the start or the end gives false, and a
     * missing start or end always gives false.
     */
    public final boolean isAvailableAt(DateTime instant) {
        DateTime endTime = streamEndTimestamp;
        DateTime startTime = streamStartTimestamp;
        return endTime != null && startTime != null && startTime.isBefore(instant) && endTime.isAfter(instant);
    }

    /**
     * Schema 205 is the live-event schema that the live and upcoming lists request.
     */
    public final boolean isLiveEvent() {
        return schemaId == 205;
    }

    /**
     * False while the end is unknown.
     */
    public final boolean hasEnded() {
        return streamEndTimestamp != null && streamEndTimestamp.isBeforeNow();
    }

    /**
     * Prefers streamStartTimestamp and falls back to eventTimestamp, which may also be null.
     */
    public static DateTime getStartTime(MediaItem mediaItem) {
        return mediaItem.streamStartTimestamp != null ? mediaItem.streamStartTimestamp : mediaItem.eventTimestamp;
    }

    /**
     * Returns "" without an event time: a null eventTimestamp, or START_OF_TIME, which an item
     * without a start date (on demand) gets from VideoResponse. Otherwise converts to the device
     * zone and appends a time zone name.
     */
    public static String formatEventTime(MediaItem videoItem) {
        DateTime eventTimestampUTC = videoItem.eventTimestamp;
        if (eventTimestampUTC == null || !eventTimestampUTC.isAfter(VideoResponse.START_OF_TIME)) return "";
        DateTime startTime = eventTimestampUTC.withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        DateTimeFormatterBuilder formatterBuilder = new DateTimeFormatterBuilder()
                .appendText(DateTimeFieldType.dayOfWeek()).appendLiteral(' ')
                .appendText(DateTimeFieldType.monthOfYear()).appendLiteral(' ')
                .appendDayOfMonth(2).appendLiteral(" - ").appendClockhourOfHalfday(1).appendLiteral(":").appendMinuteOfHour(2)
                .appendLiteral(" ").appendText(DateTimeFieldType.halfdayOfDay());
        // Prints full weekday and month names, a two-digit day, " - " and the 12-hour time, then
        // the device zone's short name as Joda renders it.
        formatterBuilder.appendLiteral(" ").appendTimeZoneShortName();
        return startTime.toString(formatterBuilder.toFormatter());
    }
}
