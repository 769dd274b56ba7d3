package au.com.dallazo.firebase;

import au.com.dallazo.config.ServiceLocator;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class FirebaseWrapperImpl implements FirebaseWrapper {

    private static final String TAG = FirebaseWrapperImpl.class.getSimpleName();

    @Override
    public final Single<Map> callFunction(String function, Map<String, ?> args) {

        // Needs ServiceLocator initialised, since requireInstance throws otherwise. If the
        // availability check is not SUCCESS, an erroring Single is returned and the function is
        // never called.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ServiceLocator.requireInstance().context)
                != ConnectionResult.SUCCESS) {
            return Single.error(new IllegalStateException("Google Play Services is not available"));

        } else {
            StringBuilder sb = new StringBuilder();

            sb.append("Calling ").append(function).append(" with args ").append(args);

            // Nothing runs until subscription; the call then starts on Schedulers.io().
            return Single.create((SingleOnSubscribe<Map>) emitter -> invokeCallable(function, args, emitter))
                    .subscribeOn(Schedulers.io());
        }
    }

    private static void invokeCallable(String function,
                                       Map args,
                                       SingleEmitter emitter) throws Exception {

        // The result map goes to emitter.onSuccess and any failure goes to emitter.tryOnError.
        FirebaseFunctions.getInstance()
                .getHttpsCallable(function)
                .call(args)
                .continueWith((Continuation<HttpsCallableResult, Map>) task -> extractResultData(task))
                .addOnSuccessListener((OnSuccessListener<Map>) emitter::onSuccess)
                .addOnFailureListener((OnFailureListener) emitter::tryOnError);
    }

    /**
     * Extracts the data of the callable result as a map.
     */
    private static Map extractResultData(Task task) throws Exception {

        // Throws ClassCastException if the function's data is not a map; the task then fails and
        // reaches the failure listener.
        return (Map) ((HttpsCallableResult) task.getResult()).getData();
    }
}
