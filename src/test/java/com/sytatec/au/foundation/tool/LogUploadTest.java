package com.sytatec.au.foundation.tool;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import au.com.dallazo.DownloadManagerShadow;
import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.PlayServicesUtilShadow;

import co.valnoren.pvnsdk.SdkStart;

import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.stub.sdkserver.SdkServer;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The notification check rotates the SDK's log once the policy's interval has passed and uploads it. */
@RunWith(RobolectricTestRunner.class)
@Category(SdkStart.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {PlayServicesShadow.class, PlayServicesUtilShadow.class, DownloadManagerShadow.class})
public class LogUploadTest {

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
        SdkServer.stop();
    }

    @Test
    public void rotatedLogReachesDeviceLog() throws Exception {
        SdkStart.startServer();
        SdkServer.policy("dallazo-android").getAsJsonObject("logging").addProperty("extract_interval", 0);
        Application app = SdkStart.startApp();
        SdkStart.await(() -> ServiceBroker.getInstance().getService(PolicyService.class).getPolicy().extractInterval == 0);

        // the first check starts the log's interval, the next one, a second later, rotates it
        SdkStart.fireAlarm(app, "com.sytatec.notif.check");
        Thread.sleep(1100);
        SdkStart.fireAlarm(app, "com.sytatec.notif.check");

        SdkStart.await(() -> !SdkServer.deviceLogs().isEmpty());
        assertTrue(SdkServer.deviceLogs().get(0).contains("Client install request success"));
    }
}
