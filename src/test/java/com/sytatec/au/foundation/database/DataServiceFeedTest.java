package com.sytatec.au.foundation.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.feed.PushVideoFeedService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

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
}
