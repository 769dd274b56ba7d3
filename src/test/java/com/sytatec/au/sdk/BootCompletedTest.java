package com.sytatec.au.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import au.com.dallazo.DownloadManagerShadow;
import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.PlayServicesUtilShadow;

import co.valnoren.pvnsdk.SdkStart;

import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.stub.sdkserver.SdkServer;

import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowAlarmManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** BOOT_COMPLETED, through the manifest's receiver, runs PVNWorker: its notification check sets the next one. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {PlayServicesShadow.class, PlayServicesUtilShadow.class, DownloadManagerShadow.class})
public class BootCompletedTest {

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
        SdkServer.stop();
    }

    @Test
    public void bootRunsTheNotificationCheck() throws Exception {
        SdkStart.startServer();
        // the test runs at any hour: the policy sets no curfew
        SdkServer.policy("dallazo-android").getAsJsonObject("notification").remove("curfew");
        Application app = SdkStart.startApp();
        // until the SDK holds the server's policy, it schedules by its default one, curfew and all
        SdkStart.await(() -> ServiceBroker.getInstance().getService(PolicyService.class).getPolicy().curfew == null);

        Set<UUID> before = SdkStart.workIds(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        SdkStart.awaitWork(Intent.ACTION_BOOT_COMPLETED, before);

        // the start set the first check ten seconds ahead; the boot's check sets the next one the
        // policy's minimum interval (four hours) ahead
        long next = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if ("com.sytatec.notif.check".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                next = alarm.triggerAtTime;
            }
        }
        assertTrue(next > System.currentTimeMillis() + 3 * 3600 * 1000);
    }
}
