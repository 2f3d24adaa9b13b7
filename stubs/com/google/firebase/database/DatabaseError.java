// Stand-in for Firebase Realtime Database (see FirebaseDatabase). The in-memory tree has no
// rules and no network, so it cancels no listener and never makes one of these.
package com.google.firebase.database;

public class DatabaseError {
    public Exception toException() {
        // This gives a plain Exception with a fixed message, unlike Firebase, which returns a
        // DatabaseException carrying the error's own message.
        return new Exception("Database error");
    }
}
