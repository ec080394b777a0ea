/*
 * Robolectric tests of the app's AppAudioManager. Each mute setter returns true only when the
 * state actually changes, and a microphone mute reaches the native client. With the platform
 * forced to Android R, checkPermissions passes once recording is granted, even though the system
 * lacks the other permissions.
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppAudioManagerTest {

    @Test
    public void muteChangeIsReportedOnceAndReachesTheClient() {
        CCPanelApp app = (CCPanelApp) RuntimeEnvironment.getApplication();
        AppAudioManager audio = app.audioManager;

        assertTrue(audio.setMicMute(true));
        // Setting the same state again is not a change, so the setter returns false.
        assertFalse(audio.setMicMute(true));
        assertEquals(1, app.jniIClient.isoutgoingaudiomuted(0));
        assertTrue(audio.setMicMute(false));
        assertEquals(0, app.jniIClient.isoutgoingaudiomuted(0));

        assertTrue(audio.setVolumeMute(true));
        assertFalse(audio.setVolumeMute(true));
        assertTrue(audio.isVolumeMuted);
    }

    @Test
    public void permissionsThatTheSystemLacksCountAsGranted() {
        CCPanelApp app = (CCPanelApp) RuntimeEnvironment.getApplication();
        // Only recording is granted; the other permissions must pass because the system at this
        // level lacks them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.setupActivity(Activity.class);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to R and restored in finally, so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            assertTrue(app.audioManager.checkPermissions(activity, true));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
