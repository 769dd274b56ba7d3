package com.sytatec.au.foundation.context;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import au.com.dallazo.DownloadManagerShadow;
import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.PlayServicesUtilShadow;

import co.valnoren.pvnsdk.SdkStart;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.stub.sdkserver.SdkServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The SDK's context sample, at its alarm, records the device's state in its sensation. */
@RunWith(RobolectricTestRunner.class)
@Category(SdkStart.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {PlayServicesShadow.class, PlayServicesUtilShadow.class, DownloadManagerShadow.class})
public class ContextSampleTest {

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
        SdkServer.stop();
    }

    @Test
    public void contextSampleRecordsWifiAndBattery() throws Exception {
        SdkStart.startServer();
        Application app = SdkStart.startApp();

        SdkStart.fireAlarm(app, "com.sytatec.context");

        JSONObject context = SdkStart.awaitSensation(s -> s.optInt("event_type") == 60).getJSONObject("context");
        // the Device: Wi-Fi connected, the battery at 80% and unplugged
        assertEquals(3, context.getInt("wifi_state"));
        assertEquals(0.8, context.getDouble("battery"), 0.001);
        assertEquals(0, context.getInt("charging"));
    }
}
