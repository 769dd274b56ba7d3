package au.com.dallazo.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.general.activity.SignInWithEmailActivity;
import au.com.dallazo.stub.mediaapi.MediaApiServer;
import au.com.dallazo.util.AppUtils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

        waitFor(() -> AppStart.visibleTexts(home.get().getWindow().getDecorView()).contains("Qualifying lap"));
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

    @Test
    public void signedInUsersFirstHomeListsTheMenuAndSignsOut() {
        signInAsSam();
        Activity home = startFromLauncher();

        View signOut = textView(home.findViewById(R.id.rv_nav_view), app.getString(R.string.menu_label_signout));
        clickable(signOut).performClick();

        assertFalse(AppUtils.isLoggedIn(ServiceLocator.getInstance(app).prefManager));
    }

    @Test
    public void recommendationsListEveryItemTheFunctionAnswers() {
        // co-viewing: Sam saw 1001; one viewer saw it with 1002 and 1003, another saw 1002 and 3001
        seedViews(501, 1001);
        seedViews(601, 1001, 1002, 1003);
        seedViews(602, 1002, 3001);
        signInAsSam();
        Activity home = startFromLauncher();

        RecyclerView rows = home.findViewById(R.id.vertical_carousels).findViewById(R.id.carousel_recycler_view);
        waitFor(() -> scrolledTo(rows, "RECOMMENDED FOR YOU") != null);
        clickable(scrolledTo(rows, "Season review")).performClick();
        Activity detail = Robolectric.buildActivity(VideoDetailActivity.class, nextStarted()).setup().get();

        View recommended = detail.findViewById(R.id.recommended_rv);
        waitFor(() -> textView(recommended, "Wave Hits") != null);
        List<String> texts = AppStart.visibleTexts(recommended);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Cup final highlights", "Qualifying lap", "Wave Hits")));
    }

    private void signInAsSam() {
        SignInWithEmailActivity signIn = Robolectric.buildActivity(SignInWithEmailActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.signup_email)).setText("sam@example.com");
        ((EditText) signIn.findViewById(R.id.et_password)).setText("Viewer123");
        signIn.findViewById(R.id.btn_login).performClick();
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        nextStarted();
    }

    /** Follows the launcher activity (the splash) to the home screen it opens. */
    private Activity startFromLauncher() {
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

    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private static void seedViews(int boomUserId, Integer... contentIds) {
        Map<String, Object> record = new HashMap<>();
        record.put("boomUserId", boomUserId);
        record.put("contentIds", Arrays.asList(contentIds));
        FirebaseFirestore.getInstance().collection("recsysViews").document(String.valueOf(boomUserId)).set(record);
    }

    private static TextView textView(View view, String text) {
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
    private static TextView scrolledTo(RecyclerView rows, String text) {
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

    private static View clickable(View view) {
        return view.hasOnClickListeners() ? view : clickable((View) view.getParent());
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
