package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elnelor.mobile.iclient.JniIclient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelKeysetTest {
    private static final int RIGHT = Keyset.KP_PRI_RIGHT;
    private ChannelKeyset stage;

    @Before
    public void setUpRole() {
        CCPanelApp app = (CCPanelApp) RuntimeEnvironment.getApplication();
        app.setAppMode(CCPanelSettings.APP_MODE_LQ_ROLE);
        MainActivity.createKeysets(app);
        app.jniIClient.setrole(7, "{\"id\":7,\"label\":\"Stage\",\"settings\":{\"keysets\":"
                + "[{\"label\":\"Stage\",\"conference\":3,\"keys\":[1,2,4,7]}]}}", false);
        shadowOf(Looper.getMainLooper()).idle();
        stage = (ChannelKeyset) Keyset.GetKeySet(0x10000001);
    }

    @Test
    public void talkLatchFollowsTheClientAndRemoteMicKillDropsIt() {
        assertEquals("Stage", stage.getLabel());
        assertEquals(Keyset.ChannelKey.TALK, stage.getKeyType(RIGHT));
        assertTrue(stage.isKeyEnable(RIGHT));

        // latched on the option key's press; the release keeps it
        stage.updateKeyPositionByAction(RIGHT, Keyset.KeyAction.TOGGLEDOWN);
        stage.updateKeyPositionByAction(RIGHT, Keyset.KeyAction.TOGGLEUP);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stage.isLatched(RIGHT));
        assertEquals(1, stage.getKeyStateByPosition(RIGHT, false, false));

        JniIclient.eventCallback(JniIclient.KSINDICATOR + stage.getGlobalKey() + ",7,1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stage.isLatched(RIGHT));
        assertEquals(0, stage.getKeyStateByPosition(RIGHT, false, false));
    }

    @Test
    public void latchFollowsTheDrawnStateOnlyAfterAnIndicator() {
        stage.setLatched(RIGHT, true);
        stage.setLatchIfDirty(RIGHT, false);
        assertTrue(stage.isLatched(RIGHT));

        stage.updateIndicator(Keyset.ChannelIndicator.TALK, 0);
        stage.setLatchIfDirty(RIGHT, false);
        assertFalse(stage.isLatched(RIGHT));
    }

    @Test
    public void priorityLockBitIsGivenOnlyWhenAskedFor() {
        stage.setCurrentPriority(0x82);
        assertEquals(2, stage.getCurrentPriority(false));
        assertEquals(0x82, stage.getCurrentPriority(true));
    }
}
