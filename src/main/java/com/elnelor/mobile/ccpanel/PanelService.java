/*
 * Runs as a foreground service so the app can post call events. onCreate creates the notification
 * channel, puts the service in the foreground with a running notice, then registers itself with
 * the app; onDestroy undoes these steps in reverse. notifyEvent shows each event as a phone
 * notification on that channel and also hands it to the watch through the Wearable data layer,
 * while clearNotification removes a notice by id. Both need onCreate to have set
 * notificationManager first.
 */
package com.elnelor.mobile.ccpanel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.elnelor.mobile.ccpanel.common.Constants;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

/**
 * Foreground service that keeps the connection running while connected. It registers itself with
 * the app, which posts the incoming call notification through it.
 */
public class PanelService extends Service {

    /**
     * Id of the foreground notice; an event posted with this id replaces it instead of adding a
     * second one.
     */
    private static final int SERVICE_NOTIFICATION_ID = 1;
    private CCPanelApp myApp;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        myApp = (CCPanelApp) getApplication();
        notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.default_channel_id),
                getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        // The channel must exist before this call, since the notice is built on its id.
        startForeground(SERVICE_NOTIFICATION_ID, buildNotification(getString(R.string.panel_service_running)));
        myApp.registerServiceInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service on its own if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        myApp.unRegisterServiceInstance(this);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the app reaches the service through the instance registered in onCreate.
        return null;
    }

    /**
     * Shows the event on the phone and hands it to the watch as a "/notification" data item.
     */
    public void notifyEvent(int id, String text) {
        notificationManager.notify(id, buildNotification(text));
        PutDataMapRequest request = PutDataMapRequest.create(Constants.NOTIFICATION_PATH);
        request.getDataMap().putString(Constants.NOTIFICATION_TITLE, text);
        request.getDataMap().putString(Constants.NOTIFICATION_CONTENT, "NEWCALL");
        // The time makes every item differ, so the data layer still reports a repeat of the same
        // text as a change.
        request.getDataMap().putLong(Constants.NOTIFICATION_TIMESTAMP, System.currentTimeMillis());
        // setUrgent asks for immediate delivery rather than batched delivery.
        Wearable.getDataClient(this).putDataItem(request.asPutDataRequest().setUrgent());
    }

    public void clearNotification(int id) {
        notificationManager.cancel(id);
    }

    private Notification buildNotification(String text) {
        // Every notice uses request code 0 and the same intent, so all of them share one
        // PendingIntent that opens MainActivity.
        PendingIntent panel = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, getString(R.string.default_channel_id))
                .setSmallIcon(R.drawable.cc256)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(panel)
                .build();
    }
}
