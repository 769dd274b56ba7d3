package au.com.dallazo.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.general.activity.SplashActivity;
import au.com.dallazo.media.Journey;
import au.com.dallazo.media.activity.CalendarActivity;
import au.com.dallazo.media.activity.CategorySummaryActivity;
import au.com.dallazo.media.activity.ChannelSummaryActivity;
import au.com.dallazo.media.activity.MediaSummaryActivity;
import au.com.dallazo.media.activity.VideoDetailActivity;
import au.com.dallazo.stub.mediaapi.MediaApiServer;
import au.com.dallazo.util.AppUtils;

import io.branch.referral.BranchSession;

import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class StartTest {

    @Before
    public void newProcess() {
        BranchSession.renew(RuntimeEnvironment.getApplication());
    }

    @Test
    public void launcherShowsTheSplashThenOpensHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MediaSummaryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void deepLinkOpensItsScreen() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.media.example/channel/3"));
        // the manifest sends the link to the splash, which routes it before showing anything
        assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).create().get();

        Intent routed = shadowOf(splash).getNextStartedActivity();
        assertEquals(ChannelSummaryActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals("https://app.media.example/channel/3", routed.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deepLinkToAnUnknownItemClosesItsDetail() throws Exception {
        MediaApiServer.start(URI.create(System.getProperty("media.api.url")).getPort());
        try {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getWebUrl() + 4242));
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).create().get();
            VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                    shadowOf(splash).getNextStartedActivity()).setup().get();

            Journey.waitFor(detail::isFinishing);
        } finally {
            MediaApiServer.stop();
        }
    }

    @Test
    public void routesMatchWholePathsOnTheAppHost() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(VideoDetailActivity.class.getName(), route(app, "https://app.media.example/channel/3/17"));
        assertEquals(CalendarActivity.class.getName(), route(app, "https://app.media.example/channel/3/events"));
        assertEquals(CategorySummaryActivity.class.getName(), route(app, "https://app.media.example/category/2"));
        assertEquals(VideoDetailActivity.class.getName(), route(app, "https://app.media.example/event/9"));
        assertNull(DeepLinkRouter.resolveUrlIntent(app, "https://app.media.example/channel/3?x=1"));
        assertNull(DeepLinkRouter.resolveUrlIntent(app, "https://elsewhere.example/channel/3"));
        assertNull(DeepLinkRouter.resolveUrlIntent(app, null));
    }

    private static String route(Application app, String url) {
        return DeepLinkRouter.resolveUrlIntent(app, url).getComponent().getClassName();
    }
}
