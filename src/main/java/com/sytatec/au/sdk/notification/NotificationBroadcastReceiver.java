/*
 * Receives system, download, activity-recognition and the SDK's own broadcasts, and turns each
 * supported one into a WorkManager job for PVNWorker. onReceive chooses a branch by action, except
 * activity recognition, which is detected from the intent's contents. Each branch gathers the
 * extras it needs into a Data object started by PVNWorker.createInputData and passes it to
 * enqueueUniqueWork. The task id from PVNWorker.getTaskTypeFromIntent is used as both the unique
 * work name and the tag, so a new broadcast that yields the same id replaces any unfinished work
 * for it. Exceptions are caught and logged, not thrown out of the receiver.
 */
package com.sytatec.au.sdk.notification;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.sytatec.au.foundation.context.ContextCollectionService;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.PVNWorker;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BroadcastReceiver that turns the received broadcasts into unique work for PVNWorker.
 */

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    private static final String logTag = NotificationBroadcastReceiver.class.getSimpleName();

    // Actions that are passed to the PVNWorker without extra data.
    private static final List<String> triggerActions = Arrays.asList(
        "com.sytatec.notif.check",
        Intent.ACTION_BOOT_COMPLETED,
        "com.sytatec.download.trigger",
        "com.sytatec.feed.check",
        Intent.ACTION_USER_PRESENT,
        Intent.ACTION_SCREEN_ON,
        "com.sytatec.context"
    );

    // Notification navigation actions, passed on only when they carry this package's category
    private static final List<String> navigationActions = Arrays.asList(
            "com.sytatec.notif.next",
            "com.sytatec.notif.previous"
    );

    /**
     * REPLACE cancels any unfinished work with the same name and queues this request in its place;
     * two quick broadcasts with the same task id leave a single job carrying the later input. The
     * no-argument WorkManager.getInstance requires WorkManager to be initialized already.
     */
    private static void enqueueUniqueWork (Data inputData, String taskId){
        final OneTimeWorkRequest jobQueue =
                (OneTimeWorkRequest) new OneTimeWorkRequest.Builder(PVNWorker.class)
                        .setInputData(inputData)
                        .addTag(taskId)
                        .build();
        WorkManager.getInstance().beginUniqueWork(taskId, ExistingWorkPolicy.REPLACE,
                Collections.singletonList(jobQueue))
                .enqueue();
    }

    /**
     * For broadcasts that forward no extras: the input holds only what createInputData puts in.
     */
    private static void enqueueFromIntent (Intent intent) {
        final String taskId = PVNWorker.getTaskTypeFromIntent(intent);
        final Data data = PVNWorker.createInputData(taskId).build();
        enqueueUniqueWork(data, taskId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored before its action is read.
        if (intent == null) return;
        final String action = intent.getAction();
        if (LogIncoming.enabled)LogIncoming.logInfo(logTag, "Processing broadcast action: " + action);
        try {
            // Branch order matters: the activity-recognition test has no action check, so it is
            // reached only when the action matched none of the branches above it.
            if (triggerActions.contains(action)) {
                enqueueFromIntent(intent);
            }
            else if (navigationActions.contains(action)) {
                // The intent must carry this package's name as a category; otherwise the broadcast
                // is dropped without logging.
                if (intent.hasCategory(context.getPackageName())) {
                    enqueueFromIntent(intent);
                }
            }
            else if ("com.sytatec.notif.cleared".equals(action)) {
                // OS has indicated to us that this notification was cleared by the user.
                if (intent.hasCategory(context.getPackageName())) {
                    // When no descriptor can be built from the extras, nothing is queued.
                    UnifiedVideoDescriptor videoDescriptor = VideoEntity.fromBundle(intent.getExtras());
                    if (null != videoDescriptor) {
                        final String taskId = PVNWorker.getTaskTypeFromIntent(intent);
                        final Data data = PVNWorker.createInputData(taskId)
                                .putString("video_data", EncodingUtils.toJson(videoDescriptor))
                                .build();
                        enqueueUniqueWork(data, taskId);
                    }
                }
            }
            else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                try {
                    // Download complete message - forward to PVNWorker
                    synchronized (NotificationBroadcastReceiver.class) {
                        final Bundle extras = intent.getExtras();
                        if (extras != null && !extras.isEmpty()) {
                            // A missing extra yields 0, which is still forwarded as download_id;
                            // null or empty extras queue nothing.
                            final long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                            final String taskId = PVNWorker.getTaskTypeFromIntent(intent);
                            final Data data =
                                    PVNWorker.createInputData(taskId)
                                            .putLong("download_id", downloadId)
                                            .build();
                            enqueueUniqueWork(data, taskId);
                        }
                    }
                } catch (Exception e) {
                    // Logs whether or not LogIncoming.enabled is set, and keeps the error from
                    // reaching the outer catch.
                    LogIncoming.logError(logTag, "Failed to process download complete intent: " + e.getMessage(), e);
                }
            }
            else if (ActivityRecognitionResult.hasResult(intent)) {
                final List<DetectedActivity> detectedActivities =
                        ActivityRecognitionResult.extractResult(intent).getProbableActivities();
                final Map<String, Object> activityHash = new HashMap<>();
                for (DetectedActivity act : detectedActivities) {
                    // Confidence arrives as an int from 0 to 100 and is forwarded as a fraction,
                    // so 75 becomes 0.75. When two activities map to the same name, the later one
                    // overwrites the earlier in the map.
                    final double confidence = act.getConfidence() / (double) 100;
                    activityHash.put(ContextCollectionService.getActivityName(act.getType()), confidence);
                }
                final String taskId = PVNWorker.getTaskTypeFromIntent(intent);
                final Data data =
                        PVNWorker.createInputData(taskId)
                                .putAll(activityHash)
                                .build();
                enqueueUniqueWork(data, taskId);
            }
            // Playlist request for a video
            else if ("com.sytatec.playlist".equals(action)) {
                if (intent.hasCategory(context.getPackageName())) {
                    // Forwards the descriptor as JSON together with the playback source int;
                    // NotificationFull sets this source to 1 on its tap intent.
                    final UnifiedVideoDescriptor videoDescriptor = VideoEntity.fromBundle(intent.getExtras());
                    final int videoSource = VideoEntity.getPlaybackSource(intent);
                    final String taskId = PVNWorker.getTaskTypeFromIntent(intent);
                    final Data data =
                            PVNWorker.createInputData(taskId)
                                    .putString("video_data", EncodingUtils.toJson(videoDescriptor))
                                    .putInt("video_source", videoSource)
                                    .build();
                    enqueueUniqueWork(data, taskId);
                }
            }
            else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // If the intent has no data Uri, this throws NullPointerException, which the outer
                // catch logs as a warning.
                final String schemeSpecificPart = intent.getData().getSchemeSpecificPart();
                final String taskId = PVNWorker.getTaskTypeFromIntent(intent);
                final Data data =
                        PVNWorker.createInputData(taskId)
                                .putString("scheme_specific_part", schemeSpecificPart)
                                .build();
                enqueueUniqueWork(data, taskId);
            }
            else {
                // Unsupported actions are logged and not queued.
                if (LogIncoming.enabled)LogIncoming.logError(logTag, "Broadcast action not supported: " + action);
            }
        } catch (Exception e) {
            // Any exception from the branches above is logged at most once here, so onReceive
            // always returns normally.
            if (LogIncoming.enabled)LogIncoming.logWarning(logTag, "Unable to process broadcast intent: " + action, e);
        }
    }
}
