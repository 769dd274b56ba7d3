package au.com.dallazo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.android.R;
import au.com.dallazo.media.activity.CalendarActivity;
import au.com.dallazo.media.activity.CategorySummaryActivity;
import au.com.dallazo.media.activity.ChannelSummaryActivity;
import au.com.dallazo.media.activity.MediaSummaryActivity;
import au.com.dallazo.media.activity.PodcastDrilldownActivity;
import au.com.dallazo.media.activity.VideoDetailActivity;
import au.com.dallazo.media.service.HLSAudioPlayerService;
import au.com.dallazo.stub.mediaapi.MediaApiServer;
import au.com.dallazo.util.AppUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The screens a user reaches from the home screen's carousels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class, qualifiers = "w1200dp-h3000dp")
public class HomeScreensTest {

    private Application app;
    private MediaSummaryActivity home;

    @Before
    public void openHome() throws Exception {
        MediaApiServer.start(URI.create(System.getProperty("media.api.url")).getPort());
        app = RuntimeEnvironment.getApplication();
        AppUtils.clearUserPreferences(app);
        home = Robolectric.buildActivity(MediaSummaryActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        MediaApiServer.stop();
    }

    @Test
    public void channelShowsItsPicksAndCatchUp() {
        Journey.tap(home, "Pitch One");
        ChannelSummaryActivity channel = Journey.next(ChannelSummaryActivity.class);

        Journey.waitFor(() -> Journey.texts(channel).contains("Season review"));
        List<String> texts = Journey.texts(channel);
        assertTrue(texts.toString(), texts.contains("Pitch One"));
        assertTrue(texts.toString(), texts.contains("Cup final highlights"));
        // No upcoming events: no link to the full calendar.
        assertFalse(texts.toString(), texts.contains(app.getString(R.string.media3_view_full_calendar)));
    }

    @Test
    public void calendarListsTheChannelsUpcomingEvents() {
        Journey.tap(home, "Grid TV");
        ChannelSummaryActivity channel = Journey.next(ChannelSummaryActivity.class);
        Journey.tap(channel, app.getString(R.string.media3_view_full_calendar));
        CalendarActivity calendar = Journey.next(CalendarActivity.class);

        Journey.waitFor(() -> Journey.texts(calendar).contains("ENDURANCE RACE"));
        List<String> texts = Journey.texts(calendar);
        assertTrue(texts.toString(), texts.contains("SPRINT RACE"));
        assertTrue(texts.toString(), texts.contains("GRAND PRIX"));
    }

    @Test
    public void categoryShowsItsChannelsCarousels() {
        Journey.tap(home, "Motorsport");
        CategorySummaryActivity category = Journey.next(CategorySummaryActivity.class);

        Journey.waitFor(() -> Journey.texts(category).contains("Qualifying lap"));
        List<String> texts = Journey.texts(category);
        assertTrue(texts.toString(), texts.contains("GRAND PRIX"));
    }

    @Test
    public void categoryCalendarListsItsChannelsEventsSoonestFirstAndTellsAFailure() {
        Journey.tap(home, "Motorsport");
        CategorySummaryActivity category = Journey.next(CategorySummaryActivity.class);
        Journey.tap(category, app.getString(R.string.media3_view_full_calendar));
        CalendarActivity calendar = Journey.next(CalendarActivity.class);

        Journey.waitFor(() -> Journey.texts(calendar).contains("RALLY STAGE"));
        List<String> texts = Journey.texts(calendar);
        assertTrue(texts.toString(), texts.indexOf("GRAND PRIX") < texts.indexOf("RALLY STAGE"));
        assertTrue(texts.toString(), texts.indexOf("RALLY STAGE") < texts.indexOf("ENDURANCE RACE"));

        MediaApiServer.stop();
        calendar.onRefresh();
        Journey.waitFor(() -> calendar.getSupportFragmentManager().findFragmentByTag("error") != null);
    }

    @Test
    public void podcastEpisodePlaysInTheBackgroundWithItsNotification() {
        Journey.tap(home, "FOOTBALL");
        PodcastDrilldownActivity podcast = Journey.next(PodcastDrilldownActivity.class);
        assertTrue(Journey.texts(podcast).toString(), Journey.texts(podcast).contains("Half Time Talk"));
        Journey.tap(podcast, "Episode 1: Transfer window");
        VideoDetailActivity detail = Journey.next(VideoDetailActivity.class);
        List<Intent> audioStarts = new ArrayList<>();
        Journey.play(detail, () -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent() != null
                        && HLSAudioPlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                    audioStarts.add(intent);
                }
            }
            return !audioStarts.isEmpty();
        });

        Intent started = audioStarts.get(0);
        assertEquals("https://streams.media.example/hls/5001/index.m3u8", started.getDataString());
        ServiceController<HLSAudioPlayerService> audio = Robolectric.buildService(HLSAudioPlayerService.class, started)
                .create().startCommand(0, 1);
        Journey.waitFor(() -> shadowOf(audio.get()).getLastForegroundNotification() != null);
        Notification notification = shadowOf(audio.get()).getLastForegroundNotification();
        assertEquals("Episode 1: Transfer window", notification.extras.getString(Notification.EXTRA_TITLE));
        audio.destroy();
    }
}
