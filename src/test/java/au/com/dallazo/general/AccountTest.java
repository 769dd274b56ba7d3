package au.com.dallazo.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.general.activity.ForgotPasswordActivity;
import au.com.dallazo.general.activity.SignInWithEmailActivity;
import au.com.dallazo.general.activity.SignupWithEmailActivity;
import au.com.dallazo.general.adapter.NavItem;
import au.com.dallazo.general.presenter.NavigationPresenter;
import au.com.dallazo.media.Journey;
import au.com.dallazo.media.activity.MediaSummaryActivity;
import au.com.dallazo.stub.mediaapi.MediaApiServer;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.SharedPrefManager;

import com.google.firebase.auth.FirebaseAuth;
import com.squareup.otto.Subscribe;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class AccountTest {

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
    public void signedUpUserSignsOutAndInAgain() {
        SignupWithEmailActivity signUp = Robolectric.buildActivity(SignupWithEmailActivity.class).setup().get();
        type(signUp, R.id.signup_first_name, "Ann");
        type(signUp, R.id.signup_last_name, "Lee");
        type(signUp, R.id.signup_email, "ann@example.com");
        type(signUp, R.id.signup_password, "Secret12");
        type(signUp, R.id.signup_repeat_password, "Secret12");
        ((CheckBox) signUp.findViewById(R.id.signup_terms)).setChecked(true);
        signUp.findViewById(R.id.signup_next).performClick();

        assertHomeOpened(signUp);
        SharedPrefManager prefs = ServiceLocator.getInstance(app).prefManager;
        int userId = prefs.getUserId();
        assertTrue(AppUtils.isLoggedIn(prefs));
        waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);

        // the menu's sign-out
        AppUtils.clearUserPreferences(app);
        assertFalse(AppUtils.isLoggedIn(prefs));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(menuTypes().contains("sign_in_register"));

        SignInWithEmailActivity signIn = Robolectric.buildActivity(SignInWithEmailActivity.class).setup().get();
        type(signIn, R.id.signup_email, "ann@example.com");
        type(signIn, R.id.et_password, "Secret12");
        signIn.findViewById(R.id.btn_login).performClick();

        assertHomeOpened(signIn);
        assertEquals(userId, prefs.getUserId());
        assertTrue(menuTypes().contains("sign-out"));
    }

    @Test
    public void wrongPasswordAndBadEmailsShowErrors() {
        SignInWithEmailActivity signIn = Robolectric.buildActivity(SignInWithEmailActivity.class).setup().get();
        type(signIn, R.id.signup_email, "sam@example.com");
        type(signIn, R.id.et_password, "Wrong123");
        signIn.findViewById(R.id.btn_login).performClick();
        assertEquals("The user name or password is incorrect.", dialogMessage(signIn, "message"));

        for (String email : new String[] {"", "sam@"}) {
            type(signIn, R.id.signup_email, email);
            signIn.findViewById(R.id.btn_login).performClick();
            assertEquals(app.getString(R.string.invalid_email), dialogMessage(signIn, "error"));
        }
        assertFalse(AppUtils.isLoggedIn(ServiceLocator.getInstance(app).prefManager));
    }

    @Test
    public void passwordResetReachesTheServer() {
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        type(forgot, R.id.et_email, "sam@example.com");
        forgot.findViewById(R.id.btn_reset_password).performClick();

        TextView message = forgot.findViewById(R.id.tv_message);
        waitFor(() -> message.getText().length() > 0);
        assertEquals(app.getString(R.string.password_reset_sent), message.getText().toString());
        assertEquals(1, MediaApiServer.resetRequests().size());
        assertEquals("sam@example.com", MediaApiServer.resetRequests().get(0).email);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void assertHomeOpened(Activity activity) {
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                started.add(next);
            }
            return !started.isEmpty();
        });
        assertEquals(MediaSummaryActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static String dialogMessage(FragmentActivity activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        String text = ((TextView) dialog.getDialog().findViewById(R.id.tv_dialog_message)).getText().toString();
        dialog.dismissAllowingStateLoss();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private List<String> menuTypes() {
        List<String> types = new ArrayList<>();
        Object screen = new Object() {
            @Subscribe
            public void onNavigation(NavigationPresenter.NavigationMessage message) {
                for (NavItem item : message.items) {
                    types.add(item.type);
                }
            }
        };
        ServiceLocator.getInstance(app).bus.register(screen);
        NavigationPresenter.getInstance(ServiceLocator.getInstance(app)).postNavItems();
        ServiceLocator.getInstance(app).bus.unregister(screen);
        assertNotNull(types);
        return types;
    }

    private static void waitFor(BooleanSupplier condition) {
        Journey.waitFor(condition, 10000);
    }
}
