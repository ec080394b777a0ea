/*
 * Tests the store2 settings store in three ways. When signed in, it writes its shared section to
 * the cloud database and later applies a change made there by another device. On a first run
 * without store2.json, it takes values over from the old default preferences and validates them.
 * Profile keys built with a suffix at run time are stored and read back. restart drops the
 * singleton so the next reader rebuilds the store, as a new process would.
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Store2ManagerTest {
    private final CCPanelApp app = (CCPanelApp) RuntimeEnvironment.getApplication();

    /** A new start of the app: CCPanelApp.onCreate built the store before the test; its first reader builds it anew. */
    private void restart() {
        // The singleton field is cleared by reflection. Reading a profile name then rebuilds the
        // store, and the rebuild picks up the sign-in or the old preferences.
        ReflectionHelpers.setStaticField(Store2Manager.class, "_instance", null);
        CCPanelSettings.getInstance().getProfileName(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> profile(Map<String, Object> shared, int index) {
        return ((List<Map<String, Object>>) ((Map<String, Object>) shared.get("profiles")).get("profiles")).get(index);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void signedInStoreSyncsToTheCloudAndTakesOverAnotherDevicesChange() {
        // The sign-in comes before restart, so the rebuilt store sees a signed-in user.
        FirebaseAuth.getInstance().signInForTest("carol", true, "token-carol");
        restart();
        Spinner profiles = Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.profile_spinner);
        CCPanelSettings.getInstance().setProfileName("Studio");
        // The shared section sits under users, the uid, store2, shared in the database.
        DatabaseReference shared = FirebaseDatabase.getInstance().getReference().child("users").child("carol").child("store2").child("shared");
        Map<String, Object> cloud = (Map<String, Object>) shared.getValueForTest();
        assertEquals("Studio", profile(cloud, 0).get("appProfileName"));

        // A change from another device is simulated by editing the cloud map and writing it back.
        profile(cloud, 1).put("appProfileName", "Remote");
        shared.setValue(cloud);
        // At 14 seconds the spinner still shows the old name, and at 16 in all it shows Remote, so
        // the change is applied between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertEquals("EHX Profile 2", profiles.getItemAtPosition(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Remote", profiles.getItemAtPosition(1));
    }

    @Test
    public void firstRunTakesOverTheOldPreferencesWithValidation() {
        // These are old preferences: a padded name, an out-of-range port, a plain password and the
        // vibrate switch. commit writes them before the store reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("profile_name_1", " Old Desk ").putString("server_port", "70000").putString("password", "old-pw")
                .putBoolean("notification_vibrate_switch", true).commit();
        // Removing store2.json sends the rebuild down the first-run path that reads the old
        // preferences.
        app.getFileStreamPath("store2.json").delete();
        restart();
        CCPanelSettings settings = CCPanelSettings.getInstance();
        // " Old Desk " is trimmed, port 70000 gives way to the default 6001, and the password
        // comes back encrypted.
        assertEquals("Old Desk", settings.getProfileName(1));
        assertEquals(6001, (int) settings.getServerPort());
        assertEquals("old-pw", EncryptionDecryption.getInstance().decryptString(settings.getPassword()));
        assertTrue(settings.usesVibrateNotification());
    }

    @Test
    public void profileKeysWithASuffixBuiltAtRunTimeAreStoredAndRead() {
        Store2Manager store = Store2Manager.getInstance(app);
        // The suffix is built at run time, so the keys are not compile-time constants.
        String suffix = String.valueOf(11);
        store.setData(Store2Manager.kStore2AppMode + suffix, 1);
        assertEquals(1, store.getData(Store2Manager.kStore2AppMode + "11"));
        // Written under suffix 11, this favourites key reads back under suffix 1, while the
        // app-mode key reads back under 11.
        store.setData(Store2Manager.kStore2FavourateConferencese + suffix, "Main");
        assertEquals("Main", store.getData(Store2Manager.kStore2FavourateConferencese + "1"));
    }
}
