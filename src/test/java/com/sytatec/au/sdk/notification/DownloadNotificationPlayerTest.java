package com.sytatec.au.sdk.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import au.com.dallazo.DownloadManagerShadow;
import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.PlayServicesUtilShadow;

import co.valnoren.pvnsdk.SdkStart;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.uiframework.BottomBarVideoPlayer;
import com.sytatec.stub.sdkserver.SdkServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * From the app's start: the feed's video downloads from the SDK server stand-in, the notification
 * check posts it with its title and thumbnail, a tap opens the SDK's player on the downloaded file
 * and dismissing the notification records its sensation.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {PlayServicesShadow.class, PlayServicesUtilShadow.class, DownloadManagerShadow.class})
public class DownloadNotificationPlayerTest {

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
        SdkServer.stop();
    }

    @Test
    public void downloadedVideoIsNotifiedPlayedAndDismissed() throws Exception {
        SdkStart.startServer();
        // the test runs at any hour: the policy sets no curfew
        SdkServer.policy("dallazo-android").getAsJsonObject("notification").remove("curfew");
        Application app = SdkStart.startApp();
        // until the SDK holds the server's policy, it schedules by its default one, curfew and all
        SdkStart.await(() -> ServiceBroker.getInstance().getService(PolicyService.class).getPolicy().curfew == null);

        SdkStart.fireAlarm(app, "com.sytatec.feed.check");
        DataService dataService = ServiceBroker.getInstance().getService(DataService.class);
        UnifiedVideoDescriptor[] downloaded = new UnifiedVideoDescriptor[1];
        SdkStart.await(() -> {
            for (int i = 1001; i <= 1006 && downloaded[0] == null; i++) {
                UnifiedVideoDescriptor video = dataService.getVideo("dz:" + i);
                if (video != null && video.getPrefetchStatus() == UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED
                        && video.getThumbnail() != null) {
                    downloaded[0] = video;
                }
            }
            return downloaded[0] != null;
        });
        UnifiedVideoDescriptor video = downloaded[0];
        String mediaPath = video.getMediaUrl().substring(SdkServer.baseUrl().length());
        assertTrue(SdkServer.requests().contains("GET " + mediaPath));

        SdkStart.fireAlarm(app, "com.sytatec.notif.check");
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notificationManager).size());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains(video.getTitle()));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));

        notification.contentIntent.send();
        SdkStart.awaitWork("com.sytatec.playlist", Collections.emptySet());
        Intent playerIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(BottomBarVideoPlayer.class.getName(), playerIntent.getComponent().getClassName());
        BottomBarVideoPlayer player = Robolectric.buildActivity(BottomBarVideoPlayer.class, playerIntent).setup().get();
        String playing = shadowOf(videoView(player.getWindow().getDecorView())).getVideoURIString();
        assertEquals("placeholder video " + mediaPath,
                new String(Files.readAllBytes(new File(Uri.parse(playing).getPath()).toPath()), StandardCharsets.UTF_8));

        notification.deleteIntent.send();
        SdkStart.awaitSensation(sensation -> sensation.optInt("event_type") == 1206
                && sensation.toString().contains(video.getVideoId()));
    }

    private static VideoView videoView(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = videoView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
