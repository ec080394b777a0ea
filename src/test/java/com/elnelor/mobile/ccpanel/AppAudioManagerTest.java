package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppAudioManagerTest {

    @Test
    public void muteChangeIsReportedOnceAndReachesTheClient() {
        CCPanelApp app = (CCPanelApp) RuntimeEnvironment.getApplication();
        AppAudioManager audio = app.audioManager;

        assertTrue(audio.setMicMute(true));
        assertFalse(audio.setMicMute(true));
        assertEquals(1, app.jniIClient.isoutgoingaudiomuted(0));
        assertTrue(audio.setMicMute(false));
        assertEquals(0, app.jniIClient.isoutgoingaudiomuted(0));

        assertTrue(audio.setVolumeMute(true));
        assertFalse(audio.setVolumeMute(true));
        assertTrue(audio.isVolumeMuted);
    }
}
