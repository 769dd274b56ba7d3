/*
 * Drives the video feed cycle: onTick registers for feed events and schedules a first check 30
 * seconds out, and each request goes out as a dynamic FeedRequest or a StaticFeedRequest depending
 * on the current policy. Results arrive asynchronously through onEvent, where types 0 and 1 are
 * dynamic outcomes and 3 and 4 static ones. Successful bodies are parsed by FeedResponse and
 * merged into the database, then scoring and downloads are started. A "more_now" flag chains
 * another request at once, and nextStaticUrl carries a static feed's next page between calls;
 * initialize must run first, since it fetches every collaborator from the ServiceBroker.
 */
package com.sytatec.au.foundation.feed;

import android.net.Uri;
import android.util.Log;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.scoring.ScoringService;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushVideoFeedService implements EventListener, IncomingServiceInterface {
    private static final String TAG = PushVideoFeedService.class.getSimpleName();

    private final static String ALARM_ACTION = "com.sytatec.feed.check";

    private ServiceBroker serviceBroker;
    private PushVideoPreferences preferences;
    private HttpRestClient restClient;
    private DataService dataService;
    private PushVideoDownloadService downloadService;
    private ScoringService scoringService;
    private PolicyService policyService;
    private EventManager eventManager;
    /**
     * Next static page named by the last static response; used instead of a random policy URL
     * until a response without it, a failed fetch or release clears it.
     */
    private String nextStaticUrl;
    /**
     * Set by onTick; both request methods send nothing while it is false.
     */
    private boolean running;

    @Override
    public final boolean isBusy() {
        return false;
    }

    /**
     * Stores the response label under the static feed ETag key for every response, dynamic ones
     * included, then parses and stores the videos. Any exception is logged and reported rather
     * than thrown and stops the remaining steps, so a parse failure stores nothing and requests no
     * more.
     */
    private void handleFeedResponse(final JSONResponse response, final boolean isDynamicFeed) {
        final String data = response.body;

        if(LogIncoming.enabled){
            LogIncoming.logDebug(TAG, "Feed response: " + data );
        }

        preferences.setString("PREF_KEY_STATIC_FEED_ETAG", response.label);

        boolean moreNow;

        try {
            new FeedResponse();
            moreNow = FeedResponse.parseFeed(data, isDynamicFeed);

            // Store the parsed videos
            storeVideos();

            if (moreNow) {
                requestMoreFeed();
            }
        } catch (Exception e) {
            if(LogIncoming.enabled) {
                LogIncoming.logError(TAG, "Error parsing feed", e);
            }
            String stackTrace = Log.getStackTraceString(e);

            // Reported with code 2004 unless the stack trace contains the text "robolectric".
            if(stackTrace != null && !stackTrace.contains("robolectric")) {
                serviceBroker.getService(SensationService.class).reportUnrecoverableError(2004, "Error parsing feed", stackTrace);
            }
        }
    }

    /**
     * Ignores every event class other than 4. For the success types extra is cast to JSONResponse,
     * while for the failure types it is only logged.
     */
    @Override
    public final void onEvent(final int eventClass, final int eventType, final Object extra) {
        // Feed events
        if (eventClass == 4) {
            if (eventType == 0) {
                // Dynamic feed fetched
                handleFeedResponse((JSONResponse) extra, true);
            } else if(eventType == 1) {
                // Dynamic feed failed
                if(LogIncoming.enabled) {
                    LogIncoming.logWarning(TAG, "Failed to fetch video feed:" + extra);
                }

                // Unlike the static failure path, no next check is scheduled here.
                preferences.setLong("PREF_LAST_NO_PLAY_SERVICES_FEED_REQUEST", -1L);
            } else if(eventType == 3) {
                // Static feed fetched. Extract 'next_static_url'
                JSONResponse response = (JSONResponse) extra;
                try {
                    JSONObject json = new JSONObject(response.body);
                    // The body is parsed here for the next page link and again by
                    // handleFeedResponse. If it is not valid JSON, nextStaticUrl keeps its old
                    // value and the parse failure is reported there.
                    if (!json.isNull("next_static_url")) {
                        nextStaticUrl = json.getString("next_static_url");
                    } else {
                        nextStaticUrl = null;
                    }
                } catch (JSONException e) {
                    if(LogIncoming.enabled)
                        LogIncoming.logWarning(TAG, "Failed to parse next_static_url", e);
                }

                handleFeedResponse(response, false);
            } else if(eventType == 4) {
                // Static feed failed
                if(LogIncoming.enabled) {
                    LogIncoming.logWarning(TAG, "Failed to fetch static feed: " + extra);
                }
                // A failed page is not requested again; the next check starts from a policy URL.
                nextStaticUrl = null;
                // Schedules the next check after the policy interval.
                scheduleNextCheck();
            }
        }
    }

    /**
     * Merges the last parsed list into the database one video at a time. Unknown ids are persisted
     * as single-element lists, while known ones get the new data copied into the stored entity and
     * their cache cleared. A feed that repeats an id persists the first copy, then updates it with
     * the second. Scoring and the next download start only when the feed held at least one video.
     */
    private void storeVideos() {
        final List<VideoEntity> videos = FeedResponse.getVideos();

        if(LogIncoming.enabled){
            LogIncoming.logInfo(TAG, videos.size() + " videos in feed");
            LogIncoming.logDebug(TAG, "Videos in feed: " + videos );
        }

        // Only logged; the count plays no part in the merge.
        int videosInDb = dataService.getVideoCount();
        if(LogIncoming.enabled){
            LogIncoming.logInfo(TAG, videosInDb + " videos already in the DB");
        }

        if(!videos.isEmpty()){
            for(UnifiedVideoDescriptor updatedVideo : videos){
                UnifiedVideoDescriptor existingVideo = dataService.getVideo(updatedVideo.getVideoId());
                if(existingVideo == null){
                    List<VideoEntity> newVideos = new ArrayList<>();
                    newVideos.add((VideoEntity) updatedVideo);
                    dataService.persistVideos(newVideos);
                } else {
                    if(LogIncoming.enabled){
                        LogIncoming.logDebug(TAG, "Updating existing video with " + updatedVideo);
                    }
                    existingVideo.copyFrom(updatedVideo);
                    existingVideo.clearCache();
                }
            }

            scoringService.tryStartScoring();

            downloadService.scheduleNextDownload();
        }


    }


    /**
     * Sends a request immediately and also schedules a check after the policy interval.
     */
    public final void retryFeed() {
        this.requestMoreFeed();
        scheduleNextCheck();
    }

    // Request the next bunch of videos
    private void requestMoreFeed() {
        if(LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "Requesting more feed");
        }
        // The policy is read afresh on each call, so a policy change switches between static and
        // dynamic feeds on the next request.
        Policy policy = policyService.getPolicy();

        if(policy.isStaticFeed()){
            requestStaticFeed(policy.staticUrls);
        } else {
            requestDynamicFeed();
        }
    }

    /**
     * Nothing is sent or scheduled when the service is not running or the policy lists no static
     * URLs; the latter is reported as error 2004.
     */
    private void requestStaticFeed(List<String> staticFeedUrlList) {
        if(running) {
            if(staticFeedUrlList == null || staticFeedUrlList.isEmpty()) {
                if (LogIncoming.enabled) {
                    LogIncoming.logWarning(TAG, "Policy indicates use of static URLs but no static URLS are defined");
                }

                String errorMessage = "Policy indicates use of static URLs but no static URLS are defined";
                serviceBroker.getService(SensationService.class).reportUnrecoverableError(2004, errorMessage, (String) null);
            } else {
                // Use the saved next page URL, else choose a random static feed
                String staticFeedUrl = nextStaticUrl != null ? nextStaticUrl
                        : staticFeedUrlList.get(new Random().nextInt(staticFeedUrlList.size()));

                if(LogIncoming.enabled) {
                    LogIncoming.logInfo(TAG, "Requesting static feed from " + staticFeedUrl);
                }

                // Without a saved next page the index is uniform over the list, e.g. three URLs
                // make nextInt(3) return 0, 1 or 2.
                final StaticFeedRequest request = new StaticFeedRequest(staticFeedUrl);

                // The reply comes back later through onEvent as event 3 or 4.
                restClient.fetchAsync(request);
            }
        } else {
            if(LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Service stopped. Not requesting static feed");
            }
        }
    }

    private void requestDynamicFeed() {
        if(running) {
            // Do the normal upstream request to our server
            if(LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Requesting the dynamic feed");
            }

            final String accessToken = preferences.getAccessToken();
            // The bookmark comes from the last stored more link; a null result leaves it out of
            // the request.
            final String bookmark = extractBookmark(preferences.getLastLink());
            final FeedRequest request = new FeedRequest(accessToken, bookmark);

            // The reply comes back later through onEvent as event 0 or 1.
            restClient.fetchAsync(request);
        } else {
            if(LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Service stopped. Not dynamic feed");
            }
        }
    }

    private void scheduleNextCheck() {
        final Policy policy = policyService.getPolicy();
        // feedInterval counts seconds, and the 1000L literal makes the product a long, e.g. 3600
        // gives 3600000 ms without int overflow.
        scheduleCheck(policy.feedInterval * 1000L);
    }

    private void scheduleCheck(long delay) {
        // The delay becomes an absolute wall-clock time in milliseconds before the broadcast is
        // scheduled with the fixed ALARM_ACTION.
        final long time = System.currentTimeMillis() + delay;
        serviceBroker.scheduleBroadcast(time, ALARM_ACTION, true);
    }

    private static String extractBookmark(final String lastLink) {
        String bookmark = null;
        if (lastLink != null && !lastLink.isEmpty()) {
            // Prefix a dummy host so the link can be parsed as a URI
            Uri uri = Uri.parse("http://fake" + lastLink);
            bookmark = uri.getQueryParameter("bookmark");
        }
        return bookmark;
    }

    @Override
    public final void initialize() {
        // Keep a reference to the service broker
        serviceBroker = ServiceBroker.getInstance();
        preferences =   serviceBroker.getService(PushVideoPreferences.class);
        restClient =    serviceBroker.getService(HttpRestClient.class);
        dataService =   serviceBroker.getService(DataService.class);
        downloadService = serviceBroker.getService(PushVideoDownloadService.class);
        scoringService = serviceBroker.getService(ScoringService.class);
        eventManager =  serviceBroker.getService(EventManager.class);
        this.policyService = serviceBroker.getService(PolicyService.class);
    }

    @Override
    public final void onTick() {
        // Registers for event class 4 before any request can go out, so no feed result arrives
        // unheard; the first check is due 30000 ms later.
        eventManager.addListener(this, 4);
        running = true;
        scheduleCheck(30 * 1000);
    }

    @Override
    public final void release() {
        // Forgets only the static page position; running and the listener registration stay as
        // they are.
        nextStaticUrl = null;
    }

    @Override
    public final void pause() {
    }
}
