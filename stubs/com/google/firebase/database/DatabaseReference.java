/*
 * Stand-in for Firebase Realtime Database, which no registry serves: a small in-memory replacement
 * with only what the app calls. See FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/** A path in the tree of FirebaseDatabase. */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) if (!key.isEmpty()) childPath.add(key);
        return new DatabaseReference(database, childPath);
    }

    /** Writes value here (null removes it) and tells the child listeners of each path above. */
    public void setValue(Object value) {
        database.set(path, value);
    }

    /** The listener first gets onChildAdded for each child already here, in key order. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildEventListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeEventListener(listener);
    }

    /** The listener gets the value here once: a snapshot whose value is null where there is none. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), database.get(path)));
    }
}
