package com.sytatec.au.foundation.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.feed.PushVideoFeedService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataServiceFeedTest {

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
    }

    @Test
    public void feedResponseIsStoredAndReadBackAsVideos() {
        ServiceBroker.initialize(RuntimeEnvironment.getApplication());
        ServiceBroker broker = ServiceBroker.getInstance();
        JSONResponse response = new JSONResponse();
        response.body = "{\"feed\": {\"video\": [{\"video_id\": \"yt:1\", \"title\": \"First\", \"duration\": 90,"
                + " \"author_name\": \"ann\","
                + " \"media\": [{\"url\": \"http://media/1.mp4\"}],"
                + " \"thumbnails\": [{\"url\": \"http://img/1.jpg\", \"width\": 640, \"height\": 360}]}]}}";

        broker.getService(PushVideoFeedService.class).onEvent(4, 0, response);

        DataService dataService = broker.getService(DataService.class);
        UnifiedVideoDescriptor video = dataService.getVideo("yt:1");
        assertNotNull(video);
        assertEquals("First", video.getTitle());
        assertEquals(90, video.getDurationSeconds());
        assertEquals("http://media/1.mp4", video.getMediaUrl());
        assertEquals(UnifiedVideoDescriptor.PREFETCH_STATUS.NOT_DOWNLOADED, video.getPrefetchStatus());
        assertEquals(1, dataService.getVideoCount());
        assertNull(dataService.getVideo("yt:2"));
    }

    @Test
    public void videosAreStoredWhileAnotherThreadReadsOne() throws Exception {
        ServiceBroker.initialize(RuntimeEnvironment.getApplication());
        DataService dataService = ServiceBroker.getInstance().getService(DataService.class);
        VideoEntity video = new VideoEntity("yt:3");
        video.thumbnails = new ArrayList<Thumbnail>();
        Thread feed = new Thread(() -> dataService.persistVideos(Collections.singletonList(video)));

        // a reader inside the service when the feed's thread comes to it
        Future<UnifiedVideoDescriptor> read = Executors.newSingleThreadExecutor().submit(() -> {
            synchronized (dataService) {
                feed.start();
                while (feed.getState() != Thread.State.BLOCKED) {
                    Thread.sleep(5);
                }
                return dataService.getVideo("yt:1");
            }
        });
        assertNull(read.get(10, TimeUnit.SECONDS));
        feed.join(10000);
        assertNotNull(dataService.getVideo("yt:3"));
    }
}
