// Stand-in for Cloud Firestore's SetOptions (firebase-firestore, not served here).
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    /** Fields given to set are merged into the document; the others stay. */
    public static SetOptions merge() {
        return MERGE;
    }
}
