/*
 * Application subclass that initializes Firebase when the process is created and offers a helper
 * for discarding a pending invite.
 */
package com.elnelor.mobile;

import android.app.Application;
import android.net.NetworkInfo;

import com.elnelor.mobile.iclient.JniIclient;
import com.google.firebase.FirebaseApp;

public class MobileApp extends Application {

	public static MobileApp  				instance;
	
	public JniIclient        				    jniIClient;
	protected NetworkInfo    				info;
	protected boolean        				isTerminating;

	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseApp.initializeApp(this);
	}

	/**
	 * A null invite is ignored; otherwise removal is handed to the invite's own remove method.
	 */
	public void removePendingInvite(JniIclient.CurrentInviteData invite) {
		if (invite != null) {
			invite.remove();
		}
	}
}
