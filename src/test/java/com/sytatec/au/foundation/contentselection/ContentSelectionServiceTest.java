package com.sytatec.au.foundation.contentselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.notification.RuleBasedTiming;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ContentSelectionServiceTest {

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
    }

    private static void storeAsapVideo(String id, long embargoMillis) {
        VideoEntity video = new VideoEntity(id);
        video.thumbnails = new ArrayList<Thumbnail>();
        video.asapDeadline = System.currentTimeMillis() / 1000 + 3600;
        video.embargoEpoch = embargoMillis;
        ServiceBroker.getInstance().getService(DataService.class).persistVideos(Collections.singletonList(video));
    }

    @Test
    public void asapVideoIsDownloadedOnceItsEmbargoHasPassed() {
        ServiceBroker.initialize(RuntimeEnvironment.getApplication());
        ContentSelectionService selection = ServiceBroker.getInstance().getService(ContentSelectionService.class);

        storeAsapVideo("embargoed", System.currentTimeMillis() + 3600000L);
        assertNull(selection.getNextDownload());

        storeAsapVideo("released", System.currentTimeMillis() - 3600000L);
        assertEquals("released", selection.getNextDownload().getVideoId());
    }

    @Test
    public void lunchOrEveningRuleHoldsInTheEvening() {
        ServiceBroker.initialize(RuntimeEnvironment.getApplication());
        TimeZone zone = TimeZone.getDefault();
        // a zone in which it is now 20:xx
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((20 - utcHour) * 3600000, "evening"));
        try {
            VideoEntity video = new VideoEntity("evening");
            video.broadcastRules = Collections.singletonList("lunchEvening");
            assertTrue(RuleBasedTiming.isGoodContextFor(video));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
