/*
 * Stand-in for Firebase Realtime Database, which no registry serves: a small in-memory replacement
 * with only what the app calls. See FirebaseDatabase.
 */
package com.google.firebase.database;

/** Why a read was cancelled. The in-memory tree never cancels one. */
public class DatabaseError {
    private final String details;

    public DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException(details);
    }
}
