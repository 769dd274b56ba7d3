/*
 * Builds the app's navigation menu items and posts the subset that fits the current sign-in state
 * on the event bus. One instance comes from getInstance. Its constructor registers on the bus and
 * fills a fixed master list once. Each postNavItems or refresh call then filters that list anew by
 * reading the login flag. onDetach unregisters and drops the instance, so the next getInstance
 * builds and registers a new one.
 */
package au.com.dallazo.general.presenter;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.general.adapter.NavItem;
import au.com.dallazo.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class NavigationPresenter extends BasePresenter<NavigationPresenter.NavigationMessage> {

    /**
     * Its type is fixed at 4 by the constructor.
     */
    public static final class NavigationMessage extends BaseMessage {
        public List<NavItem> items;

        NavigationMessage(List<NavItem> items){
            super(4);
            this.items = items;
        }

    }
    private static final String TAG = "NavigationPresenter";
    private static NavigationPresenter instance;
    private final List<NavItem> navItems;
    // hidden while signed out
    private List<String> signedInHiddenKeys = Arrays.asList(
            "sign-out",
            "content-prefs",
            "notifications"
    );

    // hidden while signed in
    private List<String> signedOutHiddenKeys = Collections.singletonList(
            "sign_in_register"
    );

    private NavigationPresenter(ServiceLocator serviceLocator) {
        super(serviceLocator.bus);
        bus.register(this);
        navItems = new ArrayList<>();
        // Items with first argument 1 have no URL and a drawable icon, while the ones with 2 carry
        // a web address and a transparent icon. The third argument is the key the filters in
        // postNavItems match against item.type, so a renamed key must also change in the
        // hidden-key lists.
        navItems.add(new NavItem(
                1,
                R.string.menu_label_signin_register,
                "sign_in_register",
                null,
                R.drawable.ic_menu_account));
        navItems.add(new NavItem(
                1,
                R.string.content_prefs_nav_title,
                "content-prefs",
                null,
                R.drawable.ic_menu_ovoplay_preferences));
        navItems.add(new NavItem(
                1,
                R.string.notif_prefs_ovo_service_title,
                "notifications",
                null,
                R.drawable.ic_menu_notifications));
        navItems.add(new NavItem(
                1,
                R.string.menu_label_signout,
                "sign-out",
                null,
                R.drawable.ic_menu_signout));
        navItems.add(new NavItem(
                2,
                R.string.menu_label_privacy,
                "privacy",
                "https://play.streaming.example/legals/privacy",
                android.R.color.transparent
        ));
        navItems.add(new NavItem(
                2,
                R.string.menu_label_faq,
                "faq",
                "https://play.streaming.example/faqs",
                android.R.color.transparent
        ));
        navItems.add(new NavItem(
                2,
                R.string.menu_label_contact,
                "contact-us",
                "https://play.streaming.example/support/app-support",
                android.R.color.transparent
        ));
        navItems.add(new NavItem(
                2,
                R.string.menu_label_terms,
                "terms",
                "https://play.streaming.example/legals/terms",
                android.R.color.transparent
        ));
    }

    /**
     * Not synchronized, and serviceLocator is only read when a new instance is built.
     */
    public static NavigationPresenter getInstance(ServiceLocator serviceLocator) {
        if (instance == null) {
            instance = new NavigationPresenter(serviceLocator);
        }
        return instance;
    }

    @Override
    public final void onDetach() {
        bus.unregister(this);
        instance = null;
    }

    /**
     * Order is kept from navItems. Signed out, the three keys in signedInHiddenKeys are dropped,
     * leaving sign_in_register plus the four web items, 5 in all. Signed in, only sign_in_register
     * is dropped, leaving 7.
     */
    public final void postNavItems() {
        List<NavItem> items = new ArrayList<>();
        ServiceLocator serviceLocator = ServiceLocator.requireInstance();
        boolean loggedIn = AppUtils.isLoggedIn(serviceLocator.prefManager);
        if (!loggedIn) {
            for (NavItem item : navItems) {
                if (!signedInHiddenKeys.contains(item.type)) {
                    items.add(item);
                }
            }
        } else {
            for (NavItem item : navItems) {
                if (!signedOutHiddenKeys.contains(item.type)) {
                    items.add(item);
                }
            }
        }
        // The message gets its own list, so receivers cannot alter navItems through it, though the
        // NavItem objects are shared.
        postMessage(new NavigationMessage(new ArrayList<>(items)));
    }

    public final void refresh() {
        postNavItems();
    }

}
