/*
 * Runs the media home screen, which has carousels in a pull-to-refresh list, a navigation drawer
 * and a Cast route button. onCreate binds the views, wires up Cast and the drawer, asks the
 * navigation and summary presenters to load, and raises a stored launch count. The three
 * @Subscribe handlers receive the presenters' bus messages and switch on their numeric type. They
 * refill the drawer, rebuild the carousels, show dialogs or open other screens. A type 7 summary
 * message opens a package dialog; the choice made there reaches onPackageSelected and the billing
 * presenter, and billing results force a summary reload.
 */
package au.com.dallazo.media.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.dialog.OVOMessageDialog;
import au.com.dallazo.general.activity.AuthenticationActivity;
import au.com.dallazo.general.activity.WebActivity;
import au.com.dallazo.general.adapter.NavItem;
import au.com.dallazo.general.adapter.NavigationAdapter;
import au.com.dallazo.general.presenter.NavigationPresenter;
import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.media.adapter.CarouselsAdapter;
import au.com.dallazo.media.billing.BillingPresenter;
import au.com.dallazo.media.billing.ProductPackage;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.media.player.InterceptableMediaRouteButton;
import au.com.dallazo.media.player.MediaRouteButtonInterceptor;
import au.com.dallazo.media.presenter.MediaSummaryPresenter;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.SharedPrefManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MediaSummaryActivity extends CastActivity implements SwipeRefreshLayout.OnRefreshListener,
        OVOMessageDialog.OnActionClickListener, NavigationAdapter.NavigationListener, PackageListDialogFragment.ProductProvider {
    public static final String TAG = "MediaSummaryActivity";

    /**
     * Holds the type string of the drawer entry treated as the current screen; onItemSelected
     * ignores a selection whose type equals it. It is package-private so the Icepick injector can
     * save and restore it.
     */
    String mCurrentView;

    @BindView(R.id.rv_nav_view)
    RecyclerView rvNavView;
    /**
     * Built once in onCreate; onNavigationMessage then replaces its items and username in place.
     */
    private NavigationAdapter navigationAdapter;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawer;
    @BindView(R.id.menu_version)
    TextView mMenuVersion;
    @BindView(R.id.media_route_button)
    InterceptableMediaRouteButton mMediaRouteButton;
    /**
     * Bound to the vertical_carousels id; onMediaSummaryMessage looks for the carousel
     * RecyclerView inside this layout.
     */
    @BindView(R.id.vertical_carousels)
    SwipeRefreshLayout mSwipeRefreshLayout;


    private Snackbar snackbar;
    /**
     * Set from the shared Cast context in onCreate and again in onResume. It stays null if the
     * first fetch throws, which is why onPause and onDestroy check it before removing the
     * listener.
     */
    private CastContext castContext2;

    private CarouselsAdapter carouselsAdapter;

    /**
     * Holds the dialog shown for a type 7 summary message, so that onPackageSelected can dismiss
     * it before purchasing.
     */
    private PackageListDialogFragment packageListDialog;
    /**
     * Unmodifiable view of the package list from the last type 3 billing message.
     */
    private List<ProductPackage> productPackages;

    /**
     * Looks up the billing presenter through the application-context service locator on every
     * call, instead of keeping it in a field.
     */
    private BillingPresenter getBillingPresenter() {
        return BillingPresenter.getInstance(ServiceLocator.getInstance(getApplicationContext()));
    }

    @Override
    public void onCastStateChanged(int state){
        super.onCastStateChanged(state);

    }
    @Override
    protected boolean isCastSupported() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_summary);
        // Binding has to follow setContentView because it looks views up in the inflated layout.
        // The Cast setup below already uses mMediaRouteButton.
        ButterKnife.bind(this);

        // Any exception while getting the Cast context or wiring the route button hides the button
        // instead of ending onCreate. If the first call is the one that throws, castContext2 stays
        // null.
        try {
            castContext2 = CastContext.getSharedInstance(this);
            mMediaRouteButton.setInterceptor(new MediaRouteButtonInterceptor(this));
            CastButtonFactory.setUpMediaRouteButton(this.getApplicationContext(), mMediaRouteButton);
        }catch(Exception e) {
            mMediaRouteButton.setVisibility(View.GONE);
        }
        setToolbarTitle(R.string.ovo_play, false);
        AppUtils.setupNavigationDrawer((Toolbar) findViewById(R.id.toolbar), drawer, this);
        navigationAdapter= AppUtils.setupNavigationAdapter(this,
                this, rvNavView, mMenuVersion);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        final ServiceLocator serviceLocator = ServiceLocator.getInstance(this);
        // Requests the drawer items; onNavigationMessage handles the type 4 message that carries
        // them.
        NavigationPresenter.getInstance(serviceLocator).postNavItems();
        MediaSummaryPresenter mediaSummaryPresenter = MediaSummaryPresenter.getInstance(serviceLocator);
        // Starts the carousel load and the migration check; onMediaSummaryMessage handles the
        // outcomes.
        mediaSummaryPresenter.refresh();
        mediaSummaryPresenter.checkMigration();

        // count app launches
        SharedPrefManager spm = ServiceLocator.getInstance(this).prefManager;
        // Writes getLaunchCount() + 1 straight into the manager's preferences, so three earlier
        // launches store 4. apply() updates the in-memory value at once and writes to disk in the
        // background.
        SharedPreferences.Editor editor = spm.preferences.edit();
        editor.putInt("80f703d6109da308c881ed56e6ab2715", spm.getLaunchCount() + 1);
        editor.apply();
    }

    /**
     * Mirrors onResume: it removes the cast state listener and marks the navigation and billing
     * presenters inactive while the screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(castContext2 != null) {
            castContext2.removeCastStateListener(this);
        }
        final ServiceLocator serviceLocator = ServiceLocator.getInstance(this);
        NavigationPresenter.getInstance(serviceLocator).setActive(false);
        getBillingPresenter().setActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetches the shared Cast context again on each resume and registers this activity as a
        // listener. On failure the button is hidden, registration is skipped, and any earlier
        // castContext2 value is kept.
        try {
            castContext2 = CastContext.getSharedInstance(this);
            castContext2.addCastStateListener(this);
        }catch(Exception e) {
            mMediaRouteButton.setVisibility(View.GONE);
        }
        final ServiceLocator serviceLocator = ServiceLocator.getInstance(this);
        NavigationPresenter.getInstance(serviceLocator).setActive(true);
        getBillingPresenter().setActive(true);

    }

    @Override
    public void onDestroy() {
        if(castContext2 != null) {
            castContext2.removeCastStateListener(this);
        }
        super.onDestroy();
    }

    /**
     * Returning false keeps the options menu from being displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Opens the video detail screen for the item without a recommendation context.
     */
    public static void launchVideoDetail(MediaItem item, Context fromContext) {
        launchVideoDetail(item, fromContext, null);
    }

    public static void launchVideoDetail(MediaItem item, Context fromContext, Map<String, Object> context) {
        fromContext.startActivity(createVideoDetailIntent(item, fromContext, context));
    }

    /**
     * Puts the item under "VIDEO", so MediaItem must be a type that putExtra accepts. Only a
     * non-null context map is encoded under "EXTRA_RECOMMENDATION_CONTEXT"; a null map adds no
     * extra.
     */
    private static Intent createVideoDetailIntent(MediaItem item, Context fromContext, Map<String, Object> context) {
        Intent activity = new Intent(fromContext, VideoDetailActivity.class);
        activity.putExtra("VIDEO", item);
        if(context != null) {
            activity.putExtra("EXTRA_RECOMMENDATION_CONTEXT", VideoDetailActivity.encodeContext(context));
        }
        return activity;
    }

    /**
     * handleMessage gets the message first, and a true result ends handling. Type 4 carries drawer
     * items: they and the stored username replace the adapter's data, and the whole list is
     * redrawn.
     */
    @Subscribe
    public void onNavigationMessage(NavigationPresenter.NavigationMessage message) {
        if(handleMessage(message)) {
            return;
        }

        switch(message.type) {
            case 4: {
                navigationAdapter.items = message.items;
                navigationAdapter.username = AppUtils.getDefaultString(this);
                navigationAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Dispatches summary messages by type once handleMessage has declined them. Each load outcome
     * (4, 8 and 9) stops the refresh spinner, and the other types open screens or dialogs.
     */
    @Subscribe
    public void onMediaSummaryMessage(MediaSummaryPresenter.MediaSummaryMessage message) {
        if(handleMessage(message)) {
            return;
        }
        switch(message.type) {
            case 4: {
                mSwipeRefreshLayout.setRefreshing(false);

                List carousels = message.getCarousels();

                // The RecyclerView is looked up inside the swipe layout on every load and given a
                // new layout manager and a new adapter. Each load therefore replaces the whole
                // carousel list instead of updating it.
                RecyclerView vertical_carousels_recycler_view = findViewById(R.id.vertical_carousels).findViewById(R.id.carousel_recycler_view);
                vertical_carousels_recycler_view.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

                final ServiceLocator serviceLocator = ServiceLocator.getInstance(this);

                carouselsAdapter = new CarouselsAdapter(this, carousels, serviceLocator.bus, serviceLocator.prefManager);
                vertical_carousels_recycler_view.setAdapter(carouselsAdapter);

                break;
            }
            // A carousel load error also hides any progress dialog before showing the message
            // under the tag carousel_error.
            case 9: {
                mSwipeRefreshLayout.setRefreshing(false);
                hideProgressDialog();
                AppUtils.showMessageDialog(R.string.carousel_load_error, message.message, true,
                        "carousel_error", this, null);
                break;
            }
            case 8: {
                mSwipeRefreshLayout.setRefreshing(false);
                AppUtils.showMessageDialog(R.string.service_info_error, message.message,  true,"service_info_error", this, null);
                break;
            }
            case 14: {
                final Intent intent = MediaUIUtils.createCategoryIntent(message.category, this, CategorySummaryActivity.class);
                startActivity(intent);
                break;
            }
            case 15: {
                Intent intent = new Intent(this, ContentPreferencesActivity.class);
                startActivity(intent);
                break;
            }
            // Type 6 asks the user to register.
            case 6: {
                showRegistrationDialog(this);
                break;
            }

            // A null item is ignored. Otherwise the returned dialog is kept so onPackageSelected
            // can close it.
            case 7: {
                MediaItem mediaItem = message.item;
                if(mediaItem!=null) {
                    packageListDialog = BillingPresenter.showPackageListForItem(getSupportFragmentManager(), mediaItem);
                }
                break;
            }
            // Clears the stored user preferences before the authentication screen opens.
            case 5: {
                AppUtils.clearUserPreferences(this);
                startActivity(new Intent(this, AuthenticationActivity.class));
            }
        }
    }

    /**
     * The three purchase-related dialog tags need no further action. Any other tag, such as
     * carousel_error, leads to openAuthentication.
     */
    @Override
    public void onAction(String tag) {
        if("subscription_failure".equals(tag) ||
                "subscription_success".equals(tag)||
                "product_listing".equals(tag)) {
            return;
        }
        openAuthentication();
    }


    /**
     * item.type must not be null, because equals is called on it. Choosing the entry whose type
     * matches mCurrentView does nothing except close the drawer, which closes after every
     * selection.
     */
    @Override
    public void onItemSelected(NavItem item) {
        String type = item.type;
        if(!type.equals(mCurrentView)){
            switch (type){
                case "content-prefs":
                    Intent intent = new Intent(this, ContentPreferencesActivity.class);
                    startActivity(intent);
                    break;

                case "notifications":
                    Intent in = new Intent(this, NotificationPreferencesActivity.class);
                    startActivity(in);
                    break;

                case "sign_in_register":
                    openAuthentication();
                    break;

                // After the stored preferences are cleared, lastLoadTime is reset to -1 and
                // loading to false before refresh. The summary presenter then holds no record of
                // an earlier or running load, the drawer items reload, and any snackbar is
                // dropped.
                case "sign-out": {
                    AppUtils.clearUserPreferences(this.getApplicationContext());
                    MediaSummaryPresenter s = MediaSummaryPresenter.getInstance(ServiceLocator.getInstance(this));
                    s.lastLoadTime = -1L;
                    s.loading = false;
                    s.refresh();
                    NavigationPresenter.getInstance(ServiceLocator.getInstance(this)).refresh();
                    if (snackbar != null) {
                        snackbar.dismiss();
                        snackbar = null;
                    }
                    break;
                }
                // Any other action value, or action 2 with an empty link, does nothing.
                default:
                    // 2: open in the in-app web view, 3: open in an external browser
                    if(item.action == 2 && !TextUtils.isEmpty(item.externalLink)){
                        WebActivity.start(this, item.externalLink);
                    } else if(item.action == 3) {
                        if(!TextUtils.isEmpty(item.externalLink)) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.externalLink));
                            // The handling activity is resolved first. If there is none, or it is
                            // not exported, a toast is shown and startActivity is skipped, which
                            // avoids ActivityNotFoundException. The break only leaves the switch,
                            // so the drawer still closes.
                            ActivityInfo activityInfo = i.resolveActivityInfo(getPackageManager(), i.getFlags());
                            if (activityInfo == null || !activityInfo.exported){
                                Toast.makeText(getApplicationContext(), "No browser available", Toast.LENGTH_LONG).show();
                                break;
                            }
                            startActivity(i);
                        }
                    }
                   break;
            }
        }
        drawer.closeDrawers();
    }

    /**
     * A purchase result (2) or an activation error (4 or 5) shows a dialog and forces a summary
     * reload. The spinner is turned on by hand because SwipeRefreshLayout shows it on its own only
     * for a swipe. Type 3 only stores the packages.
     */
    @Subscribe
    public void onBillingMessage(BillingPresenter.BillingMessage message) {
        if(handleMessage(message)) {
            return;
        }

        switch(message.type) {
            case 2: {

                AppUtils.showPurchaseResultDialog(message.purchaseResult, this, this);
                MediaSummaryPresenter.getInstance(ServiceLocator.getInstance(this)).loadSummary(true);
                mSwipeRefreshLayout.setRefreshing(true);

                break;
            }
            case 3: {
                List<ProductPackage> packages = message.packages;
                // Collections.unmodifiableList throws NullPointerException on null, so type 3
                // messages must carry a package list.
                this.productPackages = Collections.unmodifiableList(packages);

                break;
            }
            case 4: {

                AppUtils.showSubscriptionActivationError(message.message, this, this);
                MediaSummaryPresenter.getInstance(ServiceLocator.getInstance(this)).loadSummary(true);
                mSwipeRefreshLayout.setRefreshing(true);

                break;
            }
            case 5 : {
                AppUtils.showSubscriptionActivationError(message.message, this, this);
                MediaSummaryPresenter.getInstance(ServiceLocator.getInstance(this)).loadSummary(true);
                mSwipeRefreshLayout.setRefreshing(true);
                break;
            }
        }
    }


    /**
     * ProductProvider callback. Any held dialog is dismissed and forgotten first, and the purchase
     * still starts when no dialog is held.
     */
    @Override
    public void onPackageSelected(ProductPackage p) {
        if(packageListDialog!=null) {
            packageListDialog.dismiss();
            packageListDialog = null;
        }
        BillingPresenter presenter = getBillingPresenter();
        presenter.purchase(this, p);

    }

    /**
     * Forces a reload; the spinner stops when the resulting summary message of type 4, 8 or 9
     * arrives.
     */
    @Override
    public void onRefresh() {
        MediaSummaryPresenter.getInstance(ServiceLocator.getInstance(this)).loadSummary(true);

    }

    /**
     * Gives the base class the same summary presenter singleton that the rest of this class uses.
     */
    @Override
    public BasePresenter getPresenter() {
        return MediaSummaryPresenter.getInstance(ServiceLocator.getInstance(this));
    }


}
