/*
 * A nearby node, phone1, is made to appear through a capability change. Status messages on /status
 * are then delivered through onMessageReceived, with the main looper idled after each, and the
 * screen's labels, fills, icons and visibility are read back. Commands go through the real message
 * client, whose sendMessage is shadowed to record each one as "node path text".
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnelor.mobile.host.WatchRunner;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The watch program: its start screen, the phone's status and alerts, the buttons and crown that
 * send commands, and ambient mode, with WearMainActivity as the phone talks to it.
 */
@RunWith(WatchRunner.class)
@Config(instrumentedPackages = WearMainActivityTest.MESSAGE_CLIENT,
        shadows = WearMainActivityTest.SentMessages.class)
public class WearMainActivityTest {
    /**
     * The class sits in the library's internal package, so it is named by a string here, and
     * Config instruments it so the shadow can apply.
     */
    static final String MESSAGE_CLIENT = "com.google.android.gms.wearable.internal.zzgm";

    /**
     * Records what the real MessageClient (play-services-wearable 19.0.0's implementation) is asked
     * to send, then lets it go on: without Google Play services its Task stays pending.
     */
    @Implements(className = MESSAGE_CLIENT, isInAndroidSdk = false)
    public static class SentMessages {
        /**
         * The list is static so the records outlive each shadow instance; start() clears it before
         * every test.
         */
        static final List<String> sent = new ArrayList<>();
        @RealObject Object client;

        @Implementation
        protected Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
            // Node, path and data are joined with spaces and decoded with the default charset, in
            // the form the assertions compare.
            sent.add(nodeId + " " + path + " " + new String(data));
            // The reflector with @Direct calls the real method on the wrapped client, so the send
            // still proceeds after it is recorded.
            return reflector(Client.class, client).sendMessage(nodeId, path, data);
        }

        @ForType(className = MESSAGE_CLIENT)
        interface Client {
            @Direct
            Task<Integer> sendMessage(String nodeId, String path, byte[] data);
        }
    }

    ActivityController<WearMainActivity> screen;
    WearMainActivity watch;

    @Before
    public void start() {
        SentMessages.sent.clear();
        // setup runs create, start and resume, so the screen is visible before any message
        // arrives.
        screen = Robolectric.buildActivity(WearMainActivity.class).setup();
        watch = screen.get();
    }

    /** The phone is seen nearby, as the capability listener hears it. */
    void phoneNearby() {
        // The node gives only a display name, its id and nearby, and the capability is named
        // phone.
        Node phone = new Node() {
            public String getDisplayName() { return "Phone"; }
            public String getId() { return "phone1"; }
            public boolean isNearby() { return true; }
        };
        watch.onCapabilityChanged(new CapabilityInfo() {
            public String getName() { return "phone"; }
            public Set<Node> getNodes() { return Collections.singleton(phone); }
        });
    }

    /** A message from the phone, delivered as the host delivers it. */
    void fromPhone(String path, String text) {
        watch.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public String getSourceNodeId() { return "phone1"; }
            public byte[] getData() { return text.getBytes(); }
        });
        // Idling runs what the message handling posted, so the screen is updated before the
        // assertions.
        ShadowLooper.idleMainLooper();
    }

    TextView text(int id) {
        return watch.findViewById(id);
    }

    int visibility(int id) {
        return watch.findViewById(id).getVisibility();
    }

    int fill(int id) {
        // Reads the solid color of the view's GradientDrawable background; the cast throws for any
        // other kind of background.
        return ((GradientDrawable) watch.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    int image(int id) {
        // Compares icons by the resource id the drawable was created from.
        return shadowOf(((ImageView) watch.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** A turn of the watch's crown (rotary encoder). */
    MotionEvent crown(float turn) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, turn);
        // One pointer from the rotary encoder source, with the turn in AXIS_SCROLL, as a real
        // crown would send it.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{pointer},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_ROTARY_ENCODER, 0);
    }

    @Test
    public void startShowsNoPhoneThenStartButton() {
        // Before a phone is seen, the reply label is hidden and the button has the fill
        // 0xCC666666.
        assertTrue(((CCWearApp) watch.getApplication()).isVisible);
        assertEquals(View.GONE, visibility(R.id.replyLabel));
        assertEquals(0xCC666666, fill(R.id.replyButton));

        phoneNearby();
        // With an empty reply name the label reads Start, and the last field, Studio A, becomes
        // the profile label.
        fromPhone("/status", "1,0,0,0,0,0,0,,0,0,,0,0,Studio A");
        assertEquals("Start", text(R.id.replyLabel).getText().toString());
        assertEquals("Studio A", text(R.id.profileLabel).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.profiles));
    }

    @Test
    public void statusFromPhoneUpdatesScreen() throws InterruptedException {
        phoneNearby();
        // This status shows the reply name IFB 2 with the fill 0xEEFF0000, the muted microphone
        // and speaker icons, and the logoff button.
        fromPhone("/status", "1,0,1,0,1,1,0,IFB 2,0,1,Production,1,0,Studio A");
        assertEquals("IFB 2", text(R.id.replyLabel).getText().toString());
        assertEquals(0xEEFF0000, fill(R.id.replyButton));
        assertEquals(R.drawable.tool_mic_unmute, image(R.id.imgViewMicMute));
        assertEquals(R.drawable.tool_volume_mute, image(R.id.imgViewSpeakerMute));
        assertEquals(View.VISIBLE, visibility(R.id.logoff));

        // a padded and an empty number, and a field more than the watch knows, are read
        fromPhone("/status", "1,0,1,0,0,, 1,IFB 3,0,1,Production,0,0,Studio A,1");
        assertEquals("IFB 3", text(R.id.replyLabel).getText().toString());
        // Two crown steps of -1 send one /reply RIGHT message.
        watch.dispatchGenericMotionEvent(crown(-1));
        watch.dispatchGenericMotionEvent(crown(-1));
        assertEquals(List.of("phone1 /reply RIGHT"), SentMessages.sent);

        fromPhone("/status", "1,0,1,1,0,1,0,IFB 2,0,1,Production,0,0,Studio A");
        // The flashing runs on its own timing, so the test sleeps in real time for up to three
        // seconds, idling each time, until the fill reaches 0xEE280000.
        long end = System.currentTimeMillis() + 3000;
        while (fill(R.id.replyButton) != 0xEE280000 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("rings: the button flashes", 0xEE280000, fill(R.id.replyButton));
        // Pausing removes the flasher, resuming restarts it while the status still rings, and a
        // status without ringing removes it again.
        screen.pause();
        assertNull("the screen left, the flashing stops", watch.flasher);
        screen.resume();
        assertTrue("back on the screen, still ringing, it flashes again", watch.flasher != null);
        fromPhone("/status", "1,0,1,0,0,1,0,IFB 2,0,1,Production,0,0,Studio A");
        assertNull(watch.flasher);
    }

    @Test
    public void alertsFromPhoneShowOnce() {
        String[][] alerts = {{"NO_PARAMETERS", "Please open mobile app and set connection parameters."},
                {"NO_PERMISSIONS", "Please allow permissions on mobile app to continue."},
                {"DENIED_PERMISSION", "Permissions denied ! Please open settings and allow permissions."}};
        // Each alert status opens a dialog showing its text, and the dialog is dismissed before
        // the next one.
        for (String[] alert : alerts) {
            fromPhone("/status", alert[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(alert[1], shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
        }
        // Repeating the last status opens nothing new, so three dialogs are shown in all.
        fromPhone("/status", "DENIED_PERMISSION");
        assertEquals("the same status again opens no second dialog", 3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void buttonsAndCrownSendCommands() {
        phoneNearby();
        fromPhone("/status", "1,0,0,0,0,0,0,,0,0,,0,0,Studio A");
        View reply = watch.findViewById(R.id.replyButton);
        // A tap, down then up, while no reply name is set sends /start ON; once a status gives a
        // reply name, a press down sends REPLYKEYDOWN.
        reply.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        reply.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
        fromPhone("/status", "1,0,1,0,0,0,1,IFB 2,0,0,,0,0,Studio A");
        reply.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        watch.findViewById(R.id.micMute).performClick();
        watch.findViewById(R.id.speakerMute).performClick();
        watch.dispatchGenericMotionEvent(crown(-1));
        watch.dispatchGenericMotionEvent(crown(-1));
        // The recorded order follows the order of the actions above.
        assertEquals(List.of("phone1 /start ON", "phone1 /reply REPLYKEYDOWN", "phone1 /mute MICON",
                "phone1 /mute SPKON", "phone1 /reply RIGHT"), SentMessages.sent);
    }

    @Test
    public void ambientModeShowsClock() {
        phoneNearby();
        fromPhone("/status", "1,0,1,0,0,1,0,IFB 2,0,0,,1,0,Studio A");
        // In ambient mode an HH:MM clock shows and the profiles and left key are hidden; the
        // microphone stays because this status has it muted, and the speaker control is hidden.
        watch.enterAmbient(new Bundle());
        assertEquals(View.VISIBLE, visibility(R.id.clock));
        assertTrue(text(R.id.clock).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, visibility(R.id.profiles));
        assertEquals(View.GONE, visibility(R.id.leftKey));
        assertEquals("only the muted microphone shows", View.VISIBLE, visibility(R.id.micMute));
        assertEquals(View.GONE, visibility(R.id.speakerMute));

        // Leaving ambient mode hides the clock and shows the profiles and speaker control again.
        watch.exitAmbient();
        assertEquals(View.GONE, visibility(R.id.clock));
        assertEquals(View.VISIBLE, visibility(R.id.profiles));
        assertEquals(View.VISIBLE, visibility(R.id.speakerMute));
    }
}
