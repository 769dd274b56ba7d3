package au.com.dallazo.firebase;

import au.com.dallazo.net.media.Channel;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.SharedPrefManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.TopicsSubscriber;

/**
 * Keeps topic subscriptions and the stored token in step with token changes.
 */
public class OvoFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = OvoFirebaseMessagingService.class.getSimpleName();

    /**
     * Called with a new token: restores the topic subscriptions and stores the token.
     */
    @Override
    public final void a(String token) {

        SharedPrefManager prefManager = SharedPrefManager.getInstance(getApplicationContext());

        AppUtils.updateNotificationPreference(prefManager.isSportsNewsNotificationsEnabled());

        // Channel topics are restored only when live_events_notifications is on; it counts as
        // false when never stored.
        if (prefManager.preferences.getBoolean("live_events_notifications", false)) {

            for (String topic : prefManager.getChannelSubscriptions()) {
                subscribeToTopic(topic);
            }

        }

        // Saved under the current instance id; saveFcmToken skips the write when no user is signed
        // in.
        FirestoreUtils.saveFcmToken(FirebaseInstanceId.a().d(), token);
    }

    /**
     * Called when message is received.
     */

    @Override
    public final void a(RemoteMessage remoteMessage) {

        new StringBuilder().append("From: ")
                .append(remoteMessage.a.getString("from"));

        remoteMessage.a();

        if (remoteMessage.a() != null) {
            new StringBuilder().append("Message Notification Body: ")
                    .append(remoteMessage.a().a);
        }
    }

    /**
     * Asks for the instance id asynchronously; the token is saved only from the completion
     * callback.
     */
    public static void refreshFcmToken() {
        FirebaseInstanceId.a().f().a((OnCompleteListener<InstanceIdResult>) OvoFirebaseMessagingService::handleInstanceIdResult);
    }

    private static void handleInstanceIdResult(Task resultTask) {

        if (!resultTask.b()) {
            //getInstanceId failed
            return;
        }

        InstanceIdResult result = (InstanceIdResult) resultTask.d();

        // A successful task can still yield null, and then nothing is saved.
        if (result != null) {

            String token = result.b();

            FirestoreUtils.saveFcmToken(result.a(), token);
        }
    }

    public static void subscribeToTopic(String topic) {
        FirebaseMessaging.a().a(topic);
    }

    /**
     * The topic name comes from SharedPrefManager.channelKey, the same key unsubscribeFromChannel
     * uses, so the two stay paired.
     */
    public static void subscribeToChannel(Channel channel) {
        subscribeToTopic(SharedPrefManager.channelKey(channel));
    }

    public static void subscribeToChannelIndex(int channelIndex) {
        subscribeToTopic(SharedPrefManager.channelKeyForId(channelIndex));
    }

    /**
     * Runs once FirebaseMessaging.a().b completes, passing the topic and that result to
     * FirebaseMessaging.a.
     */
    public static void unsubscribeFromTopic(String topic) {
        FirebaseMessaging.a()
                .b
                .a((SuccessContinuation<TopicsSubscriber, Object>)
                        topicsSubscriber -> FirebaseMessaging.a(topic, topicsSubscriber));
    }

    public static void unsubscribeFromChannel(Channel channel) {
        unsubscribeFromTopic(SharedPrefManager.channelKey(channel));
    }
}
