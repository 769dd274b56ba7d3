/*
 * Shows one channel's summary screen: a top picks carousel, upcoming calendar entries, a media
 * items grid and a package purchase prompt. onCreate finds the channel in intent extras, saved
 * state or a deep-link URI. bindChannel then either finishes the activity or lays out the UI and
 * calls refreshBilling, which asks the channel presenter for content and the billing presenter for
 * packages. Results come back asynchronously through the three @Subscribe handlers, which fill
 * lazily created adapters and toggle section visibility. The channel field, the noPlaySku flag and
 * the package dialog reference are state shared between those handlers and the click callbacks.
 */
package au.com.dallazo.media.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.dialog.OVOMessageDialog;
import au.com.dallazo.general.presenter.DialogDescriptor;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.adapter.CalendarAdapter;
import au.com.dallazo.media.adapter.ChannelParcelable;
import au.com.dallazo.media.adapter.MediaItemsAdapter;
import au.com.dallazo.media.adapter.VideoAdapter;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.media.billing.BillingPresenter;
import au.com.dallazo.media.billing.ProductPackage;
import au.com.dallazo.media.model.carousel.VideoCarousel;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.media.presenter.CalendarMessage;
import au.com.dallazo.media.presenter.ChannelSummaryPresenter;
import au.com.dallazo.media.view.GridItemDecoration;
import au.com.dallazo.media.view.ListItemDecoration;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.net.media.MediaApiHelper;
import au.com.dallazo.net.media.UserContentAccessLevel;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.RxUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;

public class ChannelSummaryActivity extends CastActivity implements SwipeRefreshLayout.OnRefreshListener,
    PackageListDialogFragment.ProductProvider {

  private static final String TAG = "ChannelSummaryActivity";

  @BindView(R.id.channel_summary)
  SwipeRefreshLayout mSwipeRefreshLayout;

  @BindView(R.id.carousel_recycler_view)
  RecyclerView mTopPicksRecyclerView;
  @BindView(R.id.carousel_title)
  TextView mTopPicksLabel;
  @BindView(R.id.view_packages)
  View mPackagesContainer;
  @BindView(R.id.btn_view_packages)
  TextView mViewPackages;
  @BindView(R.id.view_packages_text)
  TextView mViewPackagesText;
  @BindView(R.id.channel_calendar_rv)
  RecyclerView mCalendarRv;

  @BindView(R.id.upcoming_event_label)
  TextView mUpcomingLabel;
  @BindView(R.id.upcoming_event_divider)
  View mUpcomingDivider;
  @BindView(R.id.catch_up_label)
  TextView mMediaItemsLabel;
  @BindView(R.id.catch_up_divider)
  View mMediaItemsDivider;
  @BindView(R.id.view_full_calendar)
  TextView mFullCalendarView;

  @BindView(R.id.catch_up_rv)
  RecyclerView mMediaItemsRv;

  /**
   * Static, so one presenter is shared by every instance of this activity and kept across
   * recreation; obtainPresenter creates it lazily on first use.
   */
  private static ChannelSummaryPresenter presenter;
  /**
   * Stays null until bindChannel runs. When the screen starts from a deep link this happens only
   * after the presenter's load returns, so code reading it earlier must check for null, as
   * onSaveInstanceState does.
   */
  private Channel channel;
  private VideoAdapter videoAdapter;
  private CalendarAdapter calendarAdapter;
  private MediaItemsAdapter mediaItemsAdapter;
  private PackageListDialogFragment packageListDialog;
  /**
   * Set by onBillingMessage when no cheapest package is found; onViewPackagesClicked then shows an
   * error dialog instead of the package list.
   */
  private boolean noPlaySku;

  /**
   * Only forwards to the parent implementation.
   */
  @Override
  public final void onCastStateChanged(int newState) {
    super.onCastStateChanged(newState);
  }

  @Override
  public final BasePresenter getPresenter() {
    return obtainPresenter();
  }

  private ChannelSummaryPresenter obtainPresenter() {
    if (presenter == null) {
      final ServiceLocator locator = ServiceLocator.getInstance(this);
      presenter = new ChannelSummaryPresenter(locator);
    }

    return presenter;
  }

  /**
   * The channel is looked up in the intent extras first, then in the saved instance state, then as
   * a channel id parsed from the intent's data URI. ButterKnife.bind has to run before
   * bindChannel, because bindChannelUi writes to the bound views.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_channel_summary);
    ButterKnife.bind(this);

    Channel channel = MediaUIUtils.getChannelExtra(getIntent().getExtras());
    if (channel == null) {
      channel = MediaUIUtils.getChannelExtra(savedInstanceState);
    }
    if (channel != null) {
      bindChannel(channel);
    } else {
      Uri uri = getIntent().getData();
      if (uri == null) {
        bindChannel(null);
      } else {
        // A result of -1 is treated as an unparseable URI and closes the screen through
        // bindChannel(null).
        int channelId = AppUtils.parseChannelIdFromUri(uri);
        if (channelId == -1) {
          bindChannel(null);
        } else {
          // Nothing is bound yet; the screen fills in when onChannelSummaryMessage receives type 4
          // and calls bindChannel with the loaded channel.
          obtainPresenter().loadChannel(channelId);
        }
      }
    }
  }

  /**
   * The field is assigned before the checks, so later handlers see the same channel. A null
   * channel, or one whose access state is 1, closes the activity; any other channel gets its UI
   * bound.
   */
  private void bindChannel(Channel channel) {
    this.channel = channel;
    if (channel == null) {
      finish();
    } else {
      if (channel.getEntitlementsAccessLevel().getAccessState() == 1) {
        finish();
      } else {
        bindChannelUi();
      }
    }
  }

  /**
   * Requires a non-null channel. For channel type 1290 the top picks and upcoming calendar
   * sections are hidden and the media items section gets the stations label instead. Every channel
   * then gets the remote-config button text and a first content and billing load.
   */
  private void bindChannelUi() {
    setToolbarTitle(channel.getChannelName());
    mSwipeRefreshLayout.setOnRefreshListener(this);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
        android.R.color.holo_green_dark,
        android.R.color.holo_orange_dark,
        android.R.color.holo_blue_dark);

    if (channel.getChannelType() == 1290) {
      mTopPicksLabel.setVisibility(View.GONE);
      mTopPicksRecyclerView.setVisibility(View.GONE);

      mUpcomingLabel.setVisibility(View.GONE);
      mUpcomingDivider.setVisibility(View.GONE);
      mCalendarRv.setVisibility(View.GONE);
      mFullCalendarView.setVisibility(View.GONE);

      mMediaItemsLabel.setText(R.string.channel_summary_stations_label);
    }
    mViewPackages.setText(AppUtils.getRemoteConfigString("channel_purchase_button"));

    refreshBilling();
  }

  /**
   * Stored under "CHANNEL", the same key createIntent uses for intent extras; skipped while no
   * channel is bound.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    if (channel != null) {
      outState.putParcelable("CHANNEL", new ChannelParcelable(channel));
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * The billing presenter is a shared instance, so it is marked inactive while this screen is
   * paused and active again in onResume.
   */
  @Override
  public void onPause() {
    super.onPause();
    BillingPresenter billingPresenter = BillingPresenter.getInstance(ServiceLocator.getInstance(this));
    billingPresenter.setActive(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    BillingPresenter billingPresenter = BillingPresenter.getInstance(ServiceLocator.getInstance(this));
    billingPresenter.setActive(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Always handle the back button
    onBackPressed();
    // Returning true for every item means no menu selection falls through to the parent.
    return true;
  }

  /**
   * Both loads need a bound channel. It is called from bindChannelUi, pull-to-refresh, and after
   * purchase or activation results. The package request sends the channel's current access state,
   * so a change made just before the call is what the billing presenter receives.
   */
  private void refreshBilling() {
    obtainPresenter().loadChannel(channel);

    BillingPresenter billingPresenter = BillingPresenter.getInstance(ServiceLocator.getInstance(this));
    billingPresenter.loadPackages(channel.getChannelId(), channel.getEntitlementsAccessLevel().getAccessState());
  }

  /**
   * Opens CalendarActivity with the current channel passed through createIntent.
   */
  @OnClick(R.id.view_full_calendar)
  public void onViewFullCalendarClicked() {
    final Intent intent = createIntent(channel, this, CalendarActivity.class);
    startActivity(intent);
  }

  @OnClick(R.id.btn_view_packages)
  public void onViewPackagesClicked() {
    // Without a Play product, show an error instead of the package list
    if (noPlaySku) {
      // The error dialog takes its message from remote config and has only an OK button.
      DialogDescriptor.Builder descriptorBuilder = new DialogDescriptor.Builder();
      descriptorBuilder.setTitleResId(R.string.error);
      descriptorBuilder.setMessage(AppUtils.getRemoteConfigString("show_premium_channels_without_iap_product_message"));
      descriptorBuilder.useOkButton();
      descriptorBuilder.setCancelable(false);
      DialogDescriptor descriptor = descriptorBuilder.build();

      OVOMessageDialog dialog = OVOMessageDialog.create(this, descriptor, false, true);
      // create may return null, in which case nothing is shown; the action listener is a no-op.
      if (dialog != null) {
        dialog.setCancelable(true);
        dialog.actionClickListener = ChannelSummaryActivity::onDialogDismissed;
        dialog.show(getSupportFragmentManager(), "tag");
      }
    } else {
      // Any fragment already under the "fragment_edit_name" tag is removed first, so a repeat
      // click replaces the package list rather than stacking a second one.
      FragmentManager fm = getSupportFragmentManager();
      Fragment prev = fm.findFragmentByTag("fragment_edit_name");
      if (prev != null) {
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ft.remove(prev).commit();
      }

      // The reference is kept so onPackageSelected can dismiss this dialog once a package is
      // picked.
      packageListDialog = BillingPresenter.showPackageList(fm, "fragment_edit_name", channel);

      // Analytics
      new AnalyticsEventBuilder("view_packages_button", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
          .addString("content_type", "content")
          .addString("item_id", channel.getChannelId())
          .addString("region", RxUtils.getCachedCountry())
          .log();
    }
  }

  /**
   * Wraps the channel in a ChannelParcelable under the "CHANNEL" extra, for any target activity
   * class.
   */
  public static Intent createIntent(Channel channel, Context context, Class<? extends Activity> cls) {
    final Intent intent = new Intent(context, cls);
    intent.putExtra("CHANNEL", new ChannelParcelable(channel));
    return intent;
  }

  /**
   * Pull-to-refresh reloads content and packages; the spinner is stopped in onCalendarMessage.
   */
  @Override
  public final void onRefresh() {
    refreshBilling();
  }

  /**
   * Acts only on type 1 messages that handleMessage has not consumed. The spinner stops before the
   * empty check, so it stops even when there are no upcoming items.
   */
  @Subscribe
  public void onCalendarMessage(CalendarMessage message) {
    if (!handleMessage(message) && message.type == 1) {
      mSwipeRefreshLayout.setRefreshing(false);

      List<MediaItem> mediaItems = message.mediaItems;

      if (mediaItems == null || mediaItems.isEmpty()) {
        mUpcomingLabel.setVisibility(View.GONE);
        mUpcomingDivider.setVisibility(View.GONE);
        return;
      }

      mUpcomingLabel.setVisibility(View.VISIBLE);
      mUpcomingDivider.setVisibility(View.VISIBLE);

      // Display pairs are derived from the raw list by MediaApiHelper.
      List<Pair<MediaItem, Channel>> items = MediaApiHelper.getCalendarItemsToDisplay(mediaItems);
      // The first message creates the adapter and adds the spacing decoration; later messages swap
      // items on the same adapter, so the decoration is added once and spacing does not
      // accumulate.
      if (calendarAdapter == null) {
        calendarAdapter = new CalendarAdapter(items);
        mCalendarRv.setAdapter(calendarAdapter);
        Resources resources = getResources();
        int space = Math.round(resources.getDimension(R.dimen.channel_calendar_item_spacing));
        mCalendarRv.addItemDecoration(new ListItemDecoration(space, 1));
      } else {
        calendarAdapter.setItems(items);
        calendarAdapter.notifyDataSetChanged();
      }

      // Counts the raw media items, not the display pairs: 3 items show the full-calendar link,
      // while 2 or fewer hide it.
      if (mediaItems.size() > 2) {
        mFullCalendarView.setVisibility(View.VISIBLE);
      } else {
        mFullCalendarView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Types 1 and 3 both fill the media items grid, 2 fills the top picks carousel, 4 binds a loaded
   * channel and 5 closes the screen; other types are ignored.
   */
  @Subscribe
  public void onChannelSummaryMessage(ChannelSummaryPresenter.ChannelSummaryMessage message) {
    if (handleMessage(message)) {
      return;
    }

    switch (message.type) {
      case 1:
        List<MediaItem> items = message.mediaItems;
        showMediaItems(items);
        break;
      case 2:
        List<MediaItem> mediaItems = message.mediaItems;
        // A null or empty top picks list leaves the carousel as it was.
        if (mediaItems == null || mediaItems.isEmpty()) {
          break;
        }

        // The first list builds the adapter and pager snapping; later lists are copied in place
        // into the adapter's own mediaItems.
        if (videoAdapter == null) {
          final VideoCarousel carousel = new VideoCarousel(1, channel, mediaItems);
          videoAdapter = new VideoAdapter(this, mediaItems, 1, carousel);
          mTopPicksRecyclerView.setAdapter(videoAdapter);
          MediaUIUtils.setupPagerSnap(mTopPicksRecyclerView);
        } else {
          videoAdapter.mediaItems.clear();
          videoAdapter.mediaItems.addAll(mediaItems);
          videoAdapter.notifyDataSetChanged();
        }
        break;
      case 3:
        mediaItems = message.mediaItems;
        showMediaItems(mediaItems);
        break;
      case 4:
        bindChannel(message.channel);
        break;
      case 5:
        finish();
        break;
    }
  }

  /**
   * Type 3 delivers packages, 2 a purchase result, and 4 and 5 activation errors.
   */
  @Subscribe
  public void onBillingMessage(BillingPresenter.BillingMessage message) {
    if (handleMessage(message)) {
      return;
    }

    switch (message.type) {
      case 3:
        // The purchase prompt is shown only when the channel's access state is 3; otherwise the
        // container is hidden.
        if (channel.getEntitlementsAccessLevel().getAccessState() == 3) {
          mPackagesContainer.setVisibility(View.VISIBLE);

          List<ProductPackage> packages = Collections.unmodifiableList(message.packages);
          ProductPackage cheapest = BillingPresenter.cheapestPackage(packages);
          // When cheapestPackage returns null, noPlaySku is set, so the purchase button shows an
          // error dialog instead of the package list.
          if (cheapest == null) {
            noPlaySku = true;
            mViewPackagesText.setText(R.string.channel_purchase_message_no_play_sku);
          } else {
            // For example, a format of "From %s" and a price of "$4.99" give "From $4.99".
            final String channelPurchaseMessageFormat = AppUtils.getRemoteConfigString("channel_purchase_message");
            String channelPurchasePrompt = channelPurchaseMessageFormat;
            if (cheapest != null) {
              // The remote-config format string gets the cheapest package's price as its only
              // argument.
              channelPurchasePrompt = String.format(channelPurchaseMessageFormat, cheapest.skuDetails.getPrice());
            }
            mViewPackagesText.setText(channelPurchasePrompt);
          }
        } else {
          mPackagesContainer.setVisibility(View.GONE);
        }
        break;
      // After the purchase result dialog, the channel's access level is replaced locally before
      // refreshBilling, so the package reload uses the new access state. The spinner is turned on
      // while the reload runs.
      case 2:
        AppUtils.showPurchaseResultDialog(message.purchaseResult, this, null);
        channel.setEntitlementsAccessLevel(new UserContentAccessLevel(0, true));
        refreshBilling();
        mSwipeRefreshLayout.setRefreshing(true);
        break;

      // Activation
      case 4:
      // Both activation error types show the error and reload as after a purchase, without
      // changing the access level.
      case 5:
        AppUtils.showSubscriptionActivationError(message.message, this, null);
        refreshBilling();
        mSwipeRefreshLayout.setRefreshing(true);
        break;
      default:
        break;
    }
  }

  /**
   * A null or empty list hides only the label and divider, and the grid keeps any earlier adapter
   * contents. The first non-empty list creates the adapter, with nested scrolling off and a grid
   * spacing decoration added once; later lists go through updateItems.
   */
  private void showMediaItems(List<MediaItem> items) {
    if (items == null || items.isEmpty()) {
      mMediaItemsLabel.setVisibility(View.GONE);
      mMediaItemsDivider.setVisibility(View.GONE);
      return;
    }

    mMediaItemsLabel.setVisibility(View.VISIBLE);
    mMediaItemsDivider.setVisibility(View.VISIBLE);

    if (mediaItemsAdapter == null) {
      mediaItemsAdapter = new MediaItemsAdapter(items, R.layout.channel_summary_catchup_entry);
      mMediaItemsRv.setAdapter(mediaItemsAdapter);
      mMediaItemsRv.setNestedScrollingEnabled(false);
      final float spacing = getResources().getDimension(R.dimen.channel_summary_catchup_padding);
      mMediaItemsRv.addItemDecoration(new GridItemDecoration(Math.round(spacing)));
    } else {
      mediaItemsAdapter.updateItems(items);
      mediaItemsAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Dismisses the open package list, if any, and clears the reference before starting the purchase
   * through the shared billing presenter.
   */
  @Override
  public final void onPackageSelected(ProductPackage productPackage) {
    if (packageListDialog != null) {
      packageListDialog.dismiss();
      packageListDialog = null;
    }
    BillingPresenter billingPresenter = BillingPresenter.getInstance(ServiceLocator.getInstance(getApplicationContext()));
    billingPresenter.purchase(this, productPackage);
  }

  /**
   * No-op action listener for the no-product error dialog.
   */
  private static void onDialogDismissed(String tag) {
  }
}
