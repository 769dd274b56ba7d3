/*
 * Stores the app's settings as typed key-value pairs in one Android SharedPreferences file,
 * PREFS_INCOMING, which is opened lazily. Every accessor first calls openPreferences, so the
 * preferences object and its single shared editor exist before use. Each setter puts a value and
 * then calls apply. Maps are stored as JSON text through EncodingUtils, and classes are stored by
 * name. release clears every key but first saves the domain and two stored classes, then writes
 * them back. The other lifecycle methods do no work.
 */
package com.sytatec.au.foundation.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.sytatec.au.foundation.account.Project;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * This is the root class for PushVideo preferences.
 */

public class PushVideoPreferences implements IncomingServiceInterface {
    /**
     * Stays null until openPreferences runs; every accessor below calls openPreferences before
     * touching it.
     */
    public SharedPreferences preferences = null;

    /**
     * One editor, created together with the preferences and reused by every setter; apply commits
     * the change in memory at once and writes it to disk in the background.
     */
    public SharedPreferences.Editor editor;

    public static final String TAG = "com.sytatec.au.foundation.preference.PushVideoPreferences";

    private Context context;

    public PushVideoPreferences(final Context context) {
        this.context = context;
    }

    /**
     * A fixed value that does not depend on anything stored here.
     */
    public static int getRefreshIntervalSeconds() {
        // 30 minutes
        return 1800;
    }

    /**
     * Only the first call opens a file: once preferences is set, later calls are ignored whatever
     * name they pass, so every accessor here effectively uses PREFS_INCOMING. Mode 0 is
     * Context.MODE_PRIVATE.
     */
    public final void openPreferences(String preferencesName) {
        if (this.preferences == null) {
            this.preferences = context.getSharedPreferences(preferencesName, 0);
            this.editor = this.preferences.edit();
        }
    }

    public final String getLastLink() {
        this.openPreferences("PREFS_INCOMING");
        // Returns an empty string rather than null when no link is stored.
        return this.preferences.getString("lastlink", "");
    }

    public final void setString(String key, String value) {
        this.openPreferences("PREFS_INCOMING");
        this.editor.putString(key, value);
        this.editor.apply();
    }

    public final String getString(String key) {
        this.openPreferences("PREFS_INCOMING");
        return this.preferences.getString(key, null);
    }

    public final void setInt(String key, int value) {
        this.openPreferences("PREFS_INCOMING");
        this.editor.putInt(key, value);
        this.editor.apply();
    }

    public final int getInt(String key, int def) {
        this.openPreferences("PREFS_INCOMING");
        return this.preferences.getInt(key, def);
    }

    public final Set<String> getStringSet(String key) {
        this.openPreferences("PREFS_INCOMING");
        // The stored set is wrapped read-only, and an absent key gives an empty set, so callers
        // never receive null.
        return Collections.unmodifiableSet(this.preferences.getStringSet(key, Collections.emptySet()));
    }

    /**
     * Add an encoded map to the preferences keystore. Note that this MUST contain objects
     * which may be parsed by the EncodingUtils class.
     *
     * @param key
     * @param map
     */
    public final void setMap(String key, Map<String, ?> map) {
        this.openPreferences("PREFS_INCOMING");
        // A null map removes the key entirely rather than storing an empty value.
        if (map == null) {
            this.editor.remove(key);
            this.editor.apply();
        } else {
            final EncodedMap data = new EncodedMap(map);
            try {
                final String json = EncodingUtils.toJson(data);
                this.editor.putString(key, json);
                this.editor.apply();
            } catch (JSONException e) {
                LogIncoming.logError(TAG, "Unable to encode preferences data", e);
            }
        }
    }

    /**
     * Fetches an encoded map from the preferences keystore.
     *
     * @param key
     */
    public final Map<String, ?> getMap(String key) {
        this.openPreferences("PREFS_INCOMING");
        final String json = this.preferences.getString(key, null);
        Map<String, Object> ret = null;
        // The result is null both when the key is absent and when the stored JSON cannot be
        // parsed, so callers cannot tell these two cases apart.
        if (json != null) {
            try {
                // Parse the map
                ret = EncodingUtils.parseMap(json, null);
            } catch (Exception e) {
                // If parsing failed, we cannot return the map.
                LogIncoming.logError(TAG, "Unable to decode preferences data", e);
            }
        }
        return ret;
    }

    public final void setClass(String key, Class<?> className) {
        this.openPreferences("PREFS_INCOMING");
        // Stores the fully qualified class name; getSavedClass turns it back into a Class with
        // Class.forName.
        this.editor.putString(key, className == null ? null : className.getName());
        this.editor.apply();
    }

    public final Class<?> getSavedClass(String key) {
        this.openPreferences("PREFS_INCOMING");
        Class<?> ans = null;

        String className = this.preferences.getString(key, null);

        // Returns null if no name is stored or if the named class cannot be found at run time.
        if (className != null) {
            try {
                ans = Class.forName(className);
            } catch (ClassNotFoundException e) {
                if (LogIncoming.enabled) {
                    LogIncoming.logWarning(TAG, "Unable to instantiate class", e);
                }
            }
        }

        return ans;
    }

    public final void setLong(String key, Long ts) {
        this.openPreferences("PREFS_INCOMING");
        // ts is unboxed here, so a null argument throws NullPointerException.
        this.editor.putLong(key, ts.longValue());
        this.editor.apply();
    }

    public final long getLong(String key, long def) {
        this.openPreferences("PREFS_INCOMING");
        return this.preferences.getLong(key, def);
    }

    public final void setBoolean(String key, boolean b) {
        this.openPreferences("PREFS_INCOMING");
        this.editor.putBoolean(key, b);
        this.editor.apply();
    }

    public final boolean getBoolean(String key, boolean def) {
        this.openPreferences("PREFS_INCOMING");
        return this.preferences.getBoolean(key, def);
    }

    public final String getAccessToken() {
        this.openPreferences("PREFS_INCOMING");
        return this.preferences.getString("access_token", null);
    }

    public final void setAccessToken(String accessToken) {
        this.openPreferences("PREFS_INCOMING");
        this.editor.putString("access_token", accessToken);
        this.editor.apply();
    }

    public final String getProjectKey() {
        this.openPreferences("PREFS_INCOMING");
        return this.preferences.getString("project_key", null);
    }

    public final void setProjectKey(String projectKey) {
        this.openPreferences("PREFS_INCOMING");
        this.editor.putString("project_key", projectKey);
        this.editor.apply();
    }

    public final void saveProjects(Map<String, Project> projectMap) {
        if (LogIncoming.enabled) {
            for (Project p: projectMap.values()) {
                LogIncoming.logInfo(TAG, "Saving project: " + p);
            }
        }

        this.setMap("available_projects", projectMap);
    }

    public final long getSubscriptionId(){
        this.openPreferences("PREFS_INCOMING");
        // -1 means no subscription id has been stored.
        return this.preferences.getLong("subscription_id", -1);
    }

    public final String getDomain() {
        this.openPreferences("PREFS_INCOMING");
        // Falls back to the placeholder endpoint_not_configured when no domain is set.
        return this.preferences.getString("domain", "endpoint_not_configured");
    }

    public final void setDomain(String domain) {
        this.openPreferences("PREFS_INCOMING");
        this.editor.putString("domain", domain);
        this.editor.apply();
    }

    public final long getLastScoringTime() {
        this.openPreferences("PREFS_INCOMING");
        return this.preferences.getLong("LASTSCORINGTIME", 0L);
    }

    public final long getBolRankDownloadCount() {
        this.openPreferences("PREFS_INCOMING");
        return this.preferences.getLong("BOL_RANK_DL_COUNT", 0L);
    }

    public final void resetBootstrapTimes() {
        this.openPreferences("PREFS_INCOMING");
        // All three values go into the same editor and become visible together on the single
        // apply.
        this.editor.putLong("LAST_BOOTSTRAP_NOT_TIME", -1L);
        this.editor.putLong("LAST_BOOTSTRAP_DOY", -1L);
        this.editor.putLong("LAST_BOOTSTRAP_TIMESTAMP", 0L);
        this.editor.apply();
    }

    public final void setRlFeatWeight(String name, double rawScore) {
        this.openPreferences("PREFS_INCOMING");
        LogIncoming.logDebug(TAG, "setRLFeatWeight");
        // The key is the prefix plus the name, so the name bias gives RL_FEAT_bias; the double is
        // narrowed to float, which loses any precision beyond float.
        this.editor.putFloat("RL_FEAT_" + name,(float) rawScore);
        this.editor.apply();
    }

    public final int getPrevNotificationOpened() {
        this.openPreferences("PREFS_INCOMING");
        return this.preferences.getInt("PrevNotificationOpened", 0);
    }

    public final void setPrevNotificationOpened(int prevNotifOpened) {
        this.openPreferences("PREFS_INCOMING");
        this.editor.putInt("PrevNotificationOpened",prevNotifOpened);
        this.editor.apply();

    }

    public final float getRlFeatWeight(String name, double val) {
        this.openPreferences("PREFS_INCOMING");
        // Reads the same RL_FEAT_ key that setRlFeatWeight writes; the default is narrowed to
        // float as well.
        return this.preferences.getFloat("RL_FEAT_" + name, (float) val);
    }

    public final void setPrevRlAction(int prevRLActionId) {
        this.openPreferences("PREFS_INCOMING");
        this.editor.putInt("PrevRLAction", prevRLActionId);
        this.editor.apply();
    }

    @Override
    public final void initialize() {
        // No initialisation required
    }

    @Override
    public final void onTick() {
        // Not used
    }

    @Override
    public final boolean isBusy() {
        return true;
    }

    @Override
    public final void pause() {
        // Pausing is not supported
    }

    /**
     * Clear all preferences data from the shared preferences dictionary.
     * Additionally, re-insert key service and notification attributes which should always persist.
     */
    @Override
    public final void release() {
        this.openPreferences("PREFS_INCOMING");
        // The values to keep must be read before the clear, because afterwards these getters would
        // only return their defaults.
        Class<?> video_player = this.getSavedClass("VIDEO_PLAYER");
        Class<?> notification_target = this.getSavedClass("NOTIFICATION_TARGET");
        String domain = this.getDomain();
        // Clearing through the shared editor drops every key, including the access token and the
        // project key.
        this.editor.clear();
        this.editor.apply();
        if(LogIncoming.enabled) {
            LogIncoming.logWarning(TAG, "Shared preferences cleared.");
        }
        // Now repopulate essential preferences
        this.setDomain(domain);
        // A class that was never saved or could not be loaded comes back as null, and setClass
        // then passes null to putString for that key.
        this.setClass("VIDEO_PLAYER", video_player);
        this.setClass("NOTIFICATION_TARGET", notification_target);
    }
}
