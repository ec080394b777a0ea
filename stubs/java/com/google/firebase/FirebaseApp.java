// Stand-in for Firebase's FirebaseApp: keeps the application context that the app initialises it with.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static Context context;

    public static FirebaseApp initializeApp(Context c) {
        context = c.getApplicationContext();
        return new FirebaseApp();
    }

    public static Context getContext() { return context; }
}
