/*
 * Shows a pull-to-refresh calendar list for either one channel or one category, chosen from the
 * launching intent. onCreate sends a "CHANNEL" or "category" extra straight to loadContent. A
 * deep-link URI instead first asks the presenter for the channel, and the screen resumes in
 * onChannelMessage. loadContent stores the source in extraType, channel and category, which
 * setupViews and refreshCalendar read later, and refreshCalendar asks the presenter for items.
 * Results come back on the bus in onCalendarMessage and end in showCalendar, which builds the
 * adapter once and then only swaps its items.
 */
package au.com.dallazo.media.activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.adapter.CalendarAdapter;
import au.com.dallazo.media.adapter.VideoAdapter;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.media.presenter.CalendarMessage;
import au.com.dallazo.media.presenter.CalendarPresenter;
import au.com.dallazo.media.presenter.ChannelSummaryPresenter;
import au.com.dallazo.media.view.ListItemDecoration;
import au.com.dallazo.net.media.Category;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.net.media.MediaApiHelper;
import au.com.dallazo.util.AppUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;

import java.util.List;

public class CalendarActivity extends CastActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "CalendarActivity";
    /**
     * Static, so every instance of this activity shares one presenter. getCalendarPresenter
     * creates it lazily, and nothing in this class resets it.
     */
    private static CalendarPresenter
            calendarPresenter;
    @BindView(R.id.event_calendar_label)
    TextView mEventCalendarLabel;
    @BindView(R.id.channel_calendar)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.channel_calendar_main_image)
    ImageView mCalendarMainImage;
    @BindView(R.id.channel_calendar_rv)
    RecyclerView mCalendarRv;
    private CalendarAdapter adapter;
    private Channel channel;
    private Category category;
    private String extraType;

    @Override
    public final BasePresenter getPresenter() {
        return getCalendarPresenter();
    }

    private CalendarPresenter getCalendarPresenter() {
        if (calendarPresenter == null) {
            ServiceLocator serviceLocator = ServiceLocator.getInstance(this);
            calendarPresenter = new CalendarPresenter(serviceLocator);
        }
        return calendarPresenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_calendar);
        ButterKnife.bind(this);
        // These final locals shadow the fields of the same names, and only loadContent copies them
        // into the fields.
        final String intentExtra;
        final Channel channel;
        final Category category;
        if (getIntent().hasExtra("CHANNEL")) {
            intentExtra = "CHANNEL";
            channel = MediaUIUtils.getChannelExtra(getIntent().getExtras());
            category = null;
        } else if (getIntent().hasExtra("category")) {
            intentExtra = "category";
            category = MediaUIUtils.getCategoryExtra(getIntent().getExtras());
            channel = null;
        } else {
            intentExtra = null;
            channel = null;
            category = null;
        }
        if (intentExtra != null) {
            loadContent(channel, intentExtra, category);
        } else {
            final Uri deepLinkUri = getIntent().getData();
            // With neither extras nor data, loadContent(null, null, null) leaves extraType null.
            // The screen then opens with an empty title, and refreshCalendar just stops the
            // spinner.
            if (deepLinkUri == null) {
                // no deep link or intent data
                loadContent(null, null, null);
                return;
            }
            final int channelId = AppUtils.parseChannelIdFromUri(deepLinkUri);
            // A valid id leaves the screen unset until the presenter replies with a
            // ChannelSummaryMessage. Type 4 carries the channel into loadContent, and type 5
            // closes the activity.
            if (channelId == -1) {
                // malformed uri
                loadContent(null, null, null);
            } else {
                // attempt to load channel with channelId from deep link
                getCalendarPresenter().loadChannel(channelId);
            }
        }
    }

    private void setupViews() {
        // setupViews runs only after loadContent has ruled out a null channel or category for the
        // matching extraType, so neither dereference here can hit null.
        setToolbarTitle("CHANNEL".equals(extraType) ? channel.getChannelName()
                : "category".equals(extraType) ? category.getDisplayName()
                : "");
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
        refreshCalendar();
    }

    private void loadContent(Channel requestChannel, String requestExtraType,
                             Category requestCategory) {
        // The fields are written before any check, so later pull-to-refresh calls see the same
        // request.
        extraType = requestExtraType;
        channel = requestChannel;
        category = requestCategory;
        // Finishes on a missing channel or category, or on a channel whose entitlement access
        // state is 1. The access check dereferences channel, so it must stay after the branch that
        // rules out a null channel.
        if ("CHANNEL".equals(extraType) && channel == null) {
            finish();
        } else if ("category".equals(extraType) && category == null) {
            finish();
        } else if ("CHANNEL".equals(extraType)
                && channel.getEntitlementsAccessLevel().getAccessState() == 1) {
            finish();
        } else {
            setupViews();
        }
    }

    private void refreshCalendar() {
        // The channel route shows the channel image and loads by channel id. The category route
        // hides the image and shows the upcoming-events label. With no source, the spinner is only
        // stopped, so it does not spin forever.
        if ("CHANNEL".equals(extraType)) {
            VideoAdapter.bindChannelImage(channel, mCalendarMainImage, mCalendarMainImage);
            getCalendarPresenter().loadCalendarItems(channel.getChannelId());
        } else if ("category".equals(extraType)) {
            mCalendarMainImage.setVisibility(View.GONE);
            mEventCalendarLabel.setText(R.string.upcoming_events_label);
            getCalendarPresenter().loadCategoryCalendar(category);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    @Override
    public final void onRefresh() {
        refreshCalendar();
    }

    @Override
    public final void onCastStateChanged(int i) {
        super.onCastStateChanged(i);
    }

    @Subscribe
    public void onCalendarMessage(CalendarMessage calendarMessage) {
        // handleMessage runs first, and the switch only sees messages it left unhandled. Type 1
        // carries media items that toCalendarPair turns into item and channel pairs, while type 2
        // already carries pairs. Other types are ignored.
        if (!handleMessage(calendarMessage)) {
            switch (calendarMessage.type) {
                case 1:
                    showCalendar(MediaApiHelper.toCalendarPair(calendarMessage.mediaItems));
                    break;
                case 2:
                    showCalendar(calendarMessage.channelItems);
                    break;
                default:
                    break;
            }
        }
    }

    @Subscribe
    public void onChannelMessage(ChannelSummaryPresenter.ChannelSummaryMessage msg) {
        if (!handleMessage(msg)) {
            switch (msg.type) {
                case 4:
                    loadContent(msg.channel, "CHANNEL", null);
                    break;
                case 5:
                    finish();
                    break;
            }
        }
    }

    private void showCalendar(final List<Pair<MediaItem, Channel>> channelItems) {
        // The first result creates the adapter and adds the spacing decoration. Later results
        // reuse both, because adding the decoration again would stack extra spacing on every
        // refresh.
        mSwipeRefreshLayout.setRefreshing(false);
        CalendarAdapter adapter = this.adapter;
        if (adapter == null) {
            adapter = this.adapter = new CalendarAdapter(channelItems);
            mCalendarRv.setAdapter(adapter);
            mCalendarRv.addItemDecoration(new ListItemDecoration(
                    Math.round(getResources().getDimension(R.dimen.channel_calendar_item_spacing))
                    ,
                    RecyclerView.VERTICAL));
        } else {
            adapter.setItems(channelItems);
            adapter.notifyDataSetChanged();
        }
    }
}
