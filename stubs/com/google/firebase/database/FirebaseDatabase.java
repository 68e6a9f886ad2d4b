/*
 * Stand-in for Firebase Realtime Database, which no registry serves: a small in-memory replacement
 * with only what the app calls. See FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One tree of values for the whole process, empty at start: a node is a String, a number, a
 * Boolean or a map of child keys (in Firebase's key order) to nodes; a list is kept as a map keyed
 * "0", "1", .... Listeners are called at once, on the thread that writes or registers.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private Object root;
    private final Map<ChildEventListener, List<String>> childListeners = new LinkedHashMap<>();

    /** Keys that are whole numbers come first, in number order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        boolean aNumber = a.matches("-?\\d{1,9}"), bNumber = b.matches("-?\\d{1,9}");
        if (aNumber && bNumber) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        return aNumber ? -1 : bNumber ? 1 : a.compareTo(b);
    };

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) if (!key.isEmpty()) keys.add(key);
        return new DatabaseReference(this, keys);
    }

    Object get(List<String> path) {
        return get(root, path);
    }

    void set(List<String> path, Object value) {
        Object before = root;
        root = with(root, path, 0, normalize(value));
        for (Map.Entry<ChildEventListener, List<String>> entry : new ArrayList<>(childListeners.entrySet())) {
            Map<String, Object> old = children(get(before, entry.getValue()));
            Map<String, Object> now = children(get(root, entry.getValue()));
            String previous = null;
            for (Map.Entry<String, Object> child : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                if (!old.containsKey(child.getKey())) entry.getKey().onChildAdded(snapshot, previous);
                else if (!old.get(child.getKey()).equals(child.getValue())) entry.getKey().onChildChanged(snapshot, previous);
                previous = child.getKey();
            }
            for (Map.Entry<String, Object> child : old.entrySet()) {
                if (!now.containsKey(child.getKey())) entry.getKey().onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
            }
        }
    }

    void addChildEventListener(List<String> path, ChildEventListener listener) {
        childListeners.put(listener, path);
        String previous = null;
        for (Map.Entry<String, Object> child : children(get(path)).entrySet()) {
            listener.onChildAdded(new DataSnapshot(child.getKey(), child.getValue()), previous);
            previous = child.getKey();
        }
    }

    void removeEventListener(ChildEventListener listener) {
        childListeners.remove(listener);
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new TreeMap<>();
    }

    /** A copy of node with value at path; the old tree is left as it was, so writes can be compared. */
    private static Object with(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        copy.putAll(children(node));
        Object child = with(copy.get(path.get(depth)), path, depth + 1, value);
        if (child == null) copy.remove(path.get(depth));
        else copy.put(path.get(depth), child);
        return copy.isEmpty() ? null : copy;
    }

    private static Object normalize(Object value) {
        if (!(value instanceof List)) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        List<?> list = (List<?>) value;
        for (int i = 0; i < list.size(); i++) if (list.get(i) != null) map.put(String.valueOf(i), list.get(i));
        return map.isEmpty() ? null : map;
    }
}
