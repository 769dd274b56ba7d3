/*
 * Tracks app usage and the APP_OPEN analytics event through activity lifecycle callbacks. Each
 * resume adds one to a per-hour, per-weekday counter in the app_use table and stores the last
 * active time in seconds. It also opens an APP_OPEN record if none is pending, tagged with the
 * video id when the activity is the saved video player class. Each pause schedules a delayed
 * check, based on the shared resumeCount and pauseCount, that closes the APP_OPEN record only if
 * no resume has arrived since.
 */
package com.sytatec.au.foundation.service;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;

import java.util.Calendar;
import java.util.Map;

public class AppForegroundBackgroundMonitor implements Application.ActivityLifecycleCallbacks {
    static final String TAG = "AppForegroundBackgroundMonitor";
    SensationService sensationService;
    private final PushVideoPreferences preferences;
    /**
     * Both counters only grow; comparing them after the pause delay tells whether another activity
     * resumed in between.
     */
    int resumeCount;
    int pauseCount;
    private Class<? extends Activity> videoPlayerClass;

    AppForegroundBackgroundMonitor() {
        sensationService = ServiceBroker.getInstance().getService(SensationService.class);
        preferences = ServiceBroker.getInstance().getService(PushVideoPreferences.class);
        // Read once at construction from the VIDEO_PLAYER saved class; resumed activities are
        // matched against it with equals, so subclasses do not match.
        videoPlayerClass = (Class<? extends Activity>) (preferences.getSavedClass("VIDEO_PLAYER"));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

        int source;
        String videoId = null;
        if (LogIncoming.enabled)
            LogIncoming.logDebug(TAG, "Activity resumed: " + activity);
        this.resumeCount++;

        DataService dataService = ServiceBroker.getInstance().getService(DataService.class);
        Calendar calendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a resume on Tuesday at
        // 14:05 counts toward hour 14, day_of_week 3.
        int hour = calendar.get(Calendar.HOUR_OF_DAY); // gets hour in 24h format
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
        DataService.beginTransactionCompat(dataService.database);
        try {
            // The insert adds a zero row for this hour and weekday unless one conflicts, then the
            // UPDATE increments cnt; both run in one transaction.
            String sqlInsert = "INSERT OR IGNORE INTO app_use (hour, day_of_week, cnt) VALUES (" + hour + "," + day_of_week + ",0);";
            String sqlUpdate = "UPDATE app_use  SET cnt = cnt + 1 WHERE hour =" + hour + " AND day_of_week=" + day_of_week + ";";

            dataService.database.execSQL(sqlInsert);
            dataService.database.execSQL(sqlUpdate);
            dataService.database.setTransactionSuccessful();

        } catch (Exception e) {
            dataService.logError("insertActivityUse", e);
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; on an exception
            // the insert and update are rolled back.
            dataService.database.endTransaction();
        }
        preferences.setLong("PREF_LAST_ACTIVE", System.currentTimeMillis()/1000);

        // Source 1 marks an open through the video player, with its video id read from the intent
        // extras; any other activity gives source 2.
        if (activity.getClass().equals(videoPlayerClass)) {
            UnifiedVideoDescriptor videoEntity = VideoEntity.fromBundle(activity.getIntent().getExtras());
            videoId = videoEntity.getVideoId();
            source = 1;
        } else {
            source = 2;
        }

        if (ServiceBroker.getInstance().getService(PolicyService.class).getPolicy().allowsCapture(SensationBuilder.SensationTypes.APP_OPEN_EVENT.mSensationCode)) {
            Map startData = sensationService.getSensationData("APP_OPEN", SensationBuilder.SensationTypes.APP_OPEN_EVENT.mSensationCode);
            // Existing APP_OPEN data means a session is already open, so no second begin record is
            // written.
            if (startData == null) {
                SensationBuilder sensationBuilder = new SensationBuilder(SensationBuilder.SensationTypes.APP_OPEN_EVENT)
                        .put(SensationBuilder.APP_OPEN.SOURCE, source)
                        .setTimestamp(SensationBuilder.APP_OPEN.ENTRY_TIMESTAMP);
                if(videoId != null) {
                    sensationBuilder.put(SensationBuilder.APP_OPEN.VIDEO_ID, videoId);
                }
                sensationService.recordBuilderWithIdentifier(sensationBuilder, "APP_OPEN");
            } else {
                if (LogIncoming.enabled)
                    LogIncoming.logDebug(TAG, "Duplicate begin records for APP_OPEN");
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (LogIncoming.enabled)
            LogIncoming.logDebug(TAG, "Activity paused: " + activity);
        this.pauseCount++;
        if (this.resumeCount == 0) {
            this.resumeCount = 1;
        }
        // Runs after the scheduled delay of 2000. If A pauses (pause 1) and B resumes (resume 2)
        // first, 2 <= 1 fails and the event stays open; leaving the app from B makes pause 2, and
        // 2 <= 2 closes it.
        ServiceBroker.getInstance().getEventManager().scheduleTask(new Runnable() {
            @Override
            public void run() {
                if(resumeCount <= pauseCount) {
                    if (ServiceBroker.getInstance().getService(PolicyService.class).getPolicy().allowsCapture(SensationBuilder.SensationTypes.APP_OPEN_EVENT.mSensationCode)) {
                        SensationBuilder sensationBuilder = new SensationBuilder(SensationBuilder.SensationTypes.APP_OPEN_EVENT);
                        Map startData = sensationService.getSensationData("APP_OPEN", sensationBuilder.eventCode);
                        if (startData != null) {
                            // The begin data is copied in before the departure timestamp, so the
                            // completed record keeps the fields stored at resume.
                            sensationBuilder.putAll(startData);
                                sensationBuilder.setTimestamp(SensationBuilder.APP_OPEN.DEPARTURE_TIMESTAMP);
                            sensationService.completeSensation(sensationBuilder, "APP_OPEN");
                        } else {
                            if (LogIncoming.enabled)
                                LogIncoming.logDebug(TAG, "Start data null when completing  APP_OPEN");
                        }
                    }
                }
            }
        }, 2000);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
