/*
 * Drives CCWearableListenerService with messages built the way the watch sends them, then reads
 * back the comma-separated status the service reports. The first test connects MainActivity
 * through MainActivityTest's helpers and checks that key, mute and start commands change both the
 * panel and the matching status fields. The second test checks that the crown's NEXT and PREV move
 * the profile on StartActivity and that START ON connects it.
 */
package com.elnelor.mobile.ccpanel;

import static com.elnelor.mobile.ccpanel.MainActivityTest.app;
import static com.elnelor.mobile.ccpanel.MainActivityTest.connect;
import static com.elnelor.mobile.ccpanel.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.elnelor.mobile.ccpanel.common.Constants;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CCWearableListenerServiceTest {

    /** The watch's message, as play services delivers it. */
    private static String[] deliver(CCWearableListenerService service, String path, String text) {
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public String getSourceNodeId() { return "watch"; }
            public byte[] getData() { return text.getBytes(); }
        });
        // Lets posted work run before the status is read.
        idle(100);
        // The -1 limit keeps trailing empty fields, so the count matches STATUS_SIZE even when the
        // last fields are empty.
        return service.statusText().split(",", -1);
    }

    @Test
    public void watchCommandsActOnThePhoneAndTheStatusFollows() {
        ActivityController<MainActivity> main = connect("127.0.0.1", "operator-pw");
        CCWearableListenerService watch = Robolectric.setupService(CCWearableListenerService.class);

        // An empty status message only asks for the status.
        String[] status = deliver(watch, Constants.STATUS_PATH, "");
        assertEquals(Constants.STATUS_SIZE, status.length);
        assertEquals("1", status[Constants.STATUS_APP_CONNECTED_IDX]);
        assertEquals("DIRECTOR", status[Constants.STATUS_REPLY_LABEL_IDX]);
        assertEquals("1", status[Constants.STATUS_REPLY_RIGHT_IDX]);
        assertEquals("PRODUCTION", status[Constants.STATUS_KEY_1_LABEL_IDX]);

        // Key down sets the first key's red flag, and key up clears it.
        assertEquals("1", deliver(watch, Constants.REPLY_KEYS_PATH, "FIRSTKEYDOWN")[Constants.STATUS_KEY_1_RED_IDX]);
        assertEquals("0", deliver(watch, Constants.REPLY_KEYS_PATH, "FIRSTKEYUP")[Constants.STATUS_KEY_1_RED_IDX]);
        // RIGHT moves the reply target on, from DIRECTOR to CAMERA 2.
        assertEquals("CAMERA 2", deliver(watch, Constants.REPLY_KEYS_PATH, "RIGHT")[Constants.STATUS_REPLY_LABEL_IDX]);
        assertEquals("1", deliver(watch, Constants.REPLY_KEYS_PATH, "REPLYKEYDOWN")[Constants.STATUS_REPLY_ON_IDX]);
        assertEquals("1", deliver(watch, Constants.MUTE_KEYS_PATH, "MICON")[Constants.STATUS_MICMUTE_IDX]);
        assertEquals("1", deliver(watch, Constants.MUTE_KEYS_PATH, "SPKON")[Constants.STATUS_SPKMUTE_IDX]);
        // A speaker mute sent from the watch also shows on the phone panel.
        assertEquals(main.get().getString(R.string.panel_speaker_muted),
                MainActivityTest.text(main.get().findViewById(R.id.panel_speaker)));

        // START OFF disconnects: the status reports no connection and the panel finishes.
        assertEquals("0", deliver(watch, Constants.START_PATH, "OFF")[Constants.STATUS_APP_CONNECTED_IDX]);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void crownChoosesTheProfileAndStartConnectsIt() {
        // Recording is granted first, so the connect goes ahead instead of stopping to ask.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CCPanelSettings.getInstance().setServerAddress("127.0.0.1");
        CCPanelSettings.getInstance().setUsername("operator");
        CCPanelSettings.getInstance().setPassword(EncryptionDecryption.getInstance().encryptString("operator-pw"));
        // The comma in this name exercises the status escaping checked below.
        CCPanelSettings.getInstance().setProfileName("Truck 7, Bay 2");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        CCWearableListenerService watch = Robolectric.setupService(CCWearableListenerService.class);

        // NEXT moves from profile 0 to 1, and PREV moves back to 0.
        deliver(watch, Constants.REPLY_KEYS_PATH, "NEXT");
        assertEquals(1, app().getProfileId());
        String[] status = deliver(watch, Constants.REPLY_KEYS_PATH, "PREV");
        assertEquals(0, app().getProfileId());
        // the watch splits the status on commas: the profile name's comma must not add a field
        assertEquals(Constants.STATUS_SIZE, status.length);
        // The comma becomes a space beside the one already there, which gives two spaces.
        assertEquals("Truck 7  Bay 2", status[Constants.STATUS_PROFILE_IDX]);

        // START ON starts the connection and opens the panel screen.
        assertEquals("1", deliver(watch, Constants.START_PATH, "ON")[Constants.STATUS_APP_CONNECTACTIVE_IDX]);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
