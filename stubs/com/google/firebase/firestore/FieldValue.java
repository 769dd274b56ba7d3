// Stand-in for Cloud Firestore's FieldValue (firebase-firestore, not served here): the increment
// sentinel, applied to the stored value when a write lands.
package com.google.firebase.firestore;

public final class FieldValue {

    final long increment;

    private FieldValue(long increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l);
    }

    /** The stored value plus the increment; a field that is absent or not a number counts as 0. */
    Object applyTo(Object current) {
        if (current instanceof Double) {
            return (Double) current + increment;
        }
        return (current instanceof Long ? (Long) current : 0L) + increment;
    }
}
