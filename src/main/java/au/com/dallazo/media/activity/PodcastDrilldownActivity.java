package au.com.dallazo.media.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseActivity;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.adapter.MediaItemsAdapter;
import au.com.dallazo.media.presenter.PodcastDrilldownPresenter;
import au.com.dallazo.net.media.Channel;

import com.squareup.otto.Subscribe;

/**
 * Lists the episodes of the podcast channel in the "CHANNEL" extra; a tap opens an episode's
 * summary. Without a channel the screen closes.
 */
public class PodcastDrilldownActivity extends BaseActivity<PodcastDrilldownPresenter> {

    private RecyclerView episodesRv;

    @Override
    public BasePresenter getPresenter() {
        return PodcastDrilldownPresenter.getInstance(ServiceLocator.getInstance(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcast_drilldown);
        Channel channel = MediaUIUtils.getChannelExtra(getIntent().getExtras());
        if (channel == null) {
            finish();
            return;
        }
        setToolbarTitle(channel.getChannelName());
        episodesRv = findViewById(R.id.podcast_episodes_rv);
        PodcastDrilldownPresenter.getInstance(ServiceLocator.getInstance(this)).loadEpisodes(channel);
    }

    @Subscribe
    public void onPodcastDrilldownMessage(PodcastDrilldownPresenter.PodcastDrilldownMessage message) {
        if (handleMessage(message)) {
            return;
        }
        if (message.type == 1) {
            episodesRv.setAdapter(new MediaItemsAdapter(message.episodes, R.layout.channel_summary_catchup_entry));
        }
    }
}
