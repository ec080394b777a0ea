// Stand-in for the Firebase Realtime Database's DataSnapshot: the data at one path when an event was raised.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) { this.key = key; this.value = value; }

    public String getKey() { return key; }

    /** A fresh copy each call, so callers may change what they get. */
    public Object getValue() { return FirebaseDatabase.normalize(value); }
}
