/*
 * Checks how a ChannelKeyset tracks its talk key's latch and its priority. Before each test the
 * app is put in LQ role mode and its keysets are created. A role is then pushed through
 * jniIClient.setrole, with settings that hold one keyset labelled Stage. After the main looper
 * runs, the keyset with global key 0x10000001 is fetched. Tests then drive key actions, indicator
 * events or setters and read back the latch and key state, idling the looper between steps so
 * posted work is done first.
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.elnelor.mobile.host.LqServer;
import com.elnelor.mobile.iclient.JniIclient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelKeysetTest {
    /**
     * Key position of the talk key; the first test asserts the keyset reports TALK there.
     */
    private static final int RIGHT = Keyset.KP_PRI_RIGHT;
    private ChannelKeyset stage;

    @Before
    public void setUpRole() {
        CCPanelApp app = (CCPanelApp) RuntimeEnvironment.getApplication();
        app.setAppMode(CCPanelSettings.APP_MODE_LQ_ROLE);
        MainActivity.createKeysets(app);
        app.jniIClient.setrole(7, "{\"id\":7,\"label\":\"Stage\",\"settings\":{\"keysets\":"
                + "[{\"label\":\"Stage\",\"conference\":3,\"keys\":[1,2,4,7]}]}}", false);
        // Runs whatever setrole left queued on the main looper, so the keyset fetched next already
        // carries the role's label and keys.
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
        // Idles so that anything the two key actions posted has run before the latch is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(stage.isLatched(RIGHT));
        assertEquals(1, stage.getKeyStateByPosition(RIGHT, false, false));

        // An indicator event for this keyset's global key, passed in as the client would deliver
        // it; after it both the latch and the key state drop to 0.
        JniIclient.eventCallback(JniIclient.KSINDICATOR + stage.getGlobalKey() + ",7,1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stage.isLatched(RIGHT));
        assertEquals(0, stage.getKeyStateByPosition(RIGHT, false, false));
    }

    /** On the panel after an LQ logon: a held talk key is only momentary, a swipe latches it. */
    @Test
    public void heldTalkKeyIsLetGoOnReleaseAndASwipeLatchesIt() throws Exception {
        // The panel screen is built first so the logon's keysets get drawn and talkKey can find a
        // view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.app().jniIClient.logon("127.0.0.1", LqServer.start(0), "stage", "stage-pw",
                CCPanelSettings.CONNECTION_TYPE_LQ, null);
        // Waits, within await's limit, until the logon has set the role's active keyset number.
        IVPUserTest.await(() -> Role.activeKeysetNB == 3);
        MainActivityTest.idle(1000);
        View talk = MainActivityTest.talkKey(main);
        MainActivityTest.touch(talk, MotionEvent.ACTION_DOWN, 5);
        MainActivityTest.idle(100);
        assertEquals(1, stage.getIntercomState(Keyset.ChannelKey.TALK));
        MainActivityTest.touch(talk, MotionEvent.ACTION_UP, 5);
        MainActivityTest.idle(100);
        assertEquals(0, stage.getIntercomState(Keyset.ChannelKey.TALK));
        assertFalse(stage.isLatched(RIGHT));

        // Looked up again because the release may have bound the keyset to a new view.
        talk = MainActivityTest.talkKey(main);
        MainActivityTest.touch(talk, MotionEvent.ACTION_DOWN, 5);
        // A move to x = -1000 carries the finger far past the key's left edge; that swipe is what
        // latches the key, so talk stays at 1 after the lift.
        MainActivityTest.touch(talk, MotionEvent.ACTION_MOVE, -1000);
        MainActivityTest.touch(talk, MotionEvent.ACTION_UP, -1000);
        MainActivityTest.idle(100);
        assertEquals(1, stage.getIntercomState(Keyset.ChannelKey.TALK));
        assertTrue(stage.isLatched(RIGHT));

        // an option key whose touch the system cancels is let go, and the panel closes by itself
        View keyset = MainActivityTest.keysetView(main, 0).itemView;
        keyset.findViewById(R.id.ButtonOpt).performClick();
        MainActivityTest.idle(1000);
        View option = keyset.findViewById(R.id.ib_buttonSecondaryLeft);
        MainActivityTest.touch(option, MotionEvent.ACTION_DOWN, 5);
        MainActivityTest.touch(option, MotionEvent.ACTION_CANCEL, 5);
        // Three seconds of looper time let the option panel close on its own; nothing here clicks
        // it shut.
        MainActivityTest.idle(3000);
        assertEquals(View.INVISIBLE, keyset.findViewById(R.id.PanelOpt2).getVisibility());
    }

    @Test
    public void latchFollowsTheDrawnStateOnlyAfterAnIndicator() {
        // setLatchIfDirty leaves the latch alone while no indicator has arrived, so true survives
        // a call with false.
        stage.setLatched(RIGHT, true);
        stage.setLatchIfDirty(RIGHT, false);
        assertTrue(stage.isLatched(RIGHT));

        // An indicator update marks the state dirty, and after that the same call copies false
        // into the latch.
        stage.updateIndicator(Keyset.ChannelIndicator.TALK, 0);
        stage.setLatchIfDirty(RIGHT, false);
        assertFalse(stage.isLatched(RIGHT));
    }

    @Test
    public void priorityLockBitIsGivenOnlyWhenAskedFor() {
        // 0x82 is 0x80 plus 2: asked without the lock bit the getter gives 2, and asked with it
        // the full 0x82 comes back.
        stage.setCurrentPriority(0x82);
        assertEquals(2, stage.getCurrentPriority(false));
        assertEquals(0x82, stage.getCurrentPriority(true));
    }
}
