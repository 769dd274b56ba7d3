// Stand-in for Cloud Firestore's DocumentSnapshot (firebase-firestore, not served here): a copy of
// one document as it was read.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return FirebaseFirestore.copy(data);
    }

    public boolean contains(String field) {
        Map<String, Object> parent = parentOf(field);
        return parent != null && parent.containsKey(lastName(field));
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    /**
     * The document read into a new object through its no-argument constructor: each public field
     * takes the stored value of the same name.
     */
    public <T> T toObject(Class<T> valueType) {
        if (data == null) {
            return null;
        }
        try {
            T object = valueType.getDeclaredConstructor().newInstance();
            for (Field field : valueType.getFields()) {
                Object value = data.get(field.getName());
                if (!Modifier.isStatic(field.getModifiers()) && value != null) {
                    field.set(object, convert(value, field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize document " + id + " to " + valueType.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == float.class || type == Float.class) {
                return number.floatValue();
            }
        }
        return value;
    }

    private Object get(String field) {
        Map<String, Object> parent = parentOf(field);
        return parent == null ? null : parent.get(lastName(field));
    }

    /** The map holding a dotted field's last name, or null when a step is missing. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parentOf(String field) {
        Map<String, Object> parent = data;
        String[] names = field.split("\\.");
        for (int i = 0; parent != null && i < names.length - 1; i++) {
            Object child = parent.get(names[i]);
            parent = child instanceof Map ? (Map<String, Object>) child : null;
        }
        return parent;
    }

    private static String lastName(String field) {
        return field.substring(field.lastIndexOf('.') + 1);
    }
}
