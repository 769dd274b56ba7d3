package au.com.dallazo.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import au.com.dallazo.AppStart;
import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.stub.mediaapi.MediaApiServer;

import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class MediaSummaryActivityTest {

    @Before
    public void startServer() throws Exception {
        MediaApiServer.start(URI.create(System.getProperty("media.api.url")).getPort());
    }

    @After
    public void stopServer() {
        MediaApiServer.stop();
    }

    @Test
    public void homeShowsTheServersChannelsAndItems() throws Exception {
        ActivityController<MediaSummaryActivity> home = Robolectric.buildActivity(MediaSummaryActivity.class).setup();

        List<String> texts = AppStart.visibleTexts(home.get().getWindow().getDecorView());
        for (int i = 0; i < 100 && !texts.contains("Qualifying lap"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            texts = AppStart.visibleTexts(home.get().getWindow().getDecorView());
        }
        assertTrue(texts.toString(), texts.contains("GRID TV"));
        assertTrue(texts.toString(), texts.contains("Qualifying lap"));
    }

    @Test
    public void currentViewSurvivesRecreation() {
        ActivityController<MediaSummaryActivity> home = Robolectric.buildActivity(MediaSummaryActivity.class).setup();
        home.get().mCurrentView = "privacy";

        home.recreate();

        assertEquals("privacy", home.get().mCurrentView);
    }
}
