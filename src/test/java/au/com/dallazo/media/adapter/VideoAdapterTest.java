package au.com.dallazo.media.adapter;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.media.model.media.MediaItem;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoAdapterTest {

    @Test
    public void liveTilesBindForLongAndEndedStreams() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        DateTime now = DateTime.now(DateTimeZone.UTC);
        MediaItem season = new MediaItem();
        season.showProgressBar = true;
        season.streamStartTimestamp = now.minusDays(1);
        season.streamEndTimestamp = now.minusDays(1).plusMonths(1);
        MediaItem ended = new MediaItem();
        ended.showProgressBar = true;
        ended.streamStartTimestamp = now.minusHours(3);
        ended.streamEndTimestamp = now.minusHours(1);
        VideoAdapter adapter = new VideoAdapter(context, Arrays.asList(season, ended), 0, null);
        RecyclerView.ViewHolder tile = adapter.onCreateViewHolder(new FrameLayout(context), 0);

        adapter.onBindViewHolder(tile, 0);
        adapter.onBindViewHolder(tile, 1);

        View remaining = tile.itemView.findViewById(R.id.progress_bar_remaining);
        assertEquals(0f, ((LinearLayout.LayoutParams) remaining.getLayoutParams()).weight, 0f);
    }
}
