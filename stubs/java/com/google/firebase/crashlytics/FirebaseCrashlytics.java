// Stand-in for Firebase Crashlytics: writes its log lines to android.util.Log only; sends nothing.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() { return instance; }

    public void log(String message) { Log.i("FirebaseCrashlytics", message); }
}
