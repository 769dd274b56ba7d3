package com.sytatec.au.foundation.context;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import co.valnoren.push_video_sdk.R;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.Calendar;
import java.util.List;

/**
 * The HighLevelContext class aggregates context information that is already stored in the database
 * (see {@link DataService}) in order to represent higher level information such as "time since last use of the phone",
 * or "at home".
 */
public class HighLevelContext {

    /**
     * -1 until the first updateBoredomLevel call. After that it is a base of 0 to 5 plus an app
     * score of -10, 0, 3 or 5, so it ranges from -10 to 10.
     */
    public int boredomLevel = -1;
    public boolean foregroundMatch = false;
    /**
     * Wall-clock milliseconds, set at the start of every updateUserPresence call, including calls
     * where the user is not present.
     */
    public long lastUpdateTime = 0;

    private static HighLevelContext instance = null;
    private static final String tag = HighLevelContext.class.getSimpleName();
    /**
     * Static, so these statuses are shared across the process. They stay -1 until
     * updateUserPresence first runs.
     */
    private static int atHomeStatus = -1;
    private static int atWorkStatus = -1;

    private String[] gamingApps;
    private String[] productivityApps;
    private String[] entertainmentApps;
    private String[] comicsApps;
    private String[] newsApps;
    private String[] utilityApps;
    private String[] shoppingApps;
    private String[] socialApps;
    private String[] neutralApps;
    private String[] focusApps;

    Context context;
    private DataService dataService;
    private PushVideoPreferences preferences;
    private ContextCollectionService collectionService;
    private String foregroundPackage = null;
    /**
     * Starts at 0, so the first updateUserPresence call always does the SSID counting step.
     */
    private long lastPeriodicUpdate = 0;

    /**
     * Used for the Prime rating
     */
    int primeTime = -1;

    /**
     * Needs ServiceBroker to already hold a context. The services are looked up once here, so ones
     * registered later are not seen by this instance.
     */
    private HighLevelContext() {

        ServiceBroker serviceBroker = ServiceBroker.getInstance();
        this.context = serviceBroker.context;
        this.dataService = serviceBroker.getService(DataService.class);
        this.preferences = serviceBroker.getService(PushVideoPreferences.class);
        this.collectionService = serviceBroker.getService(ContextCollectionService.class);

        Resources resources = context.getResources();

        // If any lookup throws, every category is reset to empty, even ones already loaded.
        // scoreApp and isFocusApp then match nothing.
        try {
            this.gamingApps = resources.getStringArray(R.array.gaming_apps);
            this.productivityApps = resources.getStringArray(R.array.productivity_apps);
            this.entertainmentApps = resources.getStringArray(R.array.entertainment_apps);
            this.comicsApps = resources.getStringArray(R.array.comics_apps);
            this.newsApps = resources.getStringArray(R.array.news_apps);
            this.utilityApps = resources.getStringArray(R.array.utility_apps);
            this.shoppingApps = resources.getStringArray(R.array.shopping_apps);
            this.socialApps = resources.getStringArray(R.array.social_apps);
            this.neutralApps = resources.getStringArray(R.array.neutral_apps);
            this.focusApps = resources.getStringArray(R.array.focus_apps);
        }
        catch (Exception exc) {
            this.gamingApps = new String[0];
            this.productivityApps = new String[0];
            this.entertainmentApps = new String[0];
            this.comicsApps = new String[0];
            this.newsApps = new String[0];
            this.utilityApps = new String[0];
            this.shoppingApps = new String[0];
            this.socialApps = new String[0];
            this.neutralApps = new String[0];
            this.focusApps = new String[0];
        }



    }


    /**
     * Gets the singleton instance.
     * @return the instance
     */
    public static HighLevelContext getInstance() {
        if (instance == null)
            instance =  new HighLevelContext();
        return instance;
    }

    /**
     * Gets the at home status for this client.
     * @return 0 if not at home, 1 if at home, -1 if unknown
     */
    static int getAtHomeStatus() {
        return atHomeStatus;
    }

    /**
     * Gets the almost 'at work (almost because you could be at work home)' status for this client.
     * @return 0 if not at work, 1 if at work but not at home, -1 if unknown
     */

    static int getAtWorkStatus() {
        // Home wins over work. When atHomeStatus is 1 this returns 0, even if atWorkStatus is 1.
        if (atHomeStatus == 1)
            return 0;
        else
            return atWorkStatus;
    }

    /**
     * Checks if at 'home' using network context.
     *
     * @return 0 if not at home, 1 if at home, -1 if unknown
     */
    private static int checkAtHome(Context context, String ssid) {
        // Index 0 of getTopSsid is the home slot. It is the same index updateUserPresence counts
        // during night hours. Both sides use the hashed SSID from getSsid.
        DataService dataService = ServiceBroker.getInstance().getService(DataService.class);
        if (dataService != null) {
            String atHomeSsid = dataService.getTopSsid(0);
            // A null argument falls back to reading the current Wi-Fi SSID.
            if (ssid == null)
                ssid = NetworkContext.getSsid(context);
            if (ssid != null && ssid.equals(atHomeSsid)) {
                LogIncoming.logDebug(tag, ssid + " at home");
                return 1;
            }
            else if (ssid == null || !ssid.equals(atHomeSsid)) {
                LogIncoming.logDebug(tag, " not at home");
                return 0;
            }

        }
        LogIncoming.logDebug(tag, ssid + " uknown status for at_home");
        return -1;
    }

    /**
     * Checks if at 'work' using the SSID; an SSID that is also the home one does not count as work.
     *
     * @return 0 if not at work, 1 if at work, -1 if unknown
     */
    private static int checkAtWork(Context context, String ssid) {
        DataService dataService = ServiceBroker.getInstance().getService(DataService.class);
        if (dataService != null) {
            // Index 1 is the work slot, counted during weekday working hours.
            String atWorkSsid = dataService.getTopSsid(1);
            if (ssid == null)
                ssid = NetworkContext.getSsid(context);
            if (ssid != null && ssid.equals(atWorkSsid)) {
                LogIncoming.logDebug(tag, ssid + " at work");
                // An SSID that is both the top work and the top home SSID counts as home, so the
                // result is 0.
                if (checkAtHome(context, ssid) == 0) {
                    return 1;
                }
                LogIncoming.logDebug(tag, " ssid at_home so not at work");
                return 0;
            }
            else if (ssid == null || !ssid.equals(atWorkSsid)) {
                LogIncoming.logDebug(tag, " not at work");
                return 0;
            }
        }
        LogIncoming.logDebug(tag, ssid + " unknown status for at_work");
        return -1;
    }

    /**
     * Calendar numbering: 1 is Sunday and 7 is Saturday. The weekend test in updateUserPresence
     * relies on this.
     */
    public static int getDayOfWeek() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Hour from 0 to 23 in the default time zone.
     */
    public static int getHourOfDay() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    private boolean isFocusApp(String packageName) {
        for (String focus : this.focusApps) {
            // Substring match. The package is lowercased but the entries are not, so only
            // lowercase entries can ever match.
            if (packageName.toLowerCase().contains(focus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scores an app package against the app categories.
     * @return the score of the first matching category, 0 if none matches
     */
    private int scoreApp(String packageName) {

        for (String neutral : this.neutralApps) {
            if (packageName.toLowerCase().contains(neutral)) {
                return 0;
            }
        }

        for (String gaming : this.gamingApps) {
            if (packageName.toLowerCase().contains(gaming)) {
                return -10;
            }
        }

        for (String shopping : this.shoppingApps) {
            if (packageName.toLowerCase().contains(shopping)) {
                return -10;
            }
        }

        for (String social : this.socialApps) {
            if (packageName.toLowerCase().contains(social)) {
                return -10;
            }
        }

        for (String productivity : this.productivityApps) {
            if (packageName.toLowerCase().contains(productivity)) {
                return 5;
            }
        }

        for (String entertainment : this.entertainmentApps) {
            if (packageName.toLowerCase().contains(entertainment)) {
                LogIncoming.logDebug(tag, "App " + packageName + " has match in entertainment apps category");
                return 5;
            }
        }

        for (String comic : this.comicsApps) {
            if (packageName.toLowerCase().contains(comic)) {
                LogIncoming.logDebug(tag, "App " + packageName + " has match in comics apps category");
                return 5;
            }
        }

        for (String news : this.newsApps) {
            if (packageName.toLowerCase().contains(news)) {
                return 3;
            }
        }

        for (String utility : this.utilityApps) {
            if (packageName.toLowerCase().contains(utility)) {
                return 3;
            }
        }

        LogIncoming.logDebug(tag, "app " + packageName + " has no match in ANY apps category");
        return 0;

    }

    /**
     * Computes the boredom (perceived mental stimulation) level for the user.
     * @param lastValue the last user present interval in seconds
     * @param previousValue the previous user present interval in seconds
     */
    private void updateBoredomLevel(double lastValue, double previousValue) {

        // Intervals are in seconds. Both under 60 gives 5, both under 300 gives 3, both under 600
        // gives 2, and only the last under 600 gives 1. Unknown values (-1) and zero fall through.
        // For example, last 45 and previous 200 give 3.
        if (lastValue > 0 && lastValue < 60 && previousValue > 0 && previousValue < 60) {
            this.boredomLevel = 5;
        }
        else if ((lastValue > 0 && (lastValue < 300) && previousValue > 0 && (previousValue < 300))) {
            this.boredomLevel = 3;
        }
        else if (lastValue > 0 && lastValue < 600 && previousValue > 0 && previousValue < 600) {
            this.boredomLevel = 2;
        }
        else if (lastValue > 0 && lastValue < 600) {
            this.boredomLevel = 1;
        }
        else {
            this.boredomLevel = 0;
        }

        // The foreground package is only detected below API 21, where getRunningTasks is used. On
        // later versions it stays null, so no app score is added and foregroundMatch stays false.
        this.foregroundPackage = null;
        if (Build.VERSION.SDK_INT < 21) {
            String foregroundTaskPackageName = null;
            ActivityManager am = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
            List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(2);
            if(!taskInfo.isEmpty()) {
                // The top task is taken. If it matches a neutral entry, the second task's package
                // is used instead.
                foregroundTaskPackageName = taskInfo.get(0).topActivity.getPackageName();

                for (String ignore : neutralApps) {
                    if (foregroundTaskPackageName.contains(ignore) ) {
                        LogIncoming.logDebug(tag, "app " + foregroundTaskPackageName + " matches ignore pattern " + ignore);
                        ActivityManager.RunningTaskInfo nextTask = taskInfo.get(1);
                        LogIncoming.logDebug(tag, "foregroundTaskPackage was google mobile services, using next one");
                        foregroundTaskPackageName = nextTask.topActivity.getPackageName();
                        break;
                    }
                }
                if (foregroundTaskPackageName != null) {
                    // Lowercased so the later category matching sees a lowercase name.
                    foregroundTaskPackageName = foregroundTaskPackageName.toLowerCase();
                    LogIncoming.logDebug(tag, "foregroundTaskPackageName" + foregroundTaskPackageName);
                }
                else {
                    LogIncoming.logDebug(tag, "foregroundTaskPackageName is NULL");
                }

            }
            else {
                LogIncoming.logInfo(tag, "No running tasks");
            }
            this.foregroundPackage = foregroundTaskPackageName;
        }

        this.foregroundMatch = false;
        if (foregroundPackage != null) {
            AppCategoryBehavior.updateCategoryCount(foregroundPackage);
            LogIncoming.logInfo(tag, "FG app " + foregroundPackage);
            if (isFocusApp(foregroundPackage)) {
                this.foregroundMatch = true;
            }
            int appScore = scoreApp(foregroundPackage);
            // For example, a base of 3 while a gaming app is in front gives 3 + (-10) = -7.
            this.boredomLevel = this.boredomLevel + appScore;
        }
        LogIncoming.logInfo(tag, "Boredom level " + this.boredomLevel);
    }



    /**
     * Updates the at home and at work status, the user presence intervals and the boredom level.
     */
    public final void updateUserPresence() {
        // Status, presence and boredom are only recomputed when this method is called. Nothing
        // here schedules it.
        this.lastUpdateTime = System.currentTimeMillis();
        String ssid = NetworkContext.getSsid(context);
        atHomeStatus = checkAtHome(context, ssid);
        atWorkStatus = checkAtWork(context, ssid);

        LogIncoming.logInfo(tag, "updateUserPresenceData");
        // Compute the user presence intervals
        if (ContextCollectionService.getUserPresence() == 1) {
            long curr_time = System.currentTimeMillis();
            preferences.openPreferences("PREFS_INCOMING");
            long last_time = preferences.preferences.getLong("LAST_USER_PRESENCE_EVENT", -1L);
            preferences.openPreferences("PREFS_INCOMING");
            long prev_time = preferences.preferences.getLong("PREV_USER_PRESENCE_EVENT", -1L);

            // Seconds between the two stored events, or -1 if either is missing. For example, last
            // 1,000,000 ms and previous 940,000 ms give 60.
            long interval_secs = (last_time != -1 && prev_time != -1)? (last_time - prev_time)/1000: -1;
            LogIncoming.logDebug(tag, "getLastUserPresent " + last_time);

            // The last presence event becomes the previous one, the current time the last one
            preferences.openPreferences("PREFS_INCOMING");
            LogIncoming.logDebug(PushVideoPreferences.TAG, "setLastUserPresent");
            // Both old values are read before these writes. PREV takes the old LAST, which is -1
            // on the very first event.
            preferences.editor.putLong("PREV_USER_PRESENCE_EVENT", last_time);
            preferences.editor.apply();
            preferences.openPreferences("PREFS_INCOMING");
            LogIncoming.logDebug(PushVideoPreferences.TAG, "setLastUserPresent");
            preferences.editor.putLong("LAST_USER_PRESENCE_EVENT", curr_time);
            preferences.editor.apply();

            long lastUserPresentInterval = -1;
            if (last_time != -1) {
                // Seconds from the previous event to now. It stays -1 on the first event ever
                // recorded.
                lastUserPresentInterval = (curr_time - last_time)/1000;
                LogIncoming.logDebug(tag, "lastUserPresentInterval " + lastUserPresentInterval);
                collectionService.userPresenceInterval = lastUserPresentInterval;
            }
            double previousValue = interval_secs;
            double lastValue = lastUserPresentInterval;

            boolean lastInTimeRange = false;
            boolean prevInTimeRange = false;
            int hourOfDay = getHourOfDay();
            if ((lastValue > 0 && lastValue < 600)) {
                lastInTimeRange = true;
            }
            if ((previousValue > 0 && previousValue < 600)) {
                prevInTimeRange = true;
            }
            // Prime time means hour 19 to 22, both intervals between 0 and 600 seconds exclusive,
            // and home status 1 or unknown.
            if (hourOfDay < 23 && hourOfDay > 18 && lastInTimeRange && prevInTimeRange
                && (atHomeStatus == 1 || atHomeStatus == -1)) {
                LogIncoming.logDebug(tag, "primeTime!" );
                primeTime = 1;
            }
            else {
                primeTime = 0;
                LogIncoming.logDebug(tag, "not primeTime curr ival " + lastValue +
                        " prev interval " + previousValue + " at home " + atHomeStatus);
            }

            updateBoredomLevel(lastValue, previousValue);

        }
        // This runs at most once per 10 minutes (600,000 ms).
        if ((System.currentTimeMillis() - lastPeriodicUpdate) > (10*60*1000)) {
            int dayOfWeek = getDayOfWeek();
            int hour_of_day = getHourOfDay();

            // Weekdays from 8 to 17 count toward work (index 1). Any day before 7 or after 19
            // counts toward home (index 0). Weekend hours 7 to 19, and weekday hours 7, 18 and 19,
            // are not counted.
            if (dayOfWeek != 7 && dayOfWeek != 1 && (hour_of_day >= 8 && hour_of_day <= 17)) {
                dataService.incrementSsidCount(ssid, 1);
                LogIncoming.logDebug(tag, "increment " + ssid + " at work");
            }
            else if (hour_of_day < 7 || hour_of_day > 19) {
                dataService.incrementSsidCount(ssid, 0);
                LogIncoming.logDebug(tag, "increment " + ssid + " at home");
            }
            lastPeriodicUpdate = System.currentTimeMillis();
        }
    }


}
