package au.com.dallazo.general.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import au.com.dallazo.android.R;

import butterknife.BindView;
import butterknife.ButterKnife;

/**
 * Shows one web page in the app: the menu's legal and help pages, and an item's schedule page.
 */
public class WebActivity extends AppCompatActivity {

    private static final String EXTRA_URL = "url";

    @BindView(R.id.web_view)
    WebView webView;
    @BindView(R.id.progress_bar_completed)
    ProgressBar progressBar;
    @BindView(R.id.tv_toolbar_title)
    TextView tvTitle;

    public static void start(Context context, String url) {
        context.startActivity(new Intent(context, WebActivity.class).putExtra(EXTRA_URL, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        String url = getIntent().getStringExtra(EXTRA_URL);
        tvTitle.setText(url);
        // Links open in this view; the bar shows the load progress and the page names the title.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                tvTitle.setText(title);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
