// Stand-in for Cloud Firestore's DocumentReference (firebase-firestore, not served here): writes and
// reads one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    /** Replaces the document with the fields of a map or of an object's public fields. */
    public Task<Void> set(Object data) {
        return write(data, false);
    }

    public Task<Void> set(Object data, SetOptions options) {
        return write(data, options != null);
    }

    @SuppressWarnings("unchecked")
    private Task<Void> write(Object data, boolean merge) {
        synchronized (firestore) {
            Map<String, Object> document = merge ? firestore.read(path) : null;
            if (document == null) {
                document = new LinkedHashMap<>();
            }
            mergeInto(document, (Map<String, Object>) FirebaseFirestore.store(data));
            firestore.write(path, document);
        }
        return Tasks.forResult(null);
    }

    /**
     * Sets the given fields of an existing document; a dotted field such as "channelViews.42" sets
     * one entry of a map field. Fails when the document does not exist.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        List<Object> pairs = new ArrayList<>(Arrays.asList(field, value));
        pairs.addAll(Arrays.asList(moreFieldsAndValues));
        if (pairs.size() % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(): fields and values must come in pairs");
        }
        synchronized (firestore) {
            Map<String, Object> document = firestore.read(path);
            if (document == null) {
                return Tasks.forException(new FirebaseException("NOT_FOUND: No document to update: " + path));
            }
            for (int i = 0; i < pairs.size(); i += 2) {
                String[] names = ((String) pairs.get(i)).split("\\.");
                Map<String, Object> parent = document;
                for (int j = 0; j < names.length - 1; j++) {
                    if (!(parent.get(names[j]) instanceof Map)) {
                        parent.put(names[j], new LinkedHashMap<String, Object>());
                    }
                    parent = (Map<String, Object>) parent.get(names[j]);
                }
                String name = names[names.length - 1];
                parent.put(name, resolve(FirebaseFirestore.store(pairs.get(i + 1)), parent.get(name), false));
            }
            firestore.write(path, document);
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return get(Source.DEFAULT);
    }

    public Task<DocumentSnapshot> get(Source source) {
        return Tasks.forResult(new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), firestore.read(path)));
    }

    private static void mergeInto(Map<String, Object> target, Map<String, Object> fields) {
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            target.put(entry.getKey(), resolve(entry.getValue(), target.get(entry.getKey()), true));
        }
    }

    /** A value to store in place of current: increments applied, maps merged into current when merging. */
    @SuppressWarnings("unchecked")
    private static Object resolve(Object value, Object current, boolean merge) {
        if (value instanceof FieldValue) {
            return ((FieldValue) value).applyTo(current);
        }
        if (value instanceof Map) {
            Map<String, Object> map = merge && current instanceof Map
                    ? (Map<String, Object>) current : new LinkedHashMap<>();
            mergeInto(map, (Map<String, Object>) value);
            return map;
        }
        return value;
    }
}
