// Stand-in for Cloud Firestore's client (com.google.firebase:firebase-firestore), which no registry
// here serves. It keeps every document in memory in this process; reads and writes complete at once,
// and each write runs the back end's document trigger (CloudFunctions.onDocumentWritten).
package com.google.firebase.firestore;

import com.google.firebase.functions.CloudFunctions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Each document's fields by its path, such as "users/42/misc/user_info". */
    private final Map<String, Map<String, Object>> documents = new TreeMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : copy(data);
    }

    /** Stores the document, then runs the back end's trigger on it (see CloudFunctions). */
    synchronized void write(String path, Map<String, Object> data) {
        documents.put(path, data);
        CloudFunctions.onDocumentWritten(path, copy(data));
    }

    /** The documents directly in a collection, ordered by id: "id" to its fields. */
    synchronized Map<String, Map<String, Object>> readCollection(String collectionPath) {
        Map<String, Map<String, Object>> result = new TreeMap<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String id = entry.getKey().startsWith(prefix) ? entry.getKey().substring(prefix.length()) : "";
            if (!id.isEmpty() && id.indexOf('/') < 0) {
                result.put(id, copy(entry.getValue()));
            }
        }
        return result;
    }

    /**
     * A value as Firestore stores it: whole numbers become Long, Float becomes Double, maps and lists
     * are copied, and any other object is read into a map of its public fields.
     */
    static Object store(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map || value instanceof List || value == null || value instanceof Long
                || value instanceof Double || value instanceof Boolean || value instanceof String
                || value instanceof java.util.Date || value instanceof FieldValue) {
            return copy(value);
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Field field : value.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    fields.put(field.getName(), store(field.get(value)));
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), store(entry.getValue()));
            }
            return (T) map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(store(item));
            }
            return (T) list;
        }
        return value;
    }
}
