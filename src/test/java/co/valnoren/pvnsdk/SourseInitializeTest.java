package co.valnoren.pvnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import androidx.work.impl.WorkManagerInitializer;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.stub.sdkserver.SdkServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The SDK's start through Sourse.initialize against the SDK server stand-in: the install is
 * registered and its token and policy kept, and the feed check that the SDK schedules brings the
 * server's videos into DataService.
 */
@RunWith(RobolectricTestRunner.class)
public class SourseInitializeTest {

    private String serverUrl;

    @Before
    public void startServer() throws Exception {
        serverUrl = SdkServer.start();
    }

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
        SdkServer.stop();
    }

    @Test
    public void initializeRegistersTheInstallAndFetchesTheFeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager starts from its provider in the manifest, as in the app
        Robolectric.setupContentProvider(WorkManagerInitializer.class);

        Sourse.initialize(app, serverUrl, "dallazo-android");

        // after the install the SDK asks for its campaign segmentation
        SdkStart.await(() -> SdkServer.requests().contains("GET 2/campaign"));
        ServiceBroker broker = ServiceBroker.getInstance();
        List<SdkServer.Install> installs = SdkServer.installs();
        assertEquals(1, installs.size());
        assertEquals("android:au.com.dallazo.android", installs.get(0).attributes.get("app_id").getAsString());
        assertEquals(installs.get(0).accessToken, broker.getService(PushVideoPreferences.class).getAccessToken());
        assertEquals(7200, broker.getService(PolicyService.class).getPolicy().feedInterval);

        // the feed check the SDK set 30 s ahead comes due
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm feedCheck = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.sytatec.feed.check".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                feedCheck = alarm;
            }
        }
        if (feedCheck == null) {
            fail("no feed check scheduled");
        }
        alarms.fireAlarm(feedCheck);

        DataService dataService = broker.getService(DataService.class);
        SdkStart.await(() -> dataService.getVideoCount() == 5);
        UnifiedVideoDescriptor video = dataService.getVideo("dz:1002");
        assertEquals("Ten-Minute Pasta", video.getTitle());
        assertEquals(serverUrl + "media/dz-1002.mp4", video.getMediaUrl());
        // expired on the server
        assertNull(dataService.getVideo("dz:1005"));
    }
}
