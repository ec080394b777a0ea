/*
 * Reacts to connectivity broadcasts by pausing or resuming media in the native client held by the
 * application object. When the active network is lost, it records whether the main connection was
 * up and pauses both directions. A later broadcast that finds a network restores the audio
 * manager's mute flags, but only if a reconnect was recorded.
 */
package com.elnelor.mobile.ccpanel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkReceiver extends BroadcastReceiver {

    private static final String LOGTAG = "NetworkReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(LOGTAG, "Action: " + intent.getAction());
        ConnectivityManager mConnMan =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = mConnMan.getActiveNetworkInfo();
        CCPanelApp app = (CCPanelApp) context.getApplicationContext();

        if (netInfo != null) {
            if(netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                Log.i(LOGTAG, "Wireless Network Available !");
            } else {
                Log.i(LOGTAG, "Network Available !");
            }
            if(app.jniIClient.needToReconnect) {
                app.jniIClient.setmediapause(app.audioManager.isVolumeMuted, app.audioManager.isMicMuted);
            }
        } else {
            Log.i(LOGTAG, "Network NOT Available !");
            // A status above 0 counts as connected; the available-network branch checks this flag.
            app.jniIClient.needToReconnect = (app.jniIClient.mainConnectionStatus > 0);
            app.jniIClient.setmediapause(true, true);
        }
    }
}
