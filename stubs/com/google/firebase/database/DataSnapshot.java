/*
 * Stand-in for Firebase Realtime Database, which no registry serves: a small in-memory replacement
 * with only what the app calls. See FirebaseDatabase.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

/** A key and the value under it, as it was when the snapshot was taken. */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * The value as the given class: a stored String or number as it is, a map of children as an
     * object of that class whose fields are filled by name (a List field from the children in
     * key order, an int field from a number).
     */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(convert(value, valueType));
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) return null;
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type.isAssignableFrom(ArrayList.class) && value instanceof Map) return new ArrayList<>(((Map<?, ?>) value).values());
        if (type.isInstance(value) || !(value instanceof Map)) return value;
        try {
            Object object = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                Object child = ((Map<?, ?>) value).get(field.getName());
                if (child == null || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(object, convert(child, field.getType()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot convert to " + type.getName(), e);
        }
    }
}
