// Stand-in for Cloud Firestore's Source (firebase-firestore, not served here). All sources read the
// one in-memory store.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT,
    SERVER,
    CACHE
}
