package com.sytatec.au.uiframework;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sytatec.au.foundation.service.ServiceBroker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BottomBarVideoPlayerTest {

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
    }

    @Test
    public void playerWithoutVideoFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BottomBarVideoPlayer.class);

        // Android goes no further than onCreate with an activity that finishes there
        BottomBarVideoPlayer player = Robolectric.buildActivity(BottomBarVideoPlayer.class, intent).create().get();

        assertTrue(player.isFinishing());
    }
}
