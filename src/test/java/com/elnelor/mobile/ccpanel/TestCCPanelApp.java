/*
 * Test application that clears the static state of the app's classes, the native client's
 * collections and the Firebase singletons before CCPanelApp starts. resetStatics is static and
 * visible in the package, so other code here can call it too.
 */
package com.elnelor.mobile.ccpanel;

import com.elnelor.mobile.ccpanel.skyport.RetrofitClient;
import com.elnelor.mobile.iclient.JniIclient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric builds a new application for each test but keeps the static fields of the app's
 * classes between tests in one run. A device starts each process with them fresh: this puts them
 * back before CCPanelApp starts (Robolectric uses Test + the application's name in tests).
 */
public class TestCCPanelApp extends CCPanelApp {
    @Override
    public void onCreate() {
        // The reset must come before super.onCreate: in the other order it would clear what
        // onCreate had just built.
        resetStatics();
        super.onCreate();
    }

    static void resetStatics() {
        // With the singleton fields set to null, the next reader builds new objects for this
        // application.
        ReflectionHelpers.setStaticField(CCPanelSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(Store2Manager.class, "_instance", null);
        ReflectionHelpers.setStaticField(IVPUser.class, "instance", null);
        ReflectionHelpers.setStaticField(RetrofitClient.class, "retrofit", null);
        Keyset.keySets.clear();
        // Keyset limits and the reply key go back to their starting values, -1 and the default
        // key.
        Keyset.maxKeysets = -1;
        Keyset.currentReplyGlobalKey = Keyset.defaultReplyGlobalKey;
        Role.Roles.clear();
        // Role's version and flags are restored; hasLQManagedRole and lqManagedRoleId are set
        // through reflection, unlike the fields above.
        Role.version = -1;
        Role.activeKeysetNB = 0;
        Role.pendingRoleAssignment = false;
        Role.getPending = false;
        Role.fromServer = false;
        ReflectionHelpers.setStaticField(Role.class, "hasLQManagedRole", false);
        ReflectionHelpers.setStaticField(Role.class, "lqManagedRoleId", Role.AIC_DEFAULT_ROLE_ID);
        MainActivity.selectedItemState = 0;
        MainActivity.bluetoothDeviceSelectedState = false;
        ReplyKeyView.replyKeyDown = false;
        StartActivity.launchModeFlag = false;
        AppAudioManager.userSelectedDevice = AppAudioManager.AudioDevice.AUTO;
        AppAudioManager.setAudioDeviceChangeListener(null);
        ringtone = null;
        ReflectionHelpers.setStaticField(JniIclient.class, "myself", null);
        JniIclient.channels.clear();
        JniIclient.allContacts.clear();
        JniIclient.onlineContacts.clear();
        JniIclient.allInvites.clear();
        JniIclient.allChats.clear();
        JniIclient.currentSessions.clear();
        // The Firebase singletons are replaced with instances made by their constructors rather
        // than set to null, so readers still find an object.
        ReflectionHelpers.setStaticField(FirebaseAuth.class, "instance", ReflectionHelpers.callConstructor(FirebaseAuth.class));
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", ReflectionHelpers.callConstructor(FirebaseDatabase.class));
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", ReflectionHelpers.callConstructor(FirebaseRemoteConfig.class));
    }
}
