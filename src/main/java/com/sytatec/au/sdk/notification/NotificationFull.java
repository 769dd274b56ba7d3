/*
 * Builds the Android notification for one video descriptor. buildNotification picks a title, picks
 * which action buttons to show from boolean preferences, creates broadcast PendingIntents to
 * NotificationBroadcastReceiver for tapping and clearing, and adds one PendingIntent per enabled
 * button. The current policy from PolicyService supplies replaceExisting and the footer.
 * replaceExisting chooses the request codes and so decides whether notifications for different
 * videos overwrite each other's PendingIntents. Services come from ServiceBroker and must be
 * registered before the call; after build, the notification's flags are set from a persistence
 * preference.
 */
package com.sytatec.au.sdk.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import co.valnoren.push_video_sdk.R;

import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;

import java.util.ArrayList;
import java.util.List;

public class NotificationFull {
    private static final String logTag = NotificationFull.class.getSimpleName();

    /**
     * Each constant binds an icon resource, a title resource and mActionId, which doubles as the
     * preference key that enables the button.
     */
    public enum NotificationAction {
        MORE_INFO(R.drawable.b, R.string.b, "ACTION_MORE_INFO"),
        LAUNCH_HOST_APP(R.drawable.a, R.string.a, "ACTION_LAUNCH_HOST_APP"),
        PLAY_VIDEO(R.drawable.d, R.string.d, "ACTION_PLAY_VIDEO"),
        NEXT_VIDEO(R.drawable.c, R.string.c, "ACTION_NEXT_VIDEO"),
        PREVIOUS_VIDEO(R.drawable.e, R.string.e, "ACTION_PREVIOUS_VIDEO");

        int mIconResId;
        int mTitleResId;
        final String mActionId;
        NotificationAction(int drawable, int string, String id) {
            mIconResId = drawable;
            mTitleResId = string;
            mActionId = id;
        }
    }

    // List of actions that should be presented as potential notification actions
    private static final NotificationAction[] actions = new NotificationAction[] {
            NotificationAction.PREVIOUS_VIDEO,
            NotificationAction.MORE_INFO,
            NotificationAction.NEXT_VIDEO
    };

    /**
     * videoDescriptor is dereferenced at once and must not be null. context builds the
     * notification and resolves strings, while the PendingIntents use the service's own context.
     */
    public static Notification buildNotification(UnifiedVideoDescriptor videoDescriptor, Context context) {
        String title;

        // Use the notification title; fall back on the title property when it is empty
        title = videoDescriptor.getNotificationTitle();

        // Falls back to the title when the notification title is null or empty.
        if ((title == null) || (title.isEmpty())){
            // The fallback title is used as is, even if it is also null or empty.
            title = videoDescriptor.getTitle();
        }

        // Only actions that have been enabled should be presented in the notification
        List<NotificationAction> selectedActions = new ArrayList<>();

        // Only PREVIOUS_VIDEO, MORE_INFO and NEXT_VIDEO are checked, in that order, which sets the
        // button order. Each preference defaults to false, so by default no buttons appear, and
        // LAUNCH_HOST_APP and PLAY_VIDEO are never selected here.
        for (NotificationAction action : NotificationFull.actions) {
            if (ServiceBroker.getInstance().getService(PushVideoPreferences.class)
                    .getBoolean(action.mActionId, false)) {
                selectedActions.add(action);
            }
        }

        final PushVideoNotificationService pushVideoNotificationService =
                ServiceBroker.getInstance().getService(PushVideoNotificationService.class);

        final PushVideoPreferences preferences =
                ServiceBroker.getInstance().getService(PushVideoPreferences.class);

        final PolicyService policyService =
                ServiceBroker.getInstance().getService(PolicyService.class);
        // getPolicy must return a non-null policy, since replaceExisting and footer are read from
        // it without a check.
        final Policy currentPolicy = policyService.getPolicy();

        final Bitmap largeIcon = policyService.getBrandingLogo();

        // Intent sent when the user taps the notification
        final int notificationPendingIntentRequestCode;
        // Without replaceExisting, the request code is the video id's hash, so different videos
        // get separate PendingIntents (apart from hash collisions). FLAG_CANCEL_CURRENT then
        // cancels only the earlier intent for the same video. With replaceExisting, the shared
        // code 1 makes each new click intent cancel the previous one.
        if (!currentPolicy.replaceExisting) {
            if (LogIncoming.enabled)LogIncoming.logInfo(logTag, "Assigning unique request code for video in notification to allow multiple notifications");
            notificationPendingIntentRequestCode = videoDescriptor.getVideoId().hashCode();
        } else {
            // Shared request code when existing notifications are replaced
            notificationPendingIntentRequestCode = 1;
        }
        final Intent clickIntent = new Intent(pushVideoNotificationService.context, NotificationBroadcastReceiver.class);
        clickIntent.setAction("com.sytatec.playlist");
        if (null != videoDescriptor) {
            clickIntent.putExtras(VideoEntity.toBundle(videoDescriptor));
        }
        clickIntent.addCategory(pushVideoNotificationService.context.getPackageName());
        // The source value 1 is read back by the receiver's playlist branch and forwarded as
        // video_source.
        VideoEntity.setPlaybackSource(clickIntent, 1);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE states the mutability explicitly, which Android 12 and later require for
        // every PendingIntent.
        final PendingIntent clickPendingIntent =
                PendingIntent.getBroadcast(
                        pushVideoNotificationService.context,
                        notificationPendingIntentRequestCode,
                        clickIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Intent sent when the notification is cleared
        final int clearedPendingIntentRequestCode;
        // A unique request code per video unless the policy replaces existing notifications
        if (!currentPolicy.replaceExisting) {
            clearedPendingIntentRequestCode = videoDescriptor.getVideoId().hashCode();
        } else {
            // Shares one code across videos the same way as the click intent. The two never
            // collide with each other, because their actions differ.
            clearedPendingIntentRequestCode = 0;
        }
        final Intent clearedIntent = new Intent(pushVideoNotificationService.context, NotificationBroadcastReceiver.class);
        clearedIntent.setAction("com.sytatec.notif.cleared");
        clearedIntent.addCategory(pushVideoNotificationService.context.getPackageName());
        clearedIntent.putExtras(VideoEntity.toBundle(videoDescriptor));
        // FLAG_ONE_SHOT lets the delete intent fire at most once.
        final PendingIntent clearedPendingIntent =
                PendingIntent.getBroadcast(
                        pushVideoNotificationService.context,
                        clearedPendingIntentRequestCode,
                        clearedIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Build the notification
        final int drawable = R.drawable.f;
        // On Android 8 and later the "video_notifications" channel must already exist, or the
        // notification is not shown.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "video_notifications")
                .setContentTitle(title)
                .setContentText(videoDescriptor.getEndcardActionUrl())
                .setDeleteIntent(clearedPendingIntent)
                .setContentIntent(clickPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setSmallIcon(drawable);

        // Add the enabled actions
        for (final NotificationAction action : selectedActions) {
            String actionTitle = context.getString(action.mTitleResId);
            // An empty button label falls back to the application's label.
            if (actionTitle == null || actionTitle.isEmpty()) {
                final String appName = context.getString(context.getApplicationInfo().labelRes);
                actionTitle = appName;
            }
            PendingIntent actionIntent = null;
            PushVideoNotificationService instance =
                    ServiceBroker.getInstance().getService(PushVideoNotificationService.class);

            switch (action) {
                case MORE_INFO:
                    final Intent detailIntent = new Intent("com.sytatec.videodetail");
                    detailIntent.putExtras(VideoEntity.toBundle(videoDescriptor));
                    detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The long download id is narrowed to int, so 4294967297 becomes 1. All
                    // activity-based buttons for one video share this request code.
                    actionIntent = PendingIntent.getActivity(
                            instance.context,
                            (int)videoDescriptor.getDownloadId(),
                            detailIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    break;
                case LAUNCH_HOST_APP:
                    // Launch app activity when user taps the notification
                    final Intent appIntent = instance.context.getPackageManager().getLaunchIntentForPackage(instance.context.getPackageName());
                    actionIntent = PendingIntent.getActivity(
                            instance.context,
                            (int)videoDescriptor.getDownloadId(),
                            appIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    break;
                case PLAY_VIDEO:
                    final Intent playerIntent = instance.buildPlayerIntent(videoDescriptor);
                    actionIntent = PendingIntent.getActivity(
                            instance.context,
                            (int)videoDescriptor.getDownloadId(),
                            playerIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    break;
                case NEXT_VIDEO:
                    // The receiver forwards next and previous broadcasts only when they carry the
                    // package category.
                    actionIntent = instance.buildBroadcastIntent(videoDescriptor, "com.sytatec.notif.next");
                    break;
                case PREVIOUS_VIDEO:
                    actionIntent = instance.buildBroadcastIntent(videoDescriptor, "com.sytatec.notif.previous");
                    break;
                // Every one of the five constants has its own case, so this branch only logs.
                default:
                    if (LogIncoming.enabled)LogIncoming.logError(logTag, "No pending intent for action " + action);
                    break;
            }
            notificationBuilder.addAction(action.mIconResId, actionTitle, actionIntent);
        }

        // Show the formatted duration of the video on the notification
        final String duration = VideoEntity.formatDuration(videoDescriptor.getTimestamp() / 1000L);
        notificationBuilder.setContentInfo(String.format(context.getString(R.string.h), duration));

        // Footer text from the policy
        final String footer = currentPolicy.footer;
        if (footer != null && !footer.isEmpty()) {
            notificationBuilder.setSubText(footer);
        }

        // If the video has a thumbnail associated with it, the notification can use a BigPictureStyle and show the thumbnail, otherwise we can use a BigTextStyle
        Bitmap thumbnail = videoDescriptor.getThumbnail();

        // With a thumbnail, the expanded view shows it as a big picture; otherwise BigTextStyle is
        // used.
        if (thumbnail != null) {
            final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(thumbnail);
            notificationBuilder.setStyle(bigPictureStyle);
        } else {
            final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            notificationBuilder.setStyle(bigTextStyle);
        }
        // Add the large icon
        if (largeIcon != null) {
            notificationBuilder.setLargeIcon(largeIcon);
        }

        final Notification notification = notificationBuilder.build();

        // Assigning to flags replaces the whole field, including anything the builder set, so
        // exactly one of ongoing or auto-cancel is left.
        if (preferences.getBoolean("NOTIFICATION_MAKE_PERSISTENT", false)) {
            notification.flags = Notification.FLAG_ONGOING_EVENT;
        }
        else {
            notification.flags = Notification.FLAG_AUTO_CANCEL;
        }

        return notification;
    }
}
