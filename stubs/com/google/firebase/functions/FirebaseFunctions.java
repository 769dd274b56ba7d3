// Stand-in for Cloud Functions for Firebase's client (com.google.firebase:firebase-functions), which
// no registry here serves. Its callables run in this process (see CloudFunctions).
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
