/*
 * Exercises the start screen. Its profile spinner lists the stored profiles, then the SkyPort
 * profile saved in setUp, and the chosen entry switches the app's profile and decides which
 * settings screen opens. Connect asks for the microphone before connecting, the help page follows
 * the app mode, and a stored ringtone that no longer resolves leaves no ringtone on start.
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Spinner;

import com.elnelor.mobile.ccpanel.skyport.SkyPortProfilesListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private CCPanelApp app;
    private StartActivity start;
    private Spinner profiles;

    @Before
    public void setUp() {
        app = (CCPanelApp) RuntimeEnvironment.getApplication();
        // The profile is saved before the activity is built because the spinner is filled during
        // setup.
        new SkyPortProfilesListPreference(app).saveSkyPortProfiles(
                "[{\"vicUuid\":\"vic-1\",\"deviceName\":\"Studio A\",\"dns\":\"127.0.0.1\",\"port\":\"8002\"}]");
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        profiles = start.findViewById(R.id.profile_spinner);
    }

    /**
     * setSelection only posts the selection callback; idling the main looper runs it, so the app
     * state has changed before any assertion.
     */
    private void choose(int position) {
        profiles.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the button and returns the class of the activity it started; if nothing was started,
     * the null result makes this throw.
     */
    private String opened(int button) {
        start.findViewById(button).performClick();
        return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void listsStoredThenSkyPortProfilesAndOpensTheChosenOnesSettings() {
        // Four stored profiles and one SkyPort profile give 5 entries: positions 0 to 3 are stored
        // profiles and position 4 is the SkyPort one.
        assertEquals(5, profiles.getCount());
        assertEquals("EHX Profile 1", profiles.getItemAtPosition(0));
        assertEquals("LQ Profile 2", profiles.getItemAtPosition(3));
        assertEquals("Studio A", profiles.getItemAtPosition(4));

        // Position 2 is a hybrid-mode profile, and choosing it also writes the active profile to
        // the store.
        choose(2);
        assertEquals(2, app.getProfileId());
        assertEquals(CCPanelSettings.APP_MODE_HYBRID, app.getAppMode());
        assertEquals(2, Store2Manager.getInstance(app).getData(Store2Manager.kStore2ActiveProfile));
        assertEquals(PhoneSettingActivity.class.getName(), opened(R.id.settings_button));

        // Choosing the SkyPort entry stores its uuid as the selected one and makes the settings
        // button open the SkyPort screen.
        choose(4);
        assertEquals("vic-1", new SkyPortProfilesListPreference(app).getSelectedUUID());
        assertEquals(SkyPortPhoneSettingActivity.class.getName(), opened(R.id.settings_button));

        // a profile changed elsewhere (the watch) shows here
        app.changeProfileId(1, true, false);
        // The spinner is checked only after idling, so any posted update from the profile change
        // has run.
        ShadowLooper.idleMainLooper();
        assertEquals(1, profiles.getSelectedItemPosition());
    }

    @Test
    public void connectAsksForTheMicFirstAndConnectsOnceItIsGranted() {
        // Without the permission, Connect only requests RECORD_AUDIO and does not connect.
        start.findViewById(R.id.connect_button).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(app.isConnectionActive());

        // Clears the activities started so far, so that the next one read is the one started by
        // the grant.
        shadowOf(start).clearNextStartedActivities();
        // Granting in the shadow and then delivering PERMISSION_GRANTED with CCPanelApp's request
        // code mimics the user accepting the dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start.onRequestPermissionsResult(CCPanelApp.PERMISSION_REQUEST_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(app.isConnectionActive());
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpShowsTheEhxOrTheLqPageByAppMode() {
        // The profile shown after setup gives the EHX page; position 3, an LQ profile, gives the
        // LQ page.
        assertEquals(HelpActivity.class.getName(), opened(R.id.help_button));
        assertEquals("file:///android_asset/help/ehx_html/default.htm", helpPage());
        choose(3);
        assertEquals("file:///android_asset/help/lq_html/default.htm", helpPage());
    }

    private String helpPage() {
        // Builds a new HelpActivity on each call so the page is chosen from the current app mode,
        // then reads the last URL its WebView loaded.
        WebView page = Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class)).setup().get().findViewById(R.id.help_view);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void startsWithARingtoneThatNoLongerResolves() {
        // commit writes the URI synchronously, and calling onCreate again reruns the app start
        // with it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(CCPanelSettings.KEY_RINGTONE, "content://media/external/audio/media/4242").commit();
        app.onCreate();
        // The unresolved ringtone leaves the static ringtone null, and the app start still
        // completes.
        assertNull(CCPanelApp.ringtone);
    }
}
