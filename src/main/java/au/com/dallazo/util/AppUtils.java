package au.com.dallazo.util;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import au.com.dallazo.android.R;
import au.com.dallazo.dialog.OVOMessageDialog;
import au.com.dallazo.firebase.OvoFirebaseMessagingService;
import au.com.dallazo.general.presenter.DialogDescriptor;
import au.com.dallazo.net.media.UserContentAccessLevel;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * Helpers shared by the screens and presenters.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Signed in while both the user id and the token of a session are stored.
     */
    public static boolean isLoggedIn(SharedPrefManager prefManager) {
        return prefManager.getUserId() != -1 && !TextUtils.isEmpty(prefManager.getAuthToken());
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * An HTTP error keeps its status and the "message" of its JSON body; a network failure is
     * code 1; anything else code 0.
     */
    public static ErrorHelper toErrorHelper(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            String message = null;
            try {
                JsonObject body = JsonParser.parseString(httpException.response().errorBody().string()).getAsJsonObject();
                if (body.has("message") && body.get("message").isJsonPrimitive()) {
                    message = body.get("message").getAsString();
                }
            } catch (Exception e) {
                // no readable body: the status alone decides
            }
            return new ErrorHelper(httpException.code(), message);
        }
        if (throwable instanceof IOException) {
            return new ErrorHelper(1, throwable.getMessage());
        }
        return new ErrorHelper(0, throwable.getMessage());
    }

    /**
     * Follows the sports news switch with the subscription to its messaging topic.
     */
    public static void updateNotificationPreference(Boolean enabled) {
        if (enabled) {
            OvoFirebaseMessagingService.subscribeToTopic("sports_news");
        } else {
            OvoFirebaseMessagingService.unsubscribeFromTopic("sports_news");
        }
    }

    /**
     * Removes the session and everything else stored for the user, and signs out of Firebase.
     */
    public static void clearUserPreferences(Context context) {
        SharedPrefManager.getInstance(context).preferences.edit().clear().apply();
        FirebaseAuth.getInstance().signOut();
    }

    public static String getRemoteConfigString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    public static long getRemoteConfigLong(String key) {
        return FirebaseRemoteConfig.getInstance().getLong(key);
    }

    public static UserContentAccessLevel readAccessLevel(Parcel parcel) {
        int accessState = parcel.readInt();
        boolean hasSubscription = parcel.readInt() == 1;
        return new UserContentAccessLevel(accessState, hasSubscription);
    }

    public static void writeAccessLevel(Parcel parcel, int accessState, boolean hasSubscription) {
        parcel.writeInt(accessState);
        parcel.writeInt(hasSubscription ? 1 : 0);
    }

    /**
     * An OK dialog with a title resource and a message; its button calls listener with tag.
     */
    public static void showMessageDialog(int titleResId, String message, boolean isError, String tag,
                                         FragmentActivity activity,
                                         OVOMessageDialog.OnActionClickListener listener) {
        DialogDescriptor descriptor = new DialogDescriptor.Builder()
                .setTitleResId(titleResId)
                .setMessage(message)
                .useOkButton()
                .setCancelable(isError)
                .build();
        showDialog(descriptor, tag, activity.getSupportFragmentManager(), activity, listener);
    }

    public static void showErrorDialog(int messageResId, Activity activity, FragmentManager fragmentManager) {
        DialogDescriptor descriptor = new DialogDescriptor.Builder()
                .setTitleResId(R.string.error_title)
                .setMessageResId(messageResId)
                .useOkButton()
                .setCancelable(true)
                .build();
        showDialog(descriptor, "error", fragmentManager, activity, null);
    }

    public static void showSubscriptionActivationError(String message, FragmentActivity activity,
                                                       OVOMessageDialog.OnActionClickListener listener) {
        showMessageDialog(R.string.subscription_activation_error, message, true,
                "subscription_failure", activity, listener);
    }

    public static void showStreamRestrictionError(String message, AppCompatActivity activity,
                                                  OVOMessageDialog.OnActionClickListener listener) {
        showMessageDialog(R.string.stream_restriction_title, message, true,
                "stream_restriction", activity, listener);
    }

    /**
     * Tells that sign-in with a social account is no longer offered.
     */
    public static void showSocialAuthRemovalDialog(FragmentActivity activity) {
        DialogDescriptor descriptor = new DialogDescriptor.Builder()
                .setTitleResId(R.string.social_auth_removal_title)
                .setMessageResId(R.string.social_auth_removal_message)
                .useOkButton()
                .setCancelable(false)
                .build();
        showDialog(descriptor, "social_auth_removal", activity.getSupportFragmentManager(), activity, null);
    }

    private static void showDialog(DialogDescriptor descriptor, String tag, FragmentManager fragmentManager,
                                   Context context, OVOMessageDialog.OnActionClickListener listener) {
        OVOMessageDialog dialog = OVOMessageDialog.create(context, descriptor, false, false);
        dialog.actionClickListener = listener;
        dialog.show(fragmentManager, tag);
    }
}
