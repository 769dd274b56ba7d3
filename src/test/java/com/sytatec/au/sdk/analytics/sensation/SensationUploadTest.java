package com.sytatec.au.sdk.analytics.sensation;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import au.com.dallazo.DownloadManagerShadow;
import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.PlayServicesUtilShadow;

import co.valnoren.pvnsdk.SdkStart;
import co.valnoren.pvnsdk.Sourse;

import com.google.gson.JsonObject;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.analytics.PlaylistEventsRecord;
import com.sytatec.stub.sdkserver.SdkServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Stored sensations reach the SDK server stand-in's 2/sensation when the SDK's upload timer, set
 * from the policy at the SDK's start, is due.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {PlayServicesShadow.class, PlayServicesUtilShadow.class, DownloadManagerShadow.class})
public class SensationUploadTest {

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
        SdkServer.stop();
    }

    @Test
    public void storedSensationIsUploadedWhenTheTimerIsDue() throws Exception {
        SdkStart.startServer();
        // the stand-in's policy asks for uploads every second (the SDK waits at least ten)
        SdkServer.policy("dallazo-android").getAsJsonObject("extraction").addProperty("interval_default", 1);
        Application app = SdkStart.startApp();
        SdkStart.await(() -> ServiceBroker.getInstance().getService(PolicyService.class).getPolicy().minimumInterval() == 1);
        // the SDK's next start sets its upload timer from the policy it keeps
        ServiceBroker.shutdown();
        Sourse.initialize(app, SdkServer.baseUrl(), "dallazo-android");

        SdkStart.fireAlarm(app, "com.sytatec.context");

        SdkStart.await(() -> SdkServer.sensations().stream().anyMatch(s -> s.get("event_type").getAsInt() == 60));
        JsonObject sample = SdkServer.sensations().stream().filter(s -> s.get("event_type").getAsInt() == 60)
                .findFirst().get();
        assertEquals(SdkServer.installs().get(0).installId, sample.get("install_id").getAsLong());
    }

    @Test
    public void playPausedThenCompletedCountsItsWatchTimeOnce() {
        ServiceBroker.initialize(RuntimeEnvironment.getApplication());
        VideoEntity video = new VideoEntity("watched");
        PlaylistEventsRecord record = new PlaylistEventsRecord();
        record.startRecording(video, 0, null, null);

        record.onPlay(video, 0);
        record.onPause(video, 30000);
        record.onVideoPlaybackCompleted(video, PlaylistEventsRecord.VIDEO_PLAYBACK_COMPLETION_ACTION.COMPLETE, 30000);

        assertEquals(30, record.totalWatchTime);
    }
}
