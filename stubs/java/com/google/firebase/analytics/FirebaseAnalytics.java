// Stand-in for Firebase Analytics: records nothing and sends nothing anywhere.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) { return instance; }

    public void setAnalyticsCollectionEnabled(boolean enabled) {}

    public void setUserProperty(String name, String value) {}
}
