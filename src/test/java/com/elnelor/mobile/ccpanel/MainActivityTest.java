/*
 * Drives the panel screen end to end. connect fills CCPanelSettings with a server, a user and an
 * encrypted password, clicks connect on the start screen, and builds MainActivity from the intent
 * it started. Each test then presses views and reads back both the drawn text and the state held
 * by app.jniIClient. Time moves only through idle, which advances the main looper's clock, so
 * delays such as logon timeouts and the demo countdown pass at once. The static helpers for
 * touches, drags and key lookups are shared with ChannelKeysetTest.
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static CCPanelApp app() {
        return (CCPanelApp) RuntimeEnvironment.getApplication();
    }

    static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every task that falls due in that
        // span, so delays and timeouts pass instantly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Logs on with stored profile 0 (EHX) from the start screen and opens the panel screen it starts. */
    static ActivityController<MainActivity> connect(String server, String password) {
        // Granted up front so the start screen finds the microphone permission already held.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CCPanelSettings settings = CCPanelSettings.getInstance();
        settings.setServerAddress(server);
        settings.setUsername("operator");
        // Stored encrypted, because the logon decrypts what it reads.
        settings.setPassword(EncryptionDecryption.getInstance().encryptString(password));
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.findViewById(R.id.connect_button).performClick();
        // The intent the start screen launched; building MainActivity from it hands the panel the
        // same extras the app would pass.
        Intent panel = shadowOf(start).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, panel).setup();
        // One second of looper time lets the logon answers be drawn before tests read the screen.
        idle(1000);
        return main;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static KeysetView keysetView(MainActivity main, int position) {
        // findViewHolderForAdapterPosition gives null for a position the list has not laid out.
        return (KeysetView) ((RecyclerView) main.findViewById(R.id.panel_keysets)).findViewHolderForAdapterPosition(position);
    }

    static void touch(View view, int action, float x) {
        // Down time and event time are both now, and y is fixed at 5. x is in the view's own
        // coordinates, so a negative x lands left of the view.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    /** A finger on a keyset's view as the keyset list hands it on, at the view's middle. */
    static void finger(MainActivity main, View view, int action) {
        View list = main.findViewById(R.id.panel_keysets);
        int[] at = new int[2], listAt = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // The list receives the event, so the view's window position is turned into list
        // coordinates by subtracting the list's, and half the view's size is added to hit its
        // centre. For example, a view at 40 in a list at 10 with width 100 gives x = 40 - 10 + 50
        // = 80.
        list.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
                at[0] - listAt[0] + view.getWidth() / 2f, at[1] - listAt[1] + view.getHeight() / 2f, 0));
    }

    /** A finger put down on the bar at a value and lifted there, as SeekBar tracks a drag. */
    static void drag(SeekBar bar, int value) {
        // Maps value onto the track between the paddings. With 10 padding on each side, width 220
        // and max 20, value 10 gives x = 10 + 200 * 10 / 20 = 110.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * value / (float) bar.getMax();
        touch(bar, MotionEvent.ACTION_DOWN, x);
        // The move at the same x keeps the thumb at that value until the lift.
        touch(bar, MotionEvent.ACTION_MOVE, x);
        touch(bar, MotionEvent.ACTION_UP, x);
    }

    /** The first keyset's talk key as now drawn (a redraw may bind the keyset to a new view). */
    static View talkKey(MainActivity main) {
        return keysetView(main, 0).itemView.findViewById(R.id.ButtonIntercomRight);
    }

    @Test
    public void ehxLogonShowsTheKeysetsWithTheirLabels() {
        MainActivity main = connect("127.0.0.1", "operator-pw").get();
        assertTrue(app().isConnected());
        // Positions 0 and 3 of the keyset list, with labels from the server's answer.
        assertEquals("PRODUCTION", text(keysetView(main, 0).itemView.findViewById(R.id.ButtonIntercomLabel)));
        assertEquals("PROGRAM", text(keysetView(main, 3).itemView.findViewById(R.id.ButtonIntercomLabel)));
        assertEquals("operator", text(main.findViewById(R.id.panel_user)));
        // After a logon that succeeded, the status text is empty.
        assertEquals("", text(main.findViewById(R.id.panel_status)));
    }

    @Test
    public void wrongPasswordShowsTheLogonFailure() {
        MainActivity main = connect("127.0.0.1", "wrong").get();
        assertFalse(app().isConnected());
        assertEquals(main.getString(R.string.invalid_user), text(main.findViewById(R.id.panel_status)));
    }

    @Test
    public void unreachableMatrixShowsTheLogonTimeoutAfter20Seconds() {
        MainActivity main = connect("127.0.0.9", "operator-pw").get();
        // At 18 seconds the status still reads connecting; 2 more seconds bring the total to 20,
        // when the timeout message shows.
        idle(18_000);
        assertEquals(main.getString(R.string.panel_connecting), text(main.findViewById(R.id.panel_status)));
        idle(2_000);
        assertEquals(main.getString(R.string.problem_connecting_to_matrix), text(main.findViewById(R.id.panel_status)));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void keyPressLatchReleaseAndVolumeReachTheClientAndRedraw() {
        MainActivity main = connect("127.0.0.1", "operator-pw").get();
        // held for a second, through the redraws that the press brings, then let go
        View talk = talkKey(main);
        // finger goes through the keyset list, as a real touch would, instead of straight to the
        // key view.
        finger(main, talk, MotionEvent.ACTION_DOWN);
        idle(1000);
        // getintercomstate for key 0x10000 reads the press back from the client, so the press is
        // checked where it was sent and not only as drawn.
        assertEquals(1, app().jniIClient.getintercomstate(0x10000, 0));
        assertEquals(main.getString(R.string.content_desc_talk_btn_latched), talkKey(main).getContentDescription());
        finger(main, talk, MotionEvent.ACTION_UP);
        idle(100);
        assertEquals(0, app().jniIClient.getintercomstate(0x10000, 0));
        assertEquals(main.getString(R.string.content_desc_talk_btn), talkKey(main).getContentDescription());

        // a press whose touch the system cancels is released, not left talking
        talk = talkKey(main);
        touch(talk, MotionEvent.ACTION_DOWN, 5);
        idle(100);
        assertEquals(1, app().jniIClient.getintercomstate(0x10000, 0));
        touch(talk, MotionEvent.ACTION_CANCEL, 5);
        idle(100);
        assertEquals(0, app().jniIClient.getintercomstate(0x10000, 0));

        // a swipe of the talk key inwards latches it: it stays on after the finger is lifted
        talk = talkKey(main);
        touch(talk, MotionEvent.ACTION_DOWN, 5);
        // x = -1000 is far left of the key: the inward swipe.
        touch(talk, MotionEvent.ACTION_MOVE, -1000);
        touch(talk, MotionEvent.ACTION_UP, -1000);
        idle(100);
        assertEquals(1, app().jniIClient.getintercomstate(0x10000, 0));
        assertEquals(main.getString(R.string.content_desc_talk_btn_latched), talkKey(main).getContentDescription());

        // the option panel's volume bar steps the key's volume on the client, 8 -> 10
        KeysetView production = keysetView(main, 0);
        // Opens the option panel; the one-second idle lets it appear before the bar is read.
        production.itemView.findViewById(R.id.ButtonOpt).performClick();
        idle(1000);
        SeekBar volume = production.itemView.findViewById(R.id.volumeBar);
        drag(volume, 10);
        idle(500);
        assertEquals(10, app().jniIClient.getcurrentvolume(0x10000));

        // reopened after the volume changed elsewhere, the bar shows it and sends nothing
        app().jniIClient.setcurrentvolume(0x10000, 6);
        production.itemView.findViewById(R.id.b_close_opt).performClick();
        idle(1000);
        production.itemView.findViewById(R.id.ButtonOpt).performClick();
        idle(1000);
        assertEquals(6, volume.getProgress());
        assertEquals(6, app().jniIClient.getcurrentvolume(0x10000));

        // a call whose touch the system cancels is let go, and the panel closes
        View call = production.itemView.findViewById(R.id.b_call);
        touch(call, MotionEvent.ACTION_DOWN, 5);
        touch(call, MotionEvent.ACTION_CANCEL, 5);
        idle(1000);
        // The closed option panel is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, production.itemView.findViewById(R.id.PanelOpt).getVisibility());
    }

    @Test
    public void replyKeyTalksStepsAndClears() {
        MainActivity main = connect("127.0.0.1", "operator-pw").get();
        View reply = main.findViewById(R.id.btn_reply);
        assertEquals("DIRECTOR", text(main.findViewById(R.id.btn_reply_text)));

        // btn_right steps the reply target to the next entry, from DIRECTOR to CAMERA 2.
        main.findViewById(R.id.btn_right).performClick();
        idle(100);
        assertEquals("CAMERA 2", text(main.findViewById(R.id.btn_reply_text)));

        touch(reply, MotionEvent.ACTION_DOWN, 5);
        idle(100);
        // The reply key's state is kept on the client under Keyset.defaultReplyGlobalKey.
        assertEquals(1, app().jniIClient.getintercomstate(Keyset.defaultReplyGlobalKey, 0));
        assertTrue(reply.isPressed());
        touch(reply, MotionEvent.ACTION_UP, 5);
        idle(100);
        assertFalse(reply.isPressed());
        assertEquals(0, app().jniIClient.getintercomstate(Keyset.defaultReplyGlobalKey, 0));

        // a press whose touch the system cancels is let go
        touch(reply, MotionEvent.ACTION_DOWN, 5);
        touch(reply, MotionEvent.ACTION_CANCEL, 5);
        idle(100);
        assertEquals(0, app().jniIClient.getintercomstate(Keyset.defaultReplyGlobalKey, 0));
        // replyKeyDown is static on ReplyKeyView, so it is checked to be cleared and not carried
        // into the next press.
        assertFalse(ReplyKeyView.replyKeyDown);

        // held while the clear empties and disables it: it is let go then
        touch(reply, MotionEvent.ACTION_DOWN, 5);
        // Clear is clicked while the finger is still down and no UP follows, so the release has to
        // come from the clear itself.
        main.findViewById(R.id.reply_clear_button).performClick();
        idle(100);
        assertEquals(0, app().jniIClient.getintercomstate(Keyset.defaultReplyGlobalKey, 0));
        assertFalse(ReplyKeyView.replyKeyDown);

        assertEquals("", text(main.findViewById(R.id.btn_reply_text)));
        assertFalse(reply.isEnabled());
    }

    @Test
    public void micAndSpeakerMuteAreShown() {
        MainActivity main = connect("127.0.0.1", "operator-pw").get();
        main.findViewById(R.id.panel_mic).performClick();
        main.findViewById(R.id.panel_speaker).performClick();
        idle(100);
        assertEquals(main.getString(R.string.panel_mic_muted), text(main.findViewById(R.id.panel_mic)));
        assertEquals(main.getString(R.string.panel_speaker_muted), text(main.findViewById(R.id.panel_speaker)));
        // isoutgoingaudiomuted(0) reads the mic mute back from the client.
        assertEquals(1, app().jniIClient.isoutgoingaudiomuted(0));

        main.findViewById(R.id.panel_mic).performClick();
        idle(100);
        assertEquals(main.getString(R.string.panel_mic_on), text(main.findViewById(R.id.panel_mic)));
        assertEquals(0, app().jniIClient.isoutgoingaudiomuted(0));
    }

    @Test
    public void audioDeviceChoiceRoutesAndFollowsDeviceChanges() {
        MainActivity main = connect("127.0.0.1", "operator-pw").get();
        Spinner devices = main.findViewById(R.id.panel_audio_device);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);

        devices.setSelection(1);
        idle(100);
        // Spinner position 1 selects the SPEAKER device, which turns speakerphone on in the
        // AudioManager.
        assertEquals(AppAudioManager.AudioDevice.SPEAKER, AppAudioManager.userSelectedDevice);
        assertTrue(audio.isSpeakerphoneOn());

        // A change reported by the app's audio manager, not picked by the user, moves the spinner
        // to 2 and updates the selection MainActivity keeps.
        app().audioManager.updateAudioDeviceSelection(true, 2);
        idle(100);
        assertEquals(2, devices.getSelectedItemPosition());
        assertEquals(2, MainActivity.selectedItemState);
    }

    @Test
    public void disconnectGoesBackToTheStartScreen() {
        ActivityController<MainActivity> panel = connect("127.0.0.1", "operator-pw");
        MainActivity main = panel.get();
        // The panel holds a wake lock while connected, and disconnect must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        main.findViewById(R.id.panel_disconnect).performClick();
        idle(100);
        assertTrue(main.isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(app().isConnected());
        assertFalse(app().isServiceStarted());
        // After disconnect the client reports connection status 0.
        assertEquals(0, app().jniIClient.getconnectionstatus(0));

        // once the screen is gone its keyset list still makes a keyset view, and binds nothing
        RecyclerView keysets = main.findViewById(R.id.panel_keysets);
        // Destroys the finished screen; the adapter is then driven directly, as the list could
        // still do after that.
        panel.pause().stop().destroy();
        KeysetsAdapter adapter = (KeysetsAdapter) keysets.getAdapter();
        KeysetView view = adapter.createViewHolder(keysets, 0);
        adapter.bindViewHolder(view, 0);
        // A null content description shows the bind left the view untouched.
        assertEquals(null, view.itemView.getContentDescription());
    }

    @Test
    public void unlicensedMatrixRunsTheDemoCountdownThenDisconnects() {
        MainActivity main = connect("127.0.0.1", "operator-pw").get();
        assertTrue(app().myDemoMode.isActive());
        assertEquals(View.VISIBLE, main.findViewById(R.id.panel_demo).getVisibility());
        // The demo banner's text carries the current countdown number.
        assertTrue(text(main.findViewById(R.id.panel_demo)).contains(String.valueOf(app().myDemoMode.getCountdown())));

        // Eleven minutes of looper time run the countdown out; after that the screen is finishing
        // and the connection is closed.
        idle(11 * 60_000);
        assertTrue(main.isFinishing());
        assertFalse(app().isConnected());
    }

    @Test
    public void usersPromoCodeLicensesOnlyOnceRemoteConfigHoldsIt() {
        // The promo code is stored before the first connect; with no remote config entry for it
        // yet, demo mode still starts.
        CCPanelSettings.getInstance().setPromoCode("TRIAL-7");
        MainActivity main = connect("127.0.0.1", "operator-pw").get();
        assertTrue(app().myDemoMode.isActive());
        main.findViewById(R.id.panel_disconnect).performClick();
        idle(100);

        // setServerValueForTest puts the promo entry into remote config; TRIAL-7 is listed there
        // with EHX-License true, and this is an EHX logon.
        FirebaseRemoteConfig.getInstance().setServerValueForTest("license_promo",
                "{\"promoCode\":[\"TRIAL-7\"],\"LQ-License\":false,\"EHX-License\":true}");
        // A fresh connect reads the promo again and now connects licensed.
        connect("127.0.0.1", "operator-pw");
        assertTrue(app().isConnected());
        assertFalse(app().myDemoMode.isActive());
    }

    @Test
    public void networkLossPausesMediaAndItsReturnRestoresIt() {
        connect("127.0.0.1", "operator-pw");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();

        // A null active network plus the connectivity broadcast is how the app is told the network
        // went away.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertEquals(1, app().jniIClient.isoutgoingaudiomuted(0));

        // The network saved before the loss is put back, and the same broadcast announces it.
        shadowOf(cm).setActiveNetworkInfo(network);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertEquals(0, app().jniIClient.isoutgoingaudiomuted(0));
    }
}
