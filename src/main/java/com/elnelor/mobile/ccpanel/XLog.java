/*
 * Small logging wrapper with level constants: v passes tag and message straight to Android's
 * Log.v, while d ignores both.
 */
package com.elnelor.mobile.ccpanel;

import android.util.Log;

public class XLog {
    static final int DEBUG = 0;
    static final int VERBOSE = 1;
    static final int INFO = 2;
    static final int WARNING = 3;
    static final int ERROR = 4;
    static final int level = VERBOSE;

    public static void v( String className, String message ) {
        Log.v(className, message);
    }

    // Debug output is disabled
    public static void d( String className, String message ) {
    }
}
