// Stand-in for Firebase Realtime Database (see FirebaseDatabase). The in-memory tree has no
// rules and no network, so it cancels no listener and never makes one of these.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public Exception toException() {
        return new Exception(message);
    }
}
