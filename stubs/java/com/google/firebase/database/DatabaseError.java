// Stand-in for the Firebase Realtime Database's DatabaseError (the in-memory tree raises none).
package com.google.firebase.database;

public class DatabaseError {
    /**
     * Firebase gives a DatabaseException instead.
     */
    public RuntimeException toException() { return new RuntimeException("Database error"); }
}
