package au.com.dallazo.media.activity;

import static au.com.dallazo.media.activity.MediaSummaryActivityTest.clickable;
import static au.com.dallazo.media.activity.MediaSummaryActivityTest.signInAsSam;
import static au.com.dallazo.media.activity.MediaSummaryActivityTest.startFromLauncher;
import static au.com.dallazo.media.activity.MediaSummaryActivityTest.textView;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.Journey;
import au.com.dallazo.stub.mediaapi.MediaApiServer;
import au.com.dallazo.util.AppUtils;

import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The first home's side menu for a user signed in earlier. In a class of its own, so that it runs
 * as the first start of a new process, as the app does, with no other test's app still at work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class SignOutTest {

    @Before
    public void startServer() throws Exception {
        MediaApiServer.start(URI.create(System.getProperty("media.api.url")).getPort());
    }

    @After
    public void stopServer() {
        MediaApiServer.stop();
    }

    @Test
    public void signedInUsersFirstHomeListsTheMenuAndSignsOut() {
        Application app = RuntimeEnvironment.getApplication();
        signInAsSam();
        Activity home = startFromLauncher();

        View signOut = textView(home.findViewById(R.id.rv_nav_view), app.getString(R.string.menu_label_signout));
        clickable(signOut).performClick();

        assertFalse(AppUtils.isLoggedIn(ServiceLocator.getInstance(app).prefManager));
        // the home reloads for a signed-out user, with its sign-in prompt
        Journey.waitFor(() -> home.findViewById(R.id.media_summary_signin) != null);
    }
}
