package au.com.dallazo.media.activity;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import au.com.dallazo.android.R;
import au.com.dallazo.media.Journey;
import au.com.dallazo.stub.mediaapi.MediaApiServer;
import au.com.dallazo.util.SharedPrefManager;

import com.google.firebase.FirebaseApp;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notification preferences screen: a channel's switch under the master switch, which is on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPreferencesActivityTest {

    @Before
    public void startServer() throws Exception {
        MediaApiServer.start(URI.create(System.getProperty("media.api.url")).getPort());
    }

    @After
    public void stopServer() {
        MediaApiServer.stop();
    }

    @Test
    public void channelSwitchSavesItsSubscriptionAndTopic() throws Exception {
        // the master switch was turned on before
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("live_events_notifications", true).commit();
        NotificationPreferencesActivity screen = Robolectric.buildActivity(NotificationPreferencesActivity.class).setup().get();
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.notification_preferences_fragment);
        waitFor(() -> preferences.findPreference("channel_101") != null);
        SwitchPreferenceCompat gridTv = preferences.findPreference("channel_101");

        gridTv.performClick();

        assertTrue(gridTv.isChecked());
        assertTrue(SharedPrefManager.getInstance(screen).getChannelSubscriptions().contains("channel_101"));
        // firebase-messaging queues the topic operation in its app's store until it reaches FCM
        SharedPreferences topics = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("com.google.android.gms.appid", 0);
        waitFor(() -> topics.getString("topic_operation_queue", "").contains("S!channel_101"));
    }

    private static void waitFor(BooleanSupplier condition) {
        Journey.waitFor(condition, 10000);
    }
}
