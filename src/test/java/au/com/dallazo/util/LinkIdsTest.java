package au.com.dallazo.util;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkIdsTest {

    @Test
    public void idsComeFromTheLinksPaths() {
        Uri video = Uri.parse("https://app.media.example/channel/3/17");
        assertEquals(17, AppUtils.getMediaIdFromUri(video));
        assertEquals(3, AppUtils.parseChannelIdFromUri(video));

        Uri calendar = Uri.parse("https://app.media.example/channel/3/events");
        assertEquals(3, AppUtils.parseChannelIdFromUri(calendar));
        assertEquals(-1, AppUtils.getMediaIdFromUri(calendar));

        assertEquals(2, AppUtils.getMediaIdFromUri(Uri.parse("https://app.media.example/category/2")));
        assertEquals(9, AppUtils.getMediaIdFromUri(Uri.parse(AppUtils.getWebUrl() + 9)));
        assertEquals(-1, AppUtils.parseChannelIdFromUri(Uri.parse("https://app.media.example/event/9")));
        assertEquals(-1, AppUtils.getMediaIdFromUri(Uri.parse(AppUtils.getWebUrl() + "99999999999")));
    }
}
