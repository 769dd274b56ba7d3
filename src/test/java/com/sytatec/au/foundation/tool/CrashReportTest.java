package com.sytatec.au.foundation.tool;

import static org.junit.Assert.assertEquals;

import au.com.dallazo.DownloadManagerShadow;
import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.PlayServicesUtilShadow;

import co.valnoren.pvnsdk.SdkStart;

import com.sytatec.au.foundation.network.LogUploadTask;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.stub.sdkserver.SdkServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** After the SDK's start, an uncaught exception thrown in SDK code is recorded as 2008, one from outside it is not. */
@RunWith(RobolectricTestRunner.class)
@Category(SdkStart.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {PlayServicesShadow.class, PlayServicesUtilShadow.class, DownloadManagerShadow.class})
public class CrashReportTest {

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
        SdkServer.stop();
    }

    @Test
    public void onlyCrashesInSdkCodeAreRecorded() throws Exception {
        SdkStart.startServer();
        SdkStart.startApp();

        // a thread of outside code alone (a JDK iterator), then one running SDK code, each crashing
        Thread outside = new Thread(Collections.emptyIterator()::remove);
        outside.start();
        outside.join();
        Thread sdk = new Thread(new LogUploadTask(null, null));
        sdk.start();
        sdk.join();

        SdkStart.awaitSensation(s -> s.optInt("error_id") == 2008);
        assertEquals(1, SdkStart.sensations().stream().filter(s -> s.optInt("error_id") == 2008).count());
        assertEquals(1, SdkStart.sensations().stream().filter(s -> s.optString("details").contains("LogUploadTask")).count());
    }
}
