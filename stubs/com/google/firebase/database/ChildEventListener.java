/*
 * Stand-in for Firebase Realtime Database, which no registry serves: a small in-memory replacement
 * with only what the app calls. See FirebaseDatabase.
 */
package com.google.firebase.database;

/** Told of the children under a path; previousChildName is the key before the child, or null. */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
