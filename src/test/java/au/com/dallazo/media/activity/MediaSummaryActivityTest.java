package au.com.dallazo.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.AppStart;
import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.android.R;
import au.com.dallazo.general.activity.SignInWithEmailActivity;
import au.com.dallazo.media.Journey;
import au.com.dallazo.stub.mediaapi.MediaApiServer;
import au.com.dallazo.util.AppUtils;

import com.google.firebase.auth.FirebaseAuth;

import java.net.URI;
import java.util.List;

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
@Config(shadows = PlayServicesShadow.class)
public class MediaSummaryActivityTest {

    private Application app;

    @Before
    public void startServer() throws Exception {
        MediaApiServer.start(URI.create(System.getProperty("media.api.url")).getPort());
        app = RuntimeEnvironment.getApplication();
        AppUtils.clearUserPreferences(app);
    }

    @After
    public void stopServer() {
        MediaApiServer.stop();
    }

    @Test
    public void homeShowsTheServersChannelsAndItems() throws Exception {
        ActivityController<MediaSummaryActivity> home = Robolectric.buildActivity(MediaSummaryActivity.class).setup();

        Journey.waitFor(() -> AppStart.visibleTexts(home.get().getWindow().getDecorView()).contains("Qualifying lap"));
        List<String> texts = AppStart.visibleTexts(home.get().getWindow().getDecorView());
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

    /** Signs in as the media API stand-in's seeded user, whose session the app then keeps. */
    static void signInAsSam() {
        SignInWithEmailActivity signIn = Robolectric.buildActivity(SignInWithEmailActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.signup_email)).setText("sam@example.com");
        ((EditText) signIn.findViewById(R.id.et_password)).setText("Viewer123");
        signIn.findViewById(R.id.btn_login).performClick();
        Journey.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        nextStarted();
    }

    /** Follows the launcher activity (the splash) to the home screen it opens. */
    static Activity startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(activityClass(launch), launch).setup();
        Intent home = nextStarted();
        assertEquals(MediaSummaryActivity.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(MediaSummaryActivity.class, home).setup().get();
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Intent nextStarted() {
        Intent[] started = new Intent[1];
        Journey.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    static TextView textView(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row's view with the text, scrolling the rows until it shows; null when no row has it. */
    static TextView scrolledTo(RecyclerView rows, String text) {
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            TextView found = textView(rows, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View clickable(View view) {
        return view.hasOnClickListeners() ? view : clickable((View) view.getParent());
    }
}
