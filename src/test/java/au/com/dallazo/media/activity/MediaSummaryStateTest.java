package au.com.dallazo.media.activity;

import static org.junit.Assert.assertEquals;

import au.com.dallazo.PlayServicesShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class MediaSummaryStateTest {

    @Test
    public void currentViewSurvivesRecreation() {
        ActivityController<MediaSummaryActivity> home = Robolectric.buildActivity(MediaSummaryActivity.class).setup();
        home.get().mCurrentView = "privacy";

        home.recreate();

        assertEquals("privacy", home.get().mCurrentView);
    }
}
