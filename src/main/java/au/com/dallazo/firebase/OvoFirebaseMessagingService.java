/*
 * Handles messaging-token and message callbacks and manages topic subscriptions. On a new token it
 * restores the notification settings and channel topics from SharedPrefManager, then stores the
 * token in Firestore through FirestoreUtils.saveFcmToken. refreshFcmToken fetches the current
 * instance id and token and stores them the same way. The static helpers turn a channel or a
 * channel index into a topic name through SharedPrefManager before subscribing or unsubscribing.
 */
package au.com.dallazo.firebase;

import au.com.dallazo.net.media.Channel;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.SharedPrefManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class OvoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = OvoFirebaseMessagingService.class.getSimpleName();

    /**
     * Called with a new token: restores the topic subscriptions and stores the token.
     */
    @Override
    public final void onNewToken(String token) {

        SharedPrefManager prefManager = SharedPrefManager.getInstance(getApplicationContext());

        // The sports news setting is applied first and does not depend on the live events switch
        // below.
        AppUtils.updateNotificationPreference(prefManager.isSportsNewsNotificationsEnabled());

        // Channel topics are restored only when live_events_notifications is on; it counts as
        // false when never stored. The settings switch writes it to the default store.
        if (prefManager.defaultPreferences.getBoolean("live_events_notifications", false)) {

            for (String topic : prefManager.getChannelSubscriptions()) {
                subscribeToTopic(topic);
            }

        }

        // The token is saved last, and only when a user is signed in, because saveFcmToken checks
        // for that.
        FirestoreUtils.saveFcmToken(FirebaseInstanceId.getInstance().getId(), token);
    }

    /**
     * Called when message is received.
     */

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {

        new StringBuilder().append("From: ")
                .append(remoteMessage.getFrom());

        if (remoteMessage.getNotification() != null) {
            new StringBuilder().append("Message Notification Body: ")
                    .append(remoteMessage.getNotification().getBody());
        }
    }

    public static void refreshFcmToken() {
        // The completion listener runs whether the lookup succeeds or fails, and the handler saves
        // nothing on failure.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((OnCompleteListener<InstanceIdResult>) OvoFirebaseMessagingService::handleInstanceIdResult);
    }

    private static void handleInstanceIdResult(Task resultTask) {

        if (!resultTask.isSuccessful()) {
            //getInstanceId failed
            return;
        }

        InstanceIdResult result = (InstanceIdResult) resultTask.getResult();

        // Both the instance id and the token come from the same result, so the document id and the
        // stored token always match.
        if (result != null) {

            String token = result.getToken();

            FirestoreUtils.saveFcmToken(result.getId(), token);
        }
    }

    public static void subscribeToTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void subscribeToChannel(Channel channel) {
        subscribeToTopic(SharedPrefManager.channelKey(channel));
    }

    public static void subscribeToChannelIndex(int channelIndex) {
        // Uses channelKeyForId, so the topic comes from the index alone and no Channel object is
        // needed.
        subscribeToTopic(SharedPrefManager.channelKeyForId(channelIndex));
    }

    public static void unsubscribeFromTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    public static void unsubscribeFromChannel(Channel channel) {
        unsubscribeFromTopic(SharedPrefManager.channelKey(channel));
    }
}
