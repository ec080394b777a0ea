/*
 * Shared compile-time values: request path segments, error code strings, notification extra keys,
 * a dismiss action name and the slot indices of a fixed-size status record. The only behaviour is
 * isDemoMode, which returns a private flag fixed at compile time.
 */
package com.elnelor.mobile.ccpanel.common;

public class Constants {

    public static final String REPLY_KEYS_PATH = "/reply";
    public static final String MUTE_KEYS_PATH = "/mute";
    public static final String START_PATH = "/start";
    /**
     * Error codes are plain strings, so they are compared by text and not by type.
     */
    public static final String NO_INTERNET = "NO_INTERNET";
    public static final String NO_PERMISSIONS = "NO_PERMISSIONS";
    public static final String DENIED_PERMISSION = "DENIED_PERMISSION";
    public static final String NO_PARAMETERS = "NO_PARAMETERS";


    public static final String NOTIFICATION_PATH = "/notification";
    /**
     * Key names for a notification's title, content and timestamp.
     */
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_CONTENT = "content";
    public static final String NOTIFICATION_TIMESTAMP = "timestamp";
    public static final String ACTION_DISMISS = "com.elnelor.mobile.ccpanel.ACTION_DISMISS";

    /**
     * The status indices run 0 to 13 with no gaps or repeats, so each slot has one meaning.
     */
    public static final String STATUS_PATH = "/status";
    public static final int STATUS_APP_READY_IDX = 0;
    public static final int STATUS_APP_CONNECTACTIVE_IDX = 1;
    public static final int STATUS_APP_CONNECTED_IDX = 2;
    public static final int STATUS_REPLY_FLASHING_IDX = 3;
    public static final int STATUS_REPLY_ON_IDX = 4;
    public static final int STATUS_REPLY_LEFT_IDX = 5;
    public static final int STATUS_REPLY_RIGHT_IDX = 6;
    public static final int STATUS_REPLY_LABEL_IDX = 7;
    public static final int STATUS_KEY_1_RED_IDX = 8;
    public static final int STATUS_KEY_1_GREEN_IDX = 9;
    public static final int STATUS_KEY_1_LABEL_IDX = 10;
    public static final int STATUS_MICMUTE_IDX = 11;
    public static final int STATUS_SPKMUTE_IDX = 12;
    public static final int STATUS_PROFILE_IDX = 13;
    /**
     * STATUS_SIZE is one past the last index (13 + 1 = 14); adding a slot means raising it too.
     */
    public static final int STATUS_SIZE = 14;

    /**
     * Passed to DemoMode.start as justTimeout for an unlicensed session: false runs the full
     * demo (repeated countdowns, then the disconnect), true only the final timeout.
     */
    private static final boolean DEMO_MODE = false;

    /**
     * DEMO_MODE is a compile-time constant, so changing demo behaviour means rebuilding.
     */
    public static boolean isDemoMode() {
        return DEMO_MODE;
    }

}
