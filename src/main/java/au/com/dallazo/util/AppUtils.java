package au.com.dallazo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;
import au.com.dallazo.dialog.OVOMessageDialog;
import au.com.dallazo.firebase.OvoFirebaseMessagingService;
import au.com.dallazo.general.adapter.NavigationAdapter;
import au.com.dallazo.general.presenter.DialogDescriptor;
import au.com.dallazo.media.activity.MediaSummaryActivity;
import au.com.dallazo.media.billing.BillingPresenter;
import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.UserContentAccessLevel;

import co.valnoren.pvnsdk.Sourse;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;

import java.io.IOException;
import java.util.List;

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
     * The app's links to an item; the item's id follows it. They open the item's screen in the
     * app (see DeepLinkRouter).
     */
    public static String getWebUrl() {
        return "https://app.media.example/event/";
    }

    /**
     * The id that a deep link names in its last path segment, -1 when there is none.
     */
    public static int getMediaIdFromUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? -1 : parseId(segments.get(segments.size() - 1));
    }

    /**
     * The channel id of a /channel/{id}... link, -1 when there is none.
     */
    public static int parseChannelIdFromUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        int index = segments.indexOf("channel");
        return index == -1 || index + 1 >= segments.size() ? -1 : parseId(segments.get(index + 1));
    }

    private static int parseId(String segment) {
        if (!TextUtils.isDigitsOnly(segment) || segment.isEmpty()) {
            return -1;
        }
        try {
            return Integer.parseInt(segment);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The side menu's header text.
     */
    public static String getDefaultString(Context context) {
        return context.getString(R.string.nav_header);
    }

    /**
     * Opens and closes the drawer from the toolbar's navigation button.
     */
    public static void setupNavigationDrawer(Toolbar toolbar, DrawerLayout drawer, Activity activity) {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, toolbar,
                R.string.nav_open, R.string.nav_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * Puts the side menu's adapter on the list and the app's version under it.
     */
    public static NavigationAdapter setupNavigationAdapter(Activity activity,
                                                           NavigationAdapter.NavigationListener listener,
                                                           RecyclerView recyclerView, TextView versionView) {
        NavigationAdapter adapter = new NavigationAdapter(listener, getDefaultString(activity));
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        try {
            versionView.setText(activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            versionView.setText(null);
        }
        return adapter;
    }

    /**
     * A play button shows a lock while its content is not open to the user.
     */
    public static void setPlayButtonLocked(TextView playButton, boolean locked) {
        playButton.setCompoundDrawablesWithIntrinsicBounds(locked ? R.drawable.ic_lock : R.drawable.ic_play, 0, 0, 0);
    }

    public static void setLockIcon(TextView label, boolean locked) {
        label.setCompoundDrawablesWithIntrinsicBounds(locked ? R.drawable.ic_lock : 0, 0, 0, 0);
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

    /**
     * Tells whether the purchase went through; the OK button calls listener with "purchase_result".
     */
    public static void showPurchaseResultDialog(BillingPresenter.PurchaseResult result, FragmentActivity activity,
                                                OVOMessageDialog.OnActionClickListener listener) {
        DialogDescriptor descriptor = new DialogDescriptor.Builder()
                .setTitleResId(R.string.purchase_result_title)
                .setMessageResId(result.success ? R.string.purchase_success : R.string.purchase_failed)
                .useOkButton()
                .setCancelable(true)
                .build();
        showDialog(descriptor, "purchase_result", activity.getSupportFragmentManager(), activity, listener);
    }

    /**
     * Opens the home screen as the only screen of the task.
     */
    public static void openMediaSummary(Activity activity) {
        Intent intent = new Intent(activity, MediaSummaryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Turns the push-video SDK's notifications on or off, with the reason it records.
     */
    public static void updatePushNotificationState(boolean enabled, String reason) {
        if (Sourse.isSdkSupported()) {
            ServiceBroker.getInstance().getService(PushVideoNotificationService.class)
                    .setNotificationDisplayEnabled(enabled, reason);
        }
    }

    /**
     * The app names no ad server, so no item has an ad tag and the player plays without ads.
     */
    public static String getAdTagUrl(Context context, MediaItem mediaItem) {
        return null;
    }

    private static void showDialog(DialogDescriptor descriptor, String tag, FragmentManager fragmentManager,
                                   Context context, OVOMessageDialog.OnActionClickListener listener) {
        OVOMessageDialog dialog = OVOMessageDialog.create(context, descriptor, false, false);
        dialog.actionClickListener = listener;
        dialog.show(fragmentManager, tag);
    }
}
