package au.com.dallazo.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import au.com.dallazo.net.media.Channel;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's stored state. preferences holds the session (user id and token under the keys that
 * the sign-in writes), the launch count and the channel subscriptions; defaultPreferences is the
 * store that the settings screens' switches write.
 */
public final class SharedPrefManager {

    private static final String USER_ID_KEY = "5b70a46c-3fb5-48ff-9dcb-e8a83826e34c";
    private static final String TOKEN_KEY = "7f2819ca-b75a-4b85-8fc6-3e77cadd4abb";
    private static final String SOCIAL_TOKEN_KEY = "social_token";
    private static final String LAUNCH_COUNT_KEY = "80f703d6109da308c881ed56e6ab2715";
    private static final String CHANNEL_SUBSCRIPTIONS_KEY = "channel_subscriptions";
    private static final String CHANNEL_KEY_PREFIX = "channel_";

    private static SharedPrefManager instance;

    public final SharedPreferences preferences;

    public final SharedPreferences defaultPreferences;

    private SharedPrefManager(Context context) {
        preferences = context.getSharedPreferences("ovo_preferences", Context.MODE_PRIVATE);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized SharedPrefManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The instance when one was made, else null.
     */
    public static synchronized SharedPrefManager peekInstance() {
        return instance;
    }

    public void saveToken(String token) {
        preferences.edit().putString(TOKEN_KEY, token).apply();
    }

    public String getAuthToken() {
        return preferences.getString(TOKEN_KEY, null);
    }

    /**
     * The token of a social sign-in; the email sign-in stores none.
     */
    public String getSocialToken() {
        return preferences.getString(SOCIAL_TOKEN_KEY, null);
    }

    /**
     * The session token, or the social one when there is no session.
     */
    public String getTokenWithFallback() {
        String token = getAuthToken();
        return token != null ? token : getSocialToken();
    }

    /**
     * Stored as text, as the sign-in writes it; null clears it.
     */
    public void saveUserId(String userId) {
        preferences.edit().putString(USER_ID_KEY, userId).apply();
    }

    public void saveUserId(int userId) {
        saveUserId(String.valueOf(userId));
    }

    /**
     * -1 when no user id is stored.
     */
    public int getUserId() {
        String userId = preferences.getString(USER_ID_KEY, null);
        return userId == null ? -1 : Integer.parseInt(userId);
    }

    public int getLaunchCount() {
        return preferences.getInt(LAUNCH_COUNT_KEY, 0);
    }

    public boolean isSportsNewsNotificationsEnabled() {
        return preferences.getBoolean("sports_news_notifications", false);
    }

    public Set<String> getChannelSubscriptions() {
        return new HashSet<>(preferences.getStringSet(CHANNEL_SUBSCRIPTIONS_KEY, new HashSet<>()));
    }

    public void addChannelSubscription(String channelKey) {
        Set<String> subscriptions = getChannelSubscriptions();
        subscriptions.add(channelKey);
        preferences.edit().putStringSet(CHANNEL_SUBSCRIPTIONS_KEY, subscriptions).apply();
    }

    public void removeChannelSubscription(String channelKey) {
        Set<String> subscriptions = getChannelSubscriptions();
        subscriptions.remove(channelKey);
        preferences.edit().putStringSet(CHANNEL_SUBSCRIPTIONS_KEY, subscriptions).apply();
    }

    /**
     * Drops the channel's subscription here; its switch in the default store keeps its state, so
     * turning channel notifications on again restores it.
     */
    public void unsubscribeChannel(Channel channel) {
        removeChannelSubscription(channelKey(channel));
    }

    public static String channelKey(Channel channel) {
        return channelKeyForId(channel.getChannelId());
    }

    /**
     * The channel's preference key, which is also its messaging topic.
     */
    public static String channelKeyForId(int channelId) {
        return CHANNEL_KEY_PREFIX + channelId;
    }

    public static boolean isChannelKey(String key) {
        return key != null && key.matches(CHANNEL_KEY_PREFIX + "\\d+");
    }
}
