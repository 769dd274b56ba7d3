package au.com.dallazo.general.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import au.com.dallazo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void startShowsTheUrlInTheWebView() {
        String url = "https://play.streaming.example/legals/terms";
        AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WebActivity.start(caller, url);
        Intent started = shadowOf(caller).getNextStartedActivity();

        WebActivity activity = Robolectric.buildActivity(WebActivity.class, started).setup().get();

        assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(url, ((TextView) activity.findViewById(R.id.tv_toolbar_title)).getText().toString());
    }
}
