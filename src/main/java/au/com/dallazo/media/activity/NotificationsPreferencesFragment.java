/*
 * Builds a notification settings screen in code: a category holding a master switch, with one
 * switch per channel added once the channel list loads. The channel list is cached, so building
 * the screen and later master-switch changes all share one result. onPreferenceChange handles
 * every switch: a channel switch adds or removes its stored subscription and push topic, turning
 * the master off unsubscribes every channel, and turning it on restores channels from the stored
 * defaults. Channel switches depend on the master key, so they are disabled while it is off.
 */
package au.com.dallazo.media.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.firebase.OvoFirebaseMessagingService;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.RxUtils;
import au.com.dallazo.util.SharedPrefManager;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * OVO Play notification preferences are controlled here
 */

public class NotificationsPreferencesFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    private static final String TAG = "NotificationsPreferencesFragment";

    /**
     * Wrapped with cache(): the first subscriber triggers the request, and later subscribers
     * replay the same list or error without a new call.
     */
    private Observable<List<Channel>> channelsObservable;

    /**
     * Holds the subscription that adds the channel switches; onDestroy disposes it so the callback
     * cannot add preferences after the fragment is gone.
     */
    private Disposable channelsDisposable;

    @Override
    public void onDestroy() {
        if (channelsDisposable != null) {
            channelsDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Inflates through a themed context so the preference widgets take the preference theme, and
     * tints the parent container's background. A null container is skipped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), R.style.AppTheme_PreferenceTheme);
        if(container!=null) {
            container.setBackgroundColor(requireContext().getResources().getColor(R.color.notification_prefs_switch_background));
        }
        return super.onCreateView(inflater.cloneInContext(context), container, savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        final Context context = getPreferenceManager().getContext();

        channelsObservable = ServiceLocator.getInstance(context).mediaApiHelper.getChannels().cache();

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        // install the new screen and request binding if it changed
        setPreferenceScreen(screen);

        final PreferenceCategory ovoPlayCategoryPreference = new PreferenceCategory(context);
        ovoPlayCategoryPreference.setKey("live_events_notifications_category");
        ovoPlayCategoryPreference.setTitle(R.string.notif_prefs_ovoplay_category_title);
        screen.addPreference(ovoPlayCategoryPreference);

        SwitchPreferenceCompat ovoPlayPreference = new SwitchPreferenceCompat(context);
        ovoPlayPreference.setKey("live_events_notifications");
        ovoPlayPreference.setTitle(R.string.notif_prefs_ovoplay_parent_title);
        ovoPlayPreference.setSummary(ovoPlayPreference.getContext().getString(R.string.notif_prefs_ovoplay_parent_summary));
        // Persistent, so the master switch keeps its state in shared preferences under its key and
        // shows the stored value.
        ovoPlayPreference.setPersistent(true);
        ovoPlayPreference.setOnPreferenceChangeListener(this);
        // The master switch must be in the hierarchy before the channel switches call
        // setDependency on its key.
        ovoPlayCategoryPreference.addPreference(ovoPlayPreference);

        // The cached list goes through RxUtils.observableSchedulers() before addChannelPreferences
        // runs. If loading fails, only the master switch is shown.
        channelsDisposable = channelsObservable.compose(RxUtils.observableSchedulers())
                .subscribe(channels -> addChannelPreferences(context, ovoPlayCategoryPreference,
                        "live_events_notifications", channels),
                        NotificationsPreferencesFragment::onLoadChannelsError);
    }

    /**
     * Always returns true, so every change is accepted. newValue is cast to boolean, so only
     * two-state preferences can use this listener.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean enable = (boolean) newValue;

        String name = preference.getKey();
        if ("service_notifications".equals(name)) {
            // nothing to do here
        } else if ("sports_news_notifications".equals(name)) {
            AppUtils.updateNotificationPreference((Boolean) newValue);
        }
        else if ("live_events_notifications".equals(name)) {
            if ((Boolean) newValue) {
                // restore channel preferences for the channel list previously preserved in the defaults
                SharedPrefManager defaults = SharedPrefManager.getInstance(getPreferenceManager().getContext());
                // Each cached channel is emitted on its own, so restoreChannelPreference decides
                // channel by channel.
                channelsObservable.flatMap(
                            Observable::fromIterable)
                        .compose(RxUtils.observableSchedulers())
                        .subscribe(channel -> restoreChannelPreference(defaults, channel),
                                NotificationsPreferencesFragment::onRestoreChannelError);
            } else {
                // Turning the master off unsubscribes every channel in the cached list, in stored
                // preferences and in push topics.
                channelsObservable.compose(RxUtils.observableSchedulers())
                        .subscribe(this::unsubscribeChannels,
                                NotificationsPreferencesFragment::onSubscribeChannelsError);
            }
        }
        else if (SharedPrefManager.isChannelKey(name)) {
            // Any other key recognised as a channel key toggles that one channel. The key itself
            // serves as both the stored subscription entry and the topic name.
            if ((Boolean) newValue) {
                SharedPrefManager.getInstance(getPreferenceManager().getContext()).addChannelSubscription(name);
                OvoFirebaseMessagingService.subscribeToTopic(name);
            } else {
                SharedPrefManager.getInstance(getPreferenceManager().getContext()).removeChannelSubscription(name);
                OvoFirebaseMessagingService.unsubscribeFromTopic(name);
            }
        }
        return true;
    }

    /**
     * Handling the error keeps RxJava from passing it on as an unhandled error, and the screen
     * keeps just the master switch.
     */
    private static void onLoadChannelsError(Throwable throwable) throws Exception {
        // errors are ignored
    }

    private static void onRestoreChannelError(Throwable throwable) throws Exception {
        // errors are ignored
    }

    private static void onSubscribeChannelsError(Throwable err) throws Exception {
        // errors are ignored
    }

    /**
     * A channel with no entry in defaultPreferences reads as false, so it ends up unsubscribed.
     */
    private void restoreChannelPreference(SharedPrefManager defaults, Channel channel) throws
            Exception {
        if (defaults.defaultPreferences.getBoolean(SharedPrefManager.channelKey(channel), false)) {
            // the default had this channel subscribed.
            SharedPrefManager.getInstance(getPreferenceManager().getContext()).addChannelSubscription(SharedPrefManager.channelKey(channel));
            OvoFirebaseMessagingService.subscribeToChannel(channel);
        } else {
            // Reset the channel to default unsubscribed
            unsubscribeChannel(channel);
        }
    }

    /**
     * Applies unsubscribeChannel to each channel in list order; an empty list does nothing.
     */
    private void unsubscribeChannels(List<Channel> channels) {
        for (Channel channel : channels) {
            unsubscribeChannel(channel);
        }
    }

    /**
     * Clears the channel from both the stored subscriptions and the push topics, so the two stay
     * in step.
     */
    private void unsubscribeChannel(Channel channel) {
        SharedPrefManager.getInstance(getPreferenceManager().getContext()).unsubscribeChannel(channel);
        OvoFirebaseMessagingService.unsubscribeFromChannel(channel);
    }

    /**
     * Creates one switch per channel, keyed by channelKey, and sorts them by membership in the
     * stored subscription set. For example, with channels A, B and C and only C stored, the order
     * becomes C, A, B. setChecked runs after each switch is added, so the stored set decides the
     * state shown.
     */
    private void addChannelPreferences(Context context, PreferenceCategory category,
                                       String categoryKey, List<Channel> channels) throws Exception {
        Set<String> channelStringSet =
                SharedPrefManager.getInstance(getPreferenceManager().getContext()).getChannelSubscriptions();
        List<TwoStatePreference> subscribedChannels = new ArrayList<>();
        List<TwoStatePreference> unsubscribedChannels = new ArrayList<>();

        for (Channel channel : channels) {
            SwitchPreferenceCompat channelPrefs = new SwitchPreferenceCompat(context);
            String prefKey = SharedPrefManager.channelKey(channel);
            channelPrefs.setKey(prefKey);
            channelPrefs.setTitle(channel.getChannelName());
            channelPrefs.setOnPreferenceChangeListener(this);
            if (channelStringSet.contains(prefKey)) {
                subscribedChannels.add(channelPrefs);
            } else {
                unsubscribedChannels.add(channelPrefs);
            }
        }

        // Add all the subscribed channels first
        for (TwoStatePreference pref : subscribedChannels) {
            category.addPreference(pref);
            pref.setDependency(categoryKey);
            pref.setChecked(true);
        }

        // Then all the unsubscribed channels
        for (TwoStatePreference pref : unsubscribedChannels) {
            category.addPreference(pref);
            pref.setDependency(categoryKey);
            pref.setChecked(false);
        }
    }
}
