/*
 * Stand-in for Firebase Realtime Database, which no registry serves: a small in-memory replacement
 * with only what the app calls. See FirebaseDatabase.
 */
package com.google.firebase.database;

/** A cancelled read, as an exception. */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
