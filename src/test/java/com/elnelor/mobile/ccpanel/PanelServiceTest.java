/*
 * Checks the panel's background service while a session is connected. It runs in the foreground
 * with a running notice and is stopped when the main screen is left with back. An incoming call
 * vibrates while the main screen shows, or posts a call notification while that screen is paused.
 * The connect and idle helpers from MainActivityTest set up the session and drain the looper.
 */
package com.elnelor.mobile.ccpanel;

import static com.elnelor.mobile.ccpanel.MainActivityTest.app;
import static com.elnelor.mobile.ccpanel.MainActivityTest.connect;
import static com.elnelor.mobile.ccpanel.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.elnelor.mobile.iclient.JniIclient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PanelServiceTest {

    @Test
    public void runsInTheForegroundWhileConnected() {
        ActivityController<MainActivity> main = connect("127.0.0.1", "operator-pw");
        // connect only requests the service. Robolectric records the start Intent, so the test
        // finds it by class name and builds the service from that same Intent to run its start
        // command. get() throws if no such start was recorded.
        Intent started = shadowOf(app()).getAllStartedServices().stream()
                .filter(service -> service.getComponent().getClassName().equals(PanelService.class.getName())).findFirst().get();
        PanelService service = Robolectric.buildService(PanelService.class, started).create().startCommand(0, 1).get();
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.panel_service_running), shadowOf(running).getContentText());

        // Leaving the main screen with back must stop the service, and the next recorded stop must
        // name PanelService.
        main.get().performBack();
        assertEquals(PanelService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void incomingCallRingsWhileThePanelShowsAndIsNotifiedOtherwise() {
        // In-app vibration is switched on in the store before connecting, so that a call can
        // vibrate.
        Store2Manager.getInstance(app()).setData(Store2Manager.kStore2InAppVibrate, true);
        ActivityController<MainActivity> main = connect("127.0.0.1", "operator-pw");
        Robolectric.setupService(PanelService.class);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // The ECLCALL event is fed through JniIclient's static event callback, and idle(100) lets
        // the posted handling run before the checks.
        JniIclient.eventCallback(JniIclient.ECLCALL + "1");
        idle(100);
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // While the panel shows, the call vibrates and no notification is posted under id 103.
        assertNull(shadowOf(notifications).getNotification(103));

        // With the panel paused, the same event posts the call notification instead.
        main.pause();
        JniIclient.eventCallback(JniIclient.ECLCALL + "1");
        idle(100);
        Notification call = shadowOf(notifications).getNotification(103);
        assertEquals(app().getString(R.string.new_call_notification), shadowOf(call).getContentText());

        // Resuming the panel removes the call notification and marks the main activity as shown
        // again.
        main.resume();
        assertNull(shadowOf(notifications).getNotification(103));
        assertFalse(app().isMainActivityHidden());
    }
}
