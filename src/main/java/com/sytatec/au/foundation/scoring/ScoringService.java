/*
 * Runs a background pass that scores stored videos with the Bolognese algorithm and saves the
 * scores through DataService. Each onTick calls tryStartScoring. It checks the policy's
 * scoreAlgorithm and a 30-minute gap since the last run, then starts a low-priority worker thread
 * and records the start time in the PREFS_INCOMING preferences. The worker builds a training set
 * from seen videos plus application interactions. It turns stored videos into VideoMap rows with
 * toVideoMaps and persists a per-video score map. initialize must run first, because every tick
 * reads the preference and policy fields it fills; the running flag is shared between the caller
 * and the worker.
 */
package com.sytatec.au.foundation.scoring;

import android.util.Log;

import com.sytatec.au.foundation.contentselection.ContentSelectionService;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.tool.Measure;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.recommendation.ds.ApplicationInteraction;
import com.sytatec.au.sdk.recommendation.ds.User;
import com.sytatec.au.sdk.recommendation.ds.VideoMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoringService implements IncomingServiceInterface {

    public static final String TAG = "ScoringService";
    private ServiceBroker serviceBroker;
    /**
     * Set true by the worker thread once it begins, and cleared when it finishes or exits early;
     * no new thread is started while it is true.
     */
    boolean running = false;
    /**
     * One timer shared by every phase of the pass; each start is paired with a stop before the
     * next phase begins.
     */
    Measure measure = new Measure();
    public PushVideoPreferences preferences;
    public PolicyService policyService;
    public ContentSelectionService contentSelectionService;

    /**
     * Stores milliseconds, as passed from System.currentTimeMillis() by tryStartScoring;
     * isTimeToStart divides the value by 1000 to compare in seconds.
     */
    private void saveLastScoringTime(final long time){
        preferences.openPreferences("PREFS_INCOMING");
        preferences.editor.putLong("LASTSCORINGTIME", time);
        preferences.editor.apply();
    }

    /**
     * Returns true only when the policy's scoreAlgorithm is exactly "bolognese" and at least 1800
     * seconds have passed since the saved scoring time. Example: now 10,000 s and last run 8,500 s
     * gives 1,500 s, so it returns false; at 10,300 s it returns true.
     */
    private boolean isTimeToStart() {
        boolean plotDisabled = !"bolognese".equals(policyService.getPolicy().scoreAlgorithm);
        if (LogIncoming.enabled && plotDisabled) {
            LogIncoming.logDebug(TAG, "Bolognese disabled in policy, skipping scoring");
        }
        if (LogIncoming.enabled)
            LogIncoming.logDebug(TAG, "isTimeToStart Time now:" + System.currentTimeMillis() / 1000);
        if (LogIncoming.enabled)
            LogIncoming.logDebug(TAG, "isTimeToStart Time since last shot:" + ((System.currentTimeMillis() / 1000) - preferences.getLastScoringTime() / 1000));
        if (!plotDisabled) {
            // Both times are cut to whole seconds before subtracting, so the gap can differ by up
            // to one second from the exact millisecond difference.
            long secondsSinceLastScoring = (System.currentTimeMillis() / 1000) - (preferences.getLastScoringTime() / 1000);
            PushVideoPreferences.getRefreshIntervalSeconds();
            // Scoring runs at most every 30 minutes
            return secondsSinceLastScoring >= 1800;
        }
        return false;
    }

    /**
     * A "score" item adds one to BOL_RANK_DL_COUNT and a "serendipity" item resets it to 0. The
     * item is matched on its endcard prompt; any other prompt leaves it unchanged.
     */
    public final void updateRankDownloadCount(final UnifiedVideoDescriptor item) {
        if ("score".equals(item.getEndcardPrompt())) {
            // Each branch opens PREFS_INCOMING before touching the preferences and editor fields,
            // so reads and writes go to that file.
            preferences.openPreferences("PREFS_INCOMING");
            // A missing key reads as 0, so the first "score" item stores 1.
            long currentDownloadRank = preferences.preferences.getLong("BOL_RANK_DL_COUNT",0);
            preferences.editor.putLong("BOL_RANK_DL_COUNT", currentDownloadRank + 1);
            preferences.editor.apply();
        } else if ("serendipity".equals(item.getEndcardPrompt())) {
            preferences.openPreferences("PREFS_INCOMING");
            preferences.editor.putLong("BOL_RANK_DL_COUNT", 0);
            preferences.editor.apply();
        }
    }

    /**
     * Null entries are skipped, so the result can be shorter than the input and never holds nulls.
     * Each row carries id, duration, creation epoch, the URL under AUTHOR_NAME, watch amounts,
     * each feature from getFeatures and a prefetch flag.
     */
    static List<VideoMap> toVideoMaps(final List<? extends UnifiedVideoDescriptor> unifiedVideoDescriptors) {
        List<VideoMap> videoMap = new ArrayList<>();
        for (UnifiedVideoDescriptor unifiedVideoDescriptor : unifiedVideoDescriptors) {
            if (unifiedVideoDescriptor == null) {
                continue;
            }
            VideoMap v = new VideoMap();
            v.put(VideoMap.VIDEO_ID, unifiedVideoDescriptor.getVideoId());
            v.put(VideoMap.DURATION, (double) unifiedVideoDescriptor.getDurationSeconds());
            v.put(VideoMap.FIRST_REC_PUBLISHED, unifiedVideoDescriptor.getCreatedEpoch());
            v.put(VideoMap.AUTHOR_NAME, unifiedVideoDescriptor.getUrl());
            // The percentage watched is read as a percentage. A value of 50 on a 120 s video gives
            // 60.0 s watched and 0.5 for PERCENT_WATCHED_KEY.
            v.put(VideoMap.DURATION_WATCHED, (double) (unifiedVideoDescriptor.getPercentageWatched() * unifiedVideoDescriptor.getDurationSeconds() / 100.0f));
            v.put(VideoMap.PERCENT_WATCHED_KEY, unifiedVideoDescriptor.getPercentageWatched() / 100d);
            LogIncoming.logDebug(TAG, "Percentage watched " + (unifiedVideoDescriptor.getPercentageWatched() / 100d));
            Map<String, ?> scores = unifiedVideoDescriptor.getFeatures();
            // Each feature key is stored as its own entry and also appended to mapFeats.
            for (String key : scores.keySet()) {
                v.put(key, scores.get(key));
                v.mapFeats.add(key);
            }
            // Add prefetchStatus
            v.put(VideoMap.PREFETCH_STATUS, unifiedVideoDescriptor.getPrefetchStatus() == UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED);
            // Add to full videoMap
            videoMap.add(v);
        }
        return videoMap;
    }

    /**
     * Starts the worker only when running is false; because the worker sets running itself, the
     * check skips a start while a pass is in progress.
     */
    private boolean startScoringThread() {

        boolean started = false;
        if (false == running) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (LogIncoming.enabled)
                        LogIncoming.logInfo(TAG, "Scoring starting");
                    List<VideoEntity> videoEntityListList = null;

                    running = true;
                    List<VideoEntity> videoCacheList = null;
                    DataService dataService = null;
                    List<VideoMap> videosToScoreList = null;
                    List<VideoMap> trainSetList = null;
                    Map<String, Double> plotScores = null;
                    Map<String, Map<Algorithm.AlgoResult, Double>> combined = null;
                    dataService = ServiceBroker.getInstance().getService(DataService.class);
                    new User();

                    try {

                        final List<VideoMap> listApplicationInteractions;
                        // With no seen videos there is no training data, so the run ends here: it
                        // clears running and neither queries nor saves scores.
                        int nbVideosWatched = VideoEntity.countSeenVideos();
                        if (LogIncoming.enabled)
                            LogIncoming.logDebug(TAG, "Nb videos watched:" + nbVideosWatched);
                        if (nbVideosWatched == 0) {
                            if (LogIncoming.enabled)
                                LogIncoming.logDebug(TAG, "No videos watched, EXITING!");
                            running = false;
                            if (LogIncoming.enabled)
                                LogIncoming.logDebug(TAG, "Scoring attempt completed");
                            return;
                        }
                        // Training rows are the seen videos plus the stored application
                        // interactions, which already come as VideoMaps.
                        listApplicationInteractions = ApplicationInteraction.loadApplicationInteractions();
                        int size = listApplicationInteractions.size();
                        new Bolognese(nbVideosWatched + size);
                        //Need to train;
                        if (LogIncoming.enabled)
                            LogIncoming.logDebug(TAG, "Needs to train");
                        videoEntityListList = VideoEntity.getSeenVideos();
                        trainSetList = toVideoMaps(videoEntityListList);
                        trainSetList.addAll(listApplicationInteractions);

                        // The seen-video entities are dropped once converted; only their VideoMap
                        // copies are kept for training.
                        if (videoEntityListList != null) {
                            videoEntityListList.clear();
                            videoEntityListList = null;
                        }

                        int videoCount;
                        if (videoCacheList != null) {
                            videoCount = videoCacheList.size();
                        } else {
                            videoCount = dataService.getVideoCount();
                        }
                        if (videoCount == 0) {
                            if (LogIncoming.enabled)
                                LogIncoming.logInfo(TAG, "Query failed or nothing to score");
                        } else {
                            int fromId;
                            // fromId starts at 0 and steps by Integer.MAX_VALUE, so the next value
                            // is never below an int count and the body runs at most once, loading
                            // from offset 0.
                            for (fromId = 0; fromId < videoCount; fromId += Integer.MAX_VALUE) {
                                measure.start("Query to Database");

                                videoEntityListList = VideoEntity.loadVideos(fromId, (List<String>) null); // Now load videos - into an array
                                measure.stop();
                                if (videoEntityListList == null || videoEntityListList.size() == 0) {
                                    continue;
                                }
                                videosToScoreList = toVideoMaps(videoEntityListList);
                                videoEntityListList.clear();
                                videoEntityListList = null;
                                if (LogIncoming.enabled) {
                                    LogIncoming.logDebug(TAG, "Size found of trainset:" + trainSetList.size());
                                    LogIncoming.logDebug(TAG, "Size found of videos to score:" + videosToScoreList.size());
                                }
                                measure.start("Scoring bolognese");
                                // Trains on trainSetList and scores videosToScoreList in one call.
                                // A null result is only logged; the loop below still saves an
                                // empty score map for every video.
                                plotScores = Bolognese.trainAndScore(trainSetList, videosToScoreList);
                                if (null == plotScores) {
                                    LogIncoming.logWarning(TAG, "Scoring bolognese failed");
                                }
                                measure.stop();
                                measure.start("Scored number of videos with Bolognese:" + ((plotScores != null) ? plotScores.size() : "null"));
                                combined = new HashMap<>();
                                for (VideoMap v : videosToScoreList) {
                                    String videoId = v.getString(VideoMap.VIDEO_ID);
                                    Map<Algorithm.AlgoResult, Double> scoreMap = new HashMap<Algorithm.AlgoResult, Double>();
                                    // Scores are scaled by 100, so 0.42 is saved as 42.0 under
                                    // BOLOGNESE. A video missing from plotScores still gets an
                                    // entry with an empty map.
                                    if (plotScores != null && plotScores.containsKey(videoId)) {
                                        double score = plotScores.get(videoId);
                                        scoreMap.put(Algorithm.AlgoResult.BOLOGNESE, score * 100);
                                    }
                                    combined.put(videoId, scoreMap);
                                }
                                measure.stop();
                                // Persist Plot 
                                measure.start("Scoring persist measure");
                                // Persists the whole batch in one call, keyed by video id.
                                dataService.saveScores(combined);
                                measure.stop();
                                if (LogIncoming.enabled)
                                    LogIncoming.logDebug(TAG, "video nb:" + fromId + " and video size is " + videosToScoreList.size());
                                if (plotScores != null) {
                                    plotScores.clear();
                                }
                                if (videosToScoreList != null) {
                                    videosToScoreList.clear();
                                }
                            }
                            if (LogIncoming.enabled)
                                LogIncoming.logDebug(TAG, "Service scoring starting in cache done");
                        }
                    } catch (Exception e) {
                        if (LogIncoming.enabled)
                            LogIncoming.logWarning(TAG, "Failed to score", e);
                        // Any exception in the pass is reported to SensationService as
                        // unrecoverable error 2010 with its stack trace. The thread then continues
                        // to clear running.
                        ServiceBroker.getInstance().getService(SensationService.class).reportUnrecoverableError(2010, "Failed to score", Log.getStackTraceString(e));
                    } finally {
                        // Clears every list still held, whether the pass succeeded or failed.
                        if (videoEntityListList != null) {
                            videoEntityListList.clear();
                        }
                        if (trainSetList != null) {
                            trainSetList.clear();
                        }
                        if (videosToScoreList != null) {
                            videosToScoreList.clear();
                        }
                        if (videoCacheList != null) {
                            videoCacheList.clear();
                        }
                    }
                    running = false;
                    if (LogIncoming.enabled)
                        LogIncoming.logDebug(TAG, "Scoring attempt completed");
                }
            });
            if (LogIncoming.enabled)
                LogIncoming.logDebug(TAG, "Set priority to " + Thread.MIN_PRIORITY);
            // Runs the worker at the lowest Java thread priority.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
        return started;
    }

    /**
     * The time is saved as soon as the thread is launched, not when it finishes. So the next
     * attempt waits 1800 seconds from launch even if the pass fails, exits early, or no thread was
     * started because one was already running.
     */
    public final void tryStartScoring() {
        if (isTimeToStart()) {
            if (LogIncoming.enabled)
                LogIncoming.logInfo(TAG, "Started scoring");
            startScoringThread();
            saveLastScoringTime(System.currentTimeMillis());
        } else {
            if (LogIncoming.enabled)
                LogIncoming.logInfo(TAG, "Not yet time to start scoring");
        }
    }

    @Override
    public final void onTick() {
        tryStartScoring();
    }

    @Override
    public final void initialize() {
        serviceBroker = ServiceBroker.getInstance();
        preferences = serviceBroker.getService(PushVideoPreferences.class);
        policyService = serviceBroker.getService(PolicyService.class);
        contentSelectionService = serviceBroker.getService(ContentSelectionService.class);
    }

    @Override
    public final void pause() {

    }

    @Override
    public final boolean isBusy() {
        return false;
    }

    @Override
    public final void release() {

    }
}
