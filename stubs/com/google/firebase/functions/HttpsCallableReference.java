// Stand-in for Cloud Functions for Firebase's HttpsCallableReference (firebase-functions, not served
// here).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        try {
            return Tasks.forResult(new HttpsCallableResult(CloudFunctions.run(name, data)));
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        }
    }
}
