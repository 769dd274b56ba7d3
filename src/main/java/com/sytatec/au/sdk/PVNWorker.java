/*
 * Runs one background WorkManager job and picks its work from the "task_type" string in the input
 * data. createInputData builds that input, and getTaskTypeFromIntent derives the type from a
 * broadcast intent. The constructor fetches the services once, and doWork sends each task type to
 * the notification, download, feed, policy, session, sensation or context service. Branches that
 * need more data read extra input keys: video JSON, video source, download id, package name or
 * activity values. A branch that finishes, including one that caught and printed an exception,
 * makes doWork return success.
 */
package com.sytatec.au.sdk;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.sytatec.au.foundation.account.SessionService;
import com.sytatec.au.foundation.context.ContextCollectionService;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.feed.PushVideoFeedService;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.PolicyRequest;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.scoring.ScoringService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.FileLogger;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.advertising.PushVideoAdManager;
import com.sytatec.au.sdk.analytics.sensation.Sensation;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;
import com.sytatec.au.sdk.prefetch.AndroidDownloadManager;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class PVNWorker extends Worker {

  private static final String TAG = "PVNWorker";
  /**
   * These service references are filled in once per worker instance by the constructor, and doWork
   * dereferences them without null checks, so every lookup must succeed.
   */
  private ServiceBroker serviceBroker;
  private final ContextCollectionService contextCollectionService;
  private PushVideoFeedService feedService;
  private PolicyService policyService;
  private PushVideoNotificationService notificationService;
  private PushVideoDownloadService downloadService;
  private SessionService sessionService;
  private SensationService sensationService;

  public PVNWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
    // The broker is initialized with the worker's context before getInstance is called, so the
    // service lookups below have an instance to read from.
    ServiceBroker.initialize(context);
    serviceBroker = ServiceBroker.getInstance();
    feedService = serviceBroker.getService(PushVideoFeedService.class);
    policyService = serviceBroker.getService(PolicyService.class);
    notificationService = serviceBroker.getService(PushVideoNotificationService.class);
    downloadService = serviceBroker.getService(PushVideoDownloadService.class);
    sessionService = serviceBroker.getService(SessionService.class);
    sensationService = serviceBroker.getService(SensationService.class);
    contextCollectionService = serviceBroker.getService(ContextCollectionService.class);
  }

  /**
   * Returns the builder rather than built Data, so callers can add further keys that doWork reads,
   * such as video_data, video_source or download_id, before building.
   */
  public static Data.Builder createInputData(String taskType) {
    Data.Builder dataBuilder = new Data.Builder();
    dataBuilder.putString("task_type", taskType);
    return dataBuilder;
  }

  @Override
  public final ListenableWorker.Result doWork() {
    // A missing task_type yields null, and a switch on a null String throws NullPointerException
    // before any case runs.
    String taskType = getInputData().getString("task_type");
    switch (taskType) {
      case Intent.ACTION_BOOT_COMPLETED:
        // After a boot, pending downloads are scheduled first, and then a notification check runs
        // with the boot action as its trigger label.
        downloadService.scheduleNextDownload();
        // Trigger push notification.
        notificationService.triggerNotificationCheck(Intent.ACTION_BOOT_COMPLETED);
        break;
      case "com.sytatec.notif.check":
        // Trigger push notification.
        notificationService.triggerNotificationCheck("com.sytatec.notif.check");
        downloadService.scheduleNextDownload();

        // The policy interval is in seconds and is scaled to milliseconds, so an interval of 3600
        // gives a wake-up time of now plus 3,600,000 ms.
        long nextInterval =
            System.currentTimeMillis()
                + policyService.getPolicy().notificationInterval.first.intValue() * 1000;
        // Schedule the next "wake up" message that would trigger push notification again.
        serviceBroker.scheduleBroadcast(nextInterval, "com.sytatec.notif.check", true);
        // Rotate logs.
        FileLogger.rotateLogs();
        break;
      // User-present and screen-on fall through to the same handler.
      case Intent.ACTION_USER_PRESENT:
      case Intent.ACTION_SCREEN_ON:
        notificationService.onScreenOn();
        break;
      case "com.sytatec.download.trigger":
        downloadService.scheduleNextDownload();
        break;
      case "com.sytatec.feed.check":
        {
          // Retry downloading the video feed.
          feedService.retryFeed();
          // Request policy updates
          String policyUrl =
              policyService.serviceBroker.getService(PushVideoPreferences.class).getAccessToken();
          if (policyUrl != null && !policyUrl.isEmpty()) {
            PolicyRequest policyRequest = new PolicyRequest(policyUrl);
            // The request goes to the shared HTTP client, which is reached through the policy
            // service's broker.
            policyService.serviceBroker.getService(HttpRestClient.class).fetchAsync(policyRequest);
            if (LogIncoming.enabled) {
              LogIncoming.logInfo(PolicyService.TAG, "Policy requested");
            }
          }
          // Requests mSessionService to send dirty segmentation if any.
          sessionService.sendDirtySegmentation();
          // Requests campaign segmentation
          sessionService.requestCampaignSegmentation();
          break;
        }
      case "com.sytatec.notif.previous":
        // Element 0 is the previous video, element 1 the next one.
        notificationService.showNotification(
            (UnifiedVideoDescriptor) notificationService.videoQueue.getAdjacentVideos().get(0));
        break;
      case "com.sytatec.notif.next":
        // Index 1 holds the next video, following the ordering noted for the previous case.
        notificationService.showNotification(
            (UnifiedVideoDescriptor) notificationService.videoQueue.getAdjacentVideos().get(1));
        break;
      case "com.sytatec.notif.cleared":
        {
          // The cleared notification's video arrives as JSON and is decoded into a VideoEntity.
          // Any failure from here on is caught below and only printed, so the job still reports
          // success.
          String videoDescriptorString = getInputData().getString("video_data");
          try {
            UnifiedVideoDescriptor videoDescriptor =
                EncodingUtils.fromJson(videoDescriptorString, VideoEntity.class);
            if (LogIncoming.enabled) {
              LogIncoming.logDebug(
                  PushVideoNotificationService.TAG,
                  "Notification cleared ".concat(String.valueOf(videoDescriptor)));
            }
            // The cleared event carries the video id and a timestamp, and it is recorded directly
            // from the builder's data and event code.
            SensationBuilder clearedBuilder =
                new SensationBuilder(
                    SensationBuilder.SensationTypes.ISDK_NOTIFICATION_CLEARED_EVENT);
            clearedBuilder
                .put(
                    SensationBuilder.RICH_NOTIFICATION_CLEARED.ISDK_NOTIFICATION_CLEARED_video_id,
                    videoDescriptor.getVideoId())
                .setTimestamp(
                    SensationBuilder.RICH_NOTIFICATION_CLEARED.ISDK_NOTIFICATION_CLEARED_timestamp);
            SensationService clearedSensationService =
                ServiceBroker.getInstance().getService(SensationService.class);
            clearedBuilder.sent = true;
            clearedSensationService.recordSensation(
                clearedBuilder.data, clearedBuilder.eventCode);
            // The dismissal is stored as a watch record at the current time. Scoring is then
            // retried and the remembered last notification id is cleared, so no stale id outlives
            // the cleared notification.
            notificationService.dataService.recordVideoWatched(
                videoDescriptor, System.currentTimeMillis(), 0, true);
            notificationService.serviceBroker.getService(ScoringService.class).tryStartScoring();
            // The cast selects the String overload of setString for the null value.
            notificationService.preferences.setString("last_notification_video_id", (String) null);
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        }
      case "com.sytatec.playlist":
        {
          String videoDescriptorString = getInputData().getString("video_data");
          try {
            UnifiedVideoDescriptor videoDescriptor =
                EncodingUtils.fromJson(videoDescriptorString, VideoEntity.class);
            Object videoSource = getInputData().getKeyValueMap().get("video_source");
            // An Integer put into input Data comes back as an Integer, so a missing or differently
            // typed video_source falls back to source 3.
            final int videoSourceInt = videoSource instanceof Integer ? ((int) videoSource) : 3;
            // Any pending notification task is cancelled and cleared before the playlist starts.
            if (notificationService.pendingTask != null) {
              notificationService.pendingTask.cancel(true);
              notificationService.pendingTask = null;
            }
            notificationService.startPlaylist(videoDescriptor, videoSourceInt);
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        }
      case Intent.ACTION_PACKAGE_ADDED:
        {
          // The installed package's name arrives under scheme_specific_part and becomes the ad
          // action's target name.
          String packageName = getInputData().getString("scheme_specific_part");
          SensationBuilder adPlayBuilder =
              new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_ADPLAY_EVENT);
          adPlayBuilder.put(
              SensationBuilder.AD_PLAY.AD_ACTION,
              Integer.valueOf(PushVideoAdManager.AdActionCode.ACTION_PERFORMED.mAnalyticsCode));
          adPlayBuilder.put(
              SensationBuilder.AD_PLAY.AD_ACTION_END_TIME, Long.valueOf(System.currentTimeMillis()));
          adPlayBuilder.put(SensationBuilder.AD_PLAY.AD_ACTION_TARGET_NAME, packageName);
          Map<String, Object> sensationData = adPlayBuilder.data;
          int sensationType = adPlayBuilder.eventCode;
          // The lookup key is whatever getVideoId returns for a null descriptor. Combined with the
          // ad-play event code, it must match an ad-play record that already exists, otherwise the
          // error path below runs.
          String recordingIdentifier =
              SensationService.getVideoId((UnifiedVideoDescriptor) null);
          Sensation sensation = sensationService.findSensation(recordingIdentifier, sensationType);
          // When a record exists, the end data and end time are merged into it, its row in the
          // newsensation table is rewritten by recording identifier, and break skips the error
          // report. A JSON serialization failure is only logged.
          if (sensation != null) {
            sensationData.put("event_type", sensationType);
            sensation.addEndData(sensationData);
            sensation.endTime = System.currentTimeMillis();
            try {
              sensationService.dataService.updateRows(
                  "newsensation",
                  sensation.toContentValues(),
                  Sensation.SensationTableColumn.RECORDING_IDENTIFIER.mColumnName,
                  recordingIdentifier);
              if (LogIncoming.enabled) {
                LogIncoming.logInfo(
                    SensationService.TAG,
                    "Updated sensation " + sensationType + " for " + recordingIdentifier);
                LogIncoming.logDebug(
                    SensationService.TAG,
                    "Completed sensation detail:".concat(String.valueOf(sensation)));
              }
            } catch (JSONException e) {
              LogIncoming.logError(
                  SensationService.TAG, "Failed to serialize sensation data to JSON", e);
            }
            break;
          }
          // This point is reached only when no existing ad-play record matched, and the failure is
          // reported under code 2014.
          sensationService.reportUnrecoverableError(
              2014,
              "Unable to update sensation",
              "No existing record for sensation "
                  + sensationType
                  + " with identifier "
                  + recordingIdentifier);
          if (LogIncoming.enabled) {
            LogIncoming.logWarning(
                SensationService.TAG,
                "Unable to update sensation. No initial record for sensation "
                    + sensationType
                    + " with identifier "
                    + recordingIdentifier);
          }
          break;
        }
      case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
        {
          Object downloadIdObj = getInputData().getKeyValueMap().get("download_id");
          // WorkManager keeps a Long value as a Long, so a missing or differently typed
          // download_id falls back to 0 for the query.
          final long downloadId = downloadIdObj instanceof Long ? (long) downloadIdObj : 0;
          Context context = getApplicationContext();
          DownloadManager.Query query = new DownloadManager.Query();
          query.setFilterById(downloadId);
          Cursor cursor =
              ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(query);
          // The finally block closes the cursor on every path out of the status handling,
          // including the early exits for a missing or invalid video.
          try {
          cursor.moveToFirst();
          String mediaType = PushVideoDownloadService.getStringColumn(cursor, "media_type");
          String title = PushVideoDownloadService.getStringColumn(cursor, "title");
          String description = PushVideoDownloadService.getStringColumn(cursor, "description");
          int status = PushVideoDownloadService.getIntColumn(cursor, "status");
          int reason = PushVideoDownloadService.getIntColumn(cursor, "reason");
          // The download's status and reason are DownloadManager codes read from the query row,
          // and reason is used only on the failure path.
          if (LogIncoming.enabled) {
            LogIncoming.logInfo(
                PushVideoDownloadService.logTag,
                "Download status " + status + " for " + mediaType + " " + title);
          }
          // The download's description holds the key of the video record.
          UnifiedVideoDescriptor descriptor =
              ServiceBroker.getOrCreate(context.getApplicationContext())
                  .getService(DataService.class)
                  .getVideo(description);
          // A download with no matching video record is ignored. A valid video that already has an
          // error is also left as it is, whatever the download status.
          if (descriptor != null) {
            if (descriptor.isValid()) {
              if (descriptor.getError() == null) {
                // Only SUCCESSFUL and FAILED change any state. PENDING, RUNNING and PAUSED are not
                // expected when the completion is handled, so they are only logged, and PENDING
                // and PAUSED also show a toast.
                switch (status) {
                  case DownloadManager.STATUS_PENDING:
                    LogIncoming.logError(
                        PushVideoDownloadService.logTag,
                        "Unexpected STATUS_PENDING for ".concat(String.valueOf(descriptor)));
                    // The toast is posted to the main looper because doWork runs on a background
                    // thread, where Toast cannot be shown directly.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                            context.getApplicationContext(),
                            "Unexpected STATUS_PENDING for ".concat(String.valueOf(descriptor)),
                            Toast.LENGTH_LONG)
                        .show());
                    break;
                  case DownloadManager.STATUS_RUNNING:
                    LogIncoming.logError(
                        PushVideoDownloadService.logTag,
                        "Unexpected STATUS_RUNNING for ".concat(String.valueOf(descriptor)));
                    break;
                  case DownloadManager.STATUS_PAUSED:
                    LogIncoming.logError(
                        PushVideoDownloadService.logTag,
                        "Unexpected STATUS_PAUSED for ".concat(String.valueOf(descriptor)));
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                            context.getApplicationContext(),
                            "Unexpected STATUS_PAUSED for ".concat(String.valueOf(descriptor)),
                            Toast.LENGTH_LONG)
                        .show());
                    break;
                  case DownloadManager.STATUS_SUCCESSFUL:
                    {
                      // The download manager's local_uri becomes the video's local path.
                      String localUri =
                          PushVideoDownloadService.getStringColumn(cursor, "local_uri");
                      // The device directories are gathered only for debug logging and do not
                      // affect how the download is handled.
                      if (LogIncoming.enabled) {
                        ServiceBroker broker = downloadService.serviceBroker;
                        Map<String, String> deviceInfo = new HashMap<>();
                        deviceInfo.put(
                            "externalCacheDir", broker.context.getExternalCacheDir().toString());
                        deviceInfo.put("cacheDir", broker.context.getCacheDir().toString());
                        deviceInfo.put("filesDir", broker.context.getFilesDir().toString());
                        deviceInfo.put(
                            "externalFilesDir",
                            broker
                                .context
                                .getExternalFilesDir(AndroidDownloadManager.downloadDirectory)
                                .toString());
                        broker.getService(SessionService.class);
                        deviceInfo.put("sdkVersion", "2.7.5");
                        LogIncoming.logDebug(
                            PushVideoDownloadService.logTag, "Device Info: " + deviceInfo);
                      }
                      // The descriptor gets its local path before its status is written as
                      // DOWNLOADED. Then the finish is recorded, event 3 is dispatched with the
                      // video, scoring is retried and the next download is scheduled.
                      descriptor.setLocalPath(localUri);
                      downloadService.dataService.updateDownloadStatus(
                          descriptor, UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED);
                      downloadService.dataService.onDownloadFinished(
                          true, descriptor.getVideoId());
                      downloadService.eventManager.dispatch(3, 0, descriptor);
                      downloadService.serviceBroker.getService(ScoringService.class).tryStartScoring();
                      if (LogIncoming.enabled) {
                        LogIncoming.logInfo(
                            PushVideoDownloadService.logTag,
                            "Successfully downloaded video. Scheduling next download. "
                                .concat(String.valueOf(descriptor)));
                      }
                      downloadService.scheduleNextDownload();
                      break;
                    }
                  case DownloadManager.STATUS_FAILED:
                    // Failure handling is handed to the download service along with the
                    // DownloadManager reason code.
                    downloadService.onDownloadFailed(reason, descriptor);
                    break;
                  default:
                    LogIncoming.logError(
                        PushVideoDownloadService.logTag,
                        "Unhandled download manager status: ".concat(String.valueOf(status)));
                    break;
                }
              }
            } else {
              if (LogIncoming.enabled) {
                LogIncoming.logError(
                    PushVideoDownloadService.logTag,
                    "Downloaded video failed validity check. Deleting video record and ignoring video. "
                        .concat(String.valueOf(descriptor)));
              }
              // A video that fails the validity check has its record removed whatever the
              // download's status was.
              downloadService.removeVideo(descriptor);
            }
          }
          } finally {
            cursor.close();
          }
          break;
        }
      case "com.sytatec.context":
        // Each run of this task records one context sample.
        sensationService.recordContextSample();
        break;
      case "update_activities":
        {
          // Every input key except task_type is treated as an activity value, and copying into a
          // HashMap makes the map mutable so task_type can be removed.
          final Map<String, Object> activities =
              new HashMap<>(Collections.unmodifiableMap(getInputData().getKeyValueMap()));
          activities.remove("task_type");
          HashMap<String, Object> activityCopy = new HashMap<>(activities);
          // The shared activities map is cleared before the new values are added, so activities
          // missing from this input are dropped rather than kept from an earlier run.
          contextCollectionService.activities.clear();
          contextCollectionService.activities.putAll((Map) activityCopy);
          if (LogIncoming.enabled) {
            LogIncoming.logDebug(
                ContextCollectionService.TAG,
                "Updated activities: " + contextCollectionService.activities);
          }
          break;
        }
      default:
        // Unhandled event.
        break;
    }

    // WorkManager does not retry a job that returns success, and this also applies to unhandled
    // task types and to branches whose exceptions were caught.
    return ListenableWorker.Result.success();
  }

  /**
   * An intent carrying an activity recognition result maps to update_activities. Any other intent
   * uses its action string, which doWork matches against its cases, such as the screen-on or
   * download-complete actions.
   */
  public static String getTaskTypeFromIntent(Intent intent) {
    if (ActivityRecognitionResult.hasResult(intent)) {
      return "update_activities";
    } else {
      return intent.getAction();
    }
  }
}
