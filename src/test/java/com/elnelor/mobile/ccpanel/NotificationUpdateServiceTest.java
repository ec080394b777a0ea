/*
 * Feeds NotificationUpdateService one DataEvent shaped like the phone's /notification item and
 * checks what the notification manager holds after each step. WatchRunner, together with the
 * ShadowDataEvents shadows and the instrumented buffer packages, lets the test wrap that event in
 * the buffer onDataChanged takes. The posted notification's delete intent is then replayed as a
 * start command on the same service controller, and the manager must end up empty.
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elnelor.mobile.host.ShadowDataEvents;
import com.elnelor.mobile.host.WatchRunner;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.PutDataMapRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;
import java.util.Map;

/** The watch's call notification: the phone's /notification data item posts the call notification; its dismiss action cancels it. */
@RunWith(WatchRunner.class)
@Config(shadows = {ShadowDataEvents.class, ShadowDataEvents.Buffer.class},
        instrumentedPackages = {ShadowDataEvents.ENTITY_BUFFER, ShadowDataEvents.DATA_EVENT_BUFFER})
public class NotificationUpdateServiceTest {

    /** The phone's data item, as its PutDataMapRequest writes it, changed. */
    static DataEvent notification(String title, String content) {
        // Built with the real PutDataMapRequest, so the bytes are in the format the phone writes;
        // title and content hold the values passed in.
        PutDataMapRequest request = PutDataMapRequest.create("/notification");
        request.getDataMap().putString("title", title);
        request.getDataMap().putString("content", content);
        byte[] data = request.asPutDataRequest().getData();
        // An item fixed to that URI and those bytes; setData and freeze hand back the same object,
        // so nothing about it changes after creation.
        DataItem item = new DataItem() {
            public Uri getUri() { return Uri.parse("wear://phone1/notification"); }
            public byte[] getData() { return data; }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem setData(byte[] bytes) { return this; }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        // A TYPE_CHANGED event whose payload is the item above.
        return new DataEvent() {
            public int getType() { return DataEvent.TYPE_CHANGED; }
            public DataItem getDataItem() { return item; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
    }

    @Test
    public void newCallNotifiesWhileNotVisibleAndDismissCancels() {
        Intent changed = new Intent("com.google.android.gms.wearable.DATA_CHANGED", Uri.parse("wear://phone1/notification"));
        // Resolves the DATA_CHANGED intent for that URI against the manifest, showing the service
        // is declared to receive it.
        assertEquals("the watch's package starts the service for the phone's data item", NotificationUpdateService.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveService(changed, 0).serviceInfo.name);
        ServiceController<NotificationUpdateService> controller = Robolectric.buildService(NotificationUpdateService.class).create();
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        // buffer wraps the single event in the form onDataChanged takes.
        controller.get().onDataChanged(ShadowDataEvents.buffer(notification("Call from IFB 2", "NEWCALL")));
        // The notification is read back under id 1.
        Notification call = notifications.getNotification(1);
        assertEquals("Call from IFB 2", call.extras.getString(Notification.EXTRA_TITLE));
        // The channel must exist in the manager, because on Android versions with notification
        // channels a notification posted on a missing channel is not shown.
        assertNotNull("posted on a channel that exists", manager.getNotificationChannel(call.getChannelId()));
        assertNotNull(call.getLargeIcon());

        // The delete intent's saved intent is what the system sends on dismiss; startCommand with
        // flags 0 and start id 1 delivers it, after which no notification is left.
        controller.withIntent(shadowOf(call.deleteIntent).getSavedIntent()).startCommand(0, 1);
        assertEquals(0, notifications.size());
    }
}
