// Stand-in for Cloud Functions for Firebase's FirebaseFunctionsException (firebase-functions, not
// served here), with the codes that the callables here give.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {

    public enum Code {
        INVALID_ARGUMENT,
        NOT_FOUND
    }

    private final Code code;

    FirebaseFunctionsException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
