/*
 * Watches the Wearable data layer and turns a "NEWCALL" item at the notification path into a
 * high-importance notification with a double vibration. onCreate creates the channel that
 * sendNotification posts to, so the channel exists before any notification is built. Every
 * notification uses one fixed id, and each qualifying update first cancels the previous one. The
 * notification's delete intent starts this service again with ACTION_DISMISS, so onStartCommand
 * cancels it too.
 */
package com.elnelor.mobile.ccpanel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elnelor.mobile.ccpanel.common.Constants;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

public class NotificationUpdateService extends WearableListenerService {

    private static final String TAG = "WearNotification";
    CCWearApp myApp;
    /**
     * A single fixed id means a new notify replaces the old one and cancel removes whichever is
     * showing.
     */
    private int notificationId = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        myApp = (CCWearApp) getApplication();
        // The channel id comes from resources and must match the id given to the builder in
        // sendNotification.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                getString(R.string.default_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Only the dismiss action is acted on; every start, including a null intent, is still
            // passed to the superclass.
            if (Constants.ACTION_DISMISS.equals(intent.getAction())) {
                dismissNotification();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {

            // Deleted items, and changed items at other paths, are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                if (Constants.NOTIFICATION_PATH.equals(path)) {

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    sendNotification(dataMapItem.getDataMap().getString(Constants.NOTIFICATION_TITLE), dataMapItem.getDataMap().getString(Constants.NOTIFICATION_CONTENT));

                }
            }
        }
    }

    private void sendNotification(String title, String data) {

        Log.v(TAG, "Notification Title:" + title + " data : " + data);
        // This returns before dismissNotification, so a notification already showing stays up
        // while the app is visible.
        if (myApp.isVisible)
            return;  //don't make notification
        dismissNotification();
        // Any content other than "NEWCALL" only clears the existing notification and posts nothing
        // new.
        if (!data.equals("NEWCALL"))
            return;
        NotificationCompat.Builder notificationBuilder;

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, WearMainActivity.class);
        // Tapping the notification opens WearMainActivity with the extra "reply" set to true.
        notifyIntent.putExtra("reply", true);

// Creates the PendingIntent
        final PendingIntent viewPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

// Creates an Intent that dismisses the notification
        Intent dismissIntent = new Intent(Constants.ACTION_DISMISS, null, this, NotificationUpdateService.class);
// Creates the PendingIntent
        PendingIntent dismissPendingIntent =
                PendingIntent.getService(
                        this,
                        0,
                        dismissIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        // The content text depends on isAndroidWear1: "Swipe left" wording when it is true, "Tap"
        // wording otherwise.
        notificationBuilder =
                new NotificationCompat.Builder(this, getString(R.string.default_channel_id))
                        .setSmallIcon(R.drawable.cc256)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(getResources(), R.drawable.dark_circle))
                        .setContentTitle(title)
                        .setContentText(myApp.isAndroidWear1 ? "Swipe left to open App and answer." : "Tap to Open app and answer.")
                        .setDeleteIntent(dismissPendingIntent)
                        .setContentIntent(viewPendingIntent);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Build the notification and notify it using notification manager.
        notificationManager.notify(notificationId, notificationBuilder.build());

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate twice
        v.vibrate(new long[]{0, 500, 50, 300}, -1);

    }

    private void dismissNotification() {
        // Goes through the application context; cancelling when nothing with this id is showing
        // has no effect.
        NotificationManager manager =
                (NotificationManager)myApp.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }
}
