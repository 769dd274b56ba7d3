package au.com.dallazo.media.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.AppStart;
import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.general.activity.SignupWithEmailActivity;
import au.com.dallazo.media.Journey;
import au.com.dallazo.media.activity.ChannelSummaryActivity;
import au.com.dallazo.media.activity.MediaSummaryActivity;
import au.com.dallazo.media.activity.PlayerActivity;
import au.com.dallazo.media.activity.VideoDetailActivity;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.stub.mediaapi.MediaApiServer;
import au.com.dallazo.util.AppUtils;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A new user buys a Grid TV package from the channel screen's prompt, as a user does from the
 * home (a tall screen, so that the home lays out its channel tiles): with the store unpaid the
 * transaction is rejected; paid, it unlocks Grid TV's premium item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class, qualifiers = "h4000dp")
public class PurchaseTest {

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
    public void gridTvPackagesAreListedAndAnUnpaidPurchaseIsRejected() {
        ChannelSummaryActivity gridTv = openGridTvAsNewUser("una@example.com");
        DialogFragment packages = openPackages(gridTv);
        List<String> texts = AppStart.visibleTexts(packages.getDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Packages for Grid TV"));
        assertTrue(texts.toString(), texts.contains("Buy 7 day: A$4.99"));
        assertTrue(texts.toString(), texts.contains("Buy 1 month: A$14.99"));

        buy(packages);
        Journey.waitFor(() -> "REJECTED".equals(transactionStatus()));
        assertNull(gridTv.getSupportFragmentManager().findFragmentByTag("fragment_edit_name"));
    }

    @Test
    @Config(shadows = PaidStoreShadow.class)
    public void paidPurchaseUnlocksTheChannelsPremiumItem() {
        ChannelSummaryActivity gridTv = openGridTvAsNewUser("pat@example.com");
        buy(openPackages(gridTv));
        Journey.waitFor(() -> gridTv.getSupportFragmentManager().findFragmentByTag("purchase_result") != null);
        DialogFragment result = (DialogFragment) gridTv.getSupportFragmentManager().findFragmentByTag("purchase_result");
        assertEquals(app.getString(R.string.purchase_success),
                ((TextView) result.getDialog().findViewById(R.id.tv_dialog_message)).getText().toString());
        assertEquals("APPROVED", transactionStatus());

        // the item, as the channel's list shows it once refreshed, now plays
        gridTv.onRefresh();
        RecyclerView items = gridTv.findViewById(R.id.catch_up_rv);
        Journey.waitFor(() -> tile(items, "Qualifying lap") != null
                && tile(items, "Qualifying lap").findViewById(R.id.premium_lock_icon).getVisibility() == View.GONE);
        tile(items, "Qualifying lap").performClick();
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                nextStarted(VideoDetailActivity.class)).setup().get();
        Journey.waitFor(() -> ReflectionHelpers.<MediaItem>getField(detail, "currentItem").url != null);
        detail.findViewById(R.id.video_detail_clickthrough).performClick();
        nextStarted(PlayerActivity.class);
    }

    /** Signs up a new user, then opens Grid TV from the home's channel tile and waits for its packages prompt. */
    private ChannelSummaryActivity openGridTvAsNewUser(String email) {
        SignupWithEmailActivity signUp = Robolectric.buildActivity(SignupWithEmailActivity.class).setup().get();
        type(signUp, R.id.signup_first_name, "Ann");
        type(signUp, R.id.signup_last_name, "Buyer");
        type(signUp, R.id.signup_email, email);
        type(signUp, R.id.signup_password, "Secret12");
        type(signUp, R.id.signup_repeat_password, "Secret12");
        ((CheckBox) signUp.findViewById(R.id.signup_terms)).setChecked(true);
        signUp.findViewById(R.id.signup_next).performClick();

        MediaSummaryActivity home = Robolectric.buildActivity(MediaSummaryActivity.class,
                nextStarted(MediaSummaryActivity.class)).setup().get();
        Journey.tap(home, "Grid TV");
        ChannelSummaryActivity gridTv = Robolectric.buildActivity(ChannelSummaryActivity.class,
                nextStarted(ChannelSummaryActivity.class)).setup().get();
        Journey.waitFor(() -> gridTv.findViewById(R.id.view_packages).isShown());
        return gridTv;
    }

    private static DialogFragment openPackages(ChannelSummaryActivity gridTv) {
        gridTv.findViewById(R.id.btn_view_packages).performClick();
        Journey.waitFor(() -> gridTv.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") != null);
        DialogFragment packages = (DialogFragment) gridTv.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        RecyclerView list = packages.getDialog().findViewById(R.id.packages_list);
        Journey.waitFor(() -> list.getChildCount() == 2);
        return packages;
    }

    private static void buy(DialogFragment packages) {
        RecyclerView list = packages.getDialog().findViewById(R.id.packages_list);
        list.getChildAt(0).findViewById(R.id.product_package_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The status of the signed-in user's purchase transaction, or null. */
    private String transactionStatus() {
        long userId = ServiceLocator.getInstance(app).prefManager.getUserId();
        for (QueryDocumentSnapshot transaction : FirebaseFirestore.getInstance().collection("userTransactions").get().getResult()) {
            if (Long.valueOf(userId).equals(transaction.getLong("boomUserId"))) {
                return (String) transaction.getData().get("status");
            }
        }
        return null;
    }

    /** The list's tile that shows the text, or null. */
    private static View tile(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Journey.find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for the app to start the given screen, passing over others it starts meanwhile. */
    private Intent nextStarted(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        Journey.waitFor(() -> {
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null && found[0] == null;
                 next = shadowOf(app).getNextStartedActivity()) {
                found[0] = screen.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
