/*
 * Drives the phone settings screen through its preferences' change listeners. A valid server port
 * is stored and then shown as the summary on a newly built screen. An out-of-range port is refused
 * with a toast and leaves the stored value as it was. A password set for profile 2 is stored
 * encrypted, its plain text is absent from store2.json, and it does not appear once profile 0's
 * screen is opened.
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final CCPanelApp app = (CCPanelApp) RuntimeEnvironment.getApplication();
    private final CCPanelSettings settings = CCPanelSettings.getInstance();

    /** The settings screen of a stored profile, chosen as the start screen chooses it. */
    private Preference setting(int profile, String key) {
        // Both the app and the store are switched to the profile before the screen is built,
        // because the screen reads its values when it is created; each call builds a new activity,
        // so stored values are read afresh.
        app.changeProfileId(profile, false, false);
        Store2Manager.getInstance(app).setData(Store2Manager.kStore2ActiveProfile, profile);
        PhoneSettingActivity screen = Robolectric.buildActivity(PhoneSettingActivity.class).setup().get();
        return ((PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.preference_container)).findPreference(key);
    }

    /** A value entered in the setting's dialog. */
    private static boolean change(Preference preference, String value) {
        // Calls the listener as the dialog would. The boolean says whether the value is accepted,
        // and the preference does not persist anything itself here, so any stored value comes from
        // the listener.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void aSettingIsStoredAndShownAgainAndABadOneIsRefusedWithItsMessage() {
        assertTrue(change(setting(0, "server_port"), "7000"));
        assertEquals(7000, (int) settings.getServerPort());
        Preference port = setting(0, "server_port");
        assertEquals("7000", port.getSummary());

        // 70000 is above the highest port, 65535, so it is refused and the earlier 7000 stays.
        assertFalse(change(port, "70000"));
        assertEquals(app.getString(R.string.settings_bad_server_port), ShadowToast.getTextOfLatestToast());
        assertEquals(7000, (int) settings.getServerPort());
    }

    @Test
    public void passwordIsStoredEncryptedForItsOwnProfileOnly() throws Exception {
        // The password is changed on profile 2's screen, so it is stored for that profile.
        assertTrue(change(setting(2, "password_10"), "lq-secret"));
        EncryptionDecryption crypto = EncryptionDecryption.getInstance();
        assertEquals("lq-secret", crypto.decryptString(settings.getPassword()));
        // The raw store file is searched for the plain text, showing that only the encrypted form
        // was written.
        assertFalse(new String(Files.readAllBytes(app.getFileStreamPath("store2.json").toPath())).contains("lq-secret"));

        // Opening profile 0's screen switches the settings to that profile, whose password must
        // differ.
        setting(0, "password");
        assertNotEquals("lq-secret", crypto.decryptString(settings.getPassword()));
    }
}
