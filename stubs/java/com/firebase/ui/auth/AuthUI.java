// Stand-in for FirebaseUI's AuthUI: gives the application context handed to FirebaseApp.initializeApp.
package com.firebase.ui.auth;

import android.content.Context;

import com.google.firebase.FirebaseApp;

public class AuthUI {
    public static Context getApplicationContext() { return FirebaseApp.getContext(); }
}
