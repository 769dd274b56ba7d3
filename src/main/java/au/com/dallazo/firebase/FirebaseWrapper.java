/*
 * Calls a server function by name with a map of arguments and delivers its result map as a Single.
 */
package au.com.dallazo.firebase;

import io.reactivex.Single;

import java.util.Map;

public interface FirebaseWrapper {

    Single<Map> callFunction(String function, Map<String, ?> args);
}
