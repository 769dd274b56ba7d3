package au.com.dallazo.media.activity;

import static au.com.dallazo.media.Journey.waitFor;
import static au.com.dallazo.media.activity.MediaSummaryActivityTest.clickable;
import static au.com.dallazo.media.activity.MediaSummaryActivityTest.nextStarted;
import static au.com.dallazo.media.activity.MediaSummaryActivityTest.scrolledTo;
import static au.com.dallazo.media.activity.MediaSummaryActivityTest.signInAsSam;
import static au.com.dallazo.media.activity.MediaSummaryActivityTest.startFromLauncher;
import static au.com.dallazo.media.activity.MediaSummaryActivityTest.textView;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.AppStart;
import au.com.dallazo.PlayServicesShadow;
import au.com.dallazo.android.R;
import au.com.dallazo.stub.mediaapi.MediaApiServer;

import com.google.firebase.firestore.FirebaseFirestore;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home's and the video detail's recommendations, from co-viewing in the Functions stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesShadow.class)
public class RecommendationsTest {

    @Before
    public void startServer() throws Exception {
        MediaApiServer.start(URI.create(System.getProperty("media.api.url")).getPort());
    }

    @After
    public void stopServer() {
        MediaApiServer.stop();
    }

    @Test
    public void recommendationsListEveryItemTheFunctionAnswers() {
        // co-viewing: Sam saw 1001; one viewer saw it with 1002 and 1003, another saw 1002 and 3001
        seedViews(501, 1001);
        seedViews(601, 1001, 1002, 1003);
        seedViews(602, 1002, 3001);
        signInAsSam();
        Activity home = startFromLauncher();

        RecyclerView rows = home.findViewById(R.id.vertical_carousels).findViewById(R.id.carousel_recycler_view);
        waitFor(() -> scrolledTo(rows, "RECOMMENDED FOR YOU") != null);
        clickable(scrolledTo(rows, "Season review")).performClick();
        Activity detail = Robolectric.buildActivity(VideoDetailActivity.class, nextStarted()).setup().get();

        View recommended = detail.findViewById(R.id.recommended_rv);
        waitFor(() -> textView(recommended, "Wave Hits") != null);
        List<String> texts = AppStart.visibleTexts(recommended);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Cup final highlights", "Qualifying lap", "Wave Hits")));
    }

    private static void seedViews(int boomUserId, Integer... contentIds) {
        Map<String, Object> record = new HashMap<>();
        record.put("boomUserId", boomUserId);
        record.put("contentIds", Arrays.asList(contentIds));
        FirebaseFirestore.getInstance().collection("recsysViews").document(String.valueOf(boomUserId)).set(record);
    }
}
