package au.com.dallazo.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.activity.MediaSummaryActivity;
import au.com.dallazo.media.activity.PlayerActivity;
import au.com.dallazo.media.activity.VideoDetailActivity;
import au.com.dallazo.net.media.MediaApi;
import au.com.dallazo.stub.mediaapi.MediaApiServer;
import au.com.dallazo.util.AppUtils;

import com.google.android.exoplayer2.ui.PlayerView;

import io.reactivex.Observable;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class, qualifiers = "w1200dp-h3000dp")
public class PlaybackTest {

    private Application app;
    private MediaApi mediaApi;
    /** The media API stand-in's answers to the player's reports, by endpoint, in order. */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startServer() throws Exception {
        MediaApiServer.start(URI.create(System.getProperty("media.api.url")).getPort());
        app = RuntimeEnvironment.getApplication();
        AppUtils.clearUserPreferences(app);
    }

    @After
    public void stopServer() {
        if (mediaApi != null) {
            ServiceLocator.getInstance(app).mediaApi = mediaApi;
        }
        MediaApiServer.stop();
    }

    @Test
    public void freeItemPlaysItsStreamAndPostsItsJournal() {
        MediaSummaryActivity home = Robolectric.buildActivity(MediaSummaryActivity.class).setup().get();
        Journey.tap(home, "Cup final highlights");
        VideoDetailActivity detail = Journey.next(VideoDetailActivity.class);
        // An on-demand item has no event time to show or to be reminded of.
        assertFalse(detail.findViewById(R.id.video_detail_action).isShown());
        assertEquals("", ((TextView) detail.findViewById(R.id.video_detail_date)).getText().toString());
        Journey.play(detail, () -> shadowOf(app).peekNextStartedActivity() != null);

        watchReports();
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        PlayerView playerView = player.get().findViewById(R.id.player_view);
        assertEquals("https://streams.media.example/dash/1001/index.mpd",
                playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        Journey.waitFor(() -> reports.size() == 2);
        assertEquals("assetView true", reports.get(0));
        assertEquals("assetViewJournal true", reports.get(1));
        // 45 s on: the next journal carries the play token the first one renewed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        Journey.waitFor(() -> reports.size() == 3);
        assertEquals("assetViewJournal true", reports.get(2));
        player.destroy();
    }

    /** Records the stand-in's answers to the asset view and its journals, as the app gets them. */
    private void watchReports() {
        ServiceLocator locator = ServiceLocator.getInstance(app);
        mediaApi = locator.mediaApi;
        locator.mediaApi = (MediaApi) Proxy.newProxyInstance(MediaApi.class.getClassLoader(),
                new Class<?>[] {MediaApi.class}, (proxy, method, args) -> {
                    Object answer = method.invoke(mediaApi, args);
                    return method.getName().startsWith("assetView")
                            ? ((Observable<Map<String, Object>>) answer)
                                    .doOnNext(report -> reports.add(method.getName() + " " + report.get("status")))
                            : answer;
                });
    }
}
