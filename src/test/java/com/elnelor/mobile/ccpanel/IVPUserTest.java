/*
 * Tests logon and profile handling against local servers. LqServer answers LQ logons made through
 * app.jniIClient, and SkyPortServer serves and stores SkyPort profiles. Answers arrive on request
 * threads, so tests poll with await, which sleeps and runs the main looper until a condition
 * holds. Failures that are reported straight away need only one idle. ChannelKeysetTest reuses
 * await.
 */
package com.elnelor.mobile.ccpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.elnelor.mobile.host.LqServer;
import com.elnelor.mobile.host.SkyPortServer;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IVPUserTest {
    private CCPanelApp app;

    /** Runs the main looper until the condition holds; answers come from request threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds; each round sleeps before idling so request
        // threads can post their answers, and the assert after the loop fails the test if time ran
        // out.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() {
        app = (CCPanelApp) RuntimeEnvironment.getApplication();
    }

    /** Logs on to an LQ profile as the app does, answered by the native client stand-in. */
    private void logonLq(int port, String user, String password) {
        // Sets hybrid mode and creates the keysets again before every logon, so a second logon
        // within one test starts the same way.
        app.setAppMode(CCPanelSettings.APP_MODE_HYBRID);
        MainActivity.createKeysets(app);
        app.jniIClient.logon("127.0.0.1", port, user, password, CCPanelSettings.CONNECTION_TYPE_LQ, null);
    }

    @Test
    public void lqLogonTakesTheRoleTheServerManages() throws Exception {
        // start(0) returns the port the server listens on, and that value becomes the logon port.
        logonLq(LqServer.start(0), "stage", "stage-pw");
        Keyset first = Keyset.GetKeySet(0x10000001);
        // The label turning to Stage shows that the role from the server has been applied; the
        // checks below then read the role state.
        await(() -> "Stage".equals(first.getLabel()));
        assertTrue(Role.fromServer);
        assertEquals(7, Role.getLqManagedRoleId());
        assertEquals("Sound", Keyset.GetKeySet(0x10000003).getLabel());
    }

    @Test
    public void lqLogonFailsOnWrongPasswordAndOnUnreachableServer() throws Exception {
        logonLq(LqServer.start(0), "alice", "wrong");
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.invalid_user), app.getAuthenticationFailureMessage());

        // Port 1, where the test expects no server, gives the unreachable message instead of the
        // invalid-user one.
        logonLq(1, "alice", "alice-pw");
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.unable_to_reach_server), app.getAuthenticationFailureMessage());
    }

    @Test
    public void hybridAccountAlsoLogsOnItsMatrixConnection() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        logonLq(LqServer.start(0), "hybrid", "hybrid-pw");
        // The hybrid account's matrix logon is waited for through isPanelReady; the keyset at
        // 0x10000 then carries the matrix label.
        await(() -> app.hybridConnectionInfo.isPanelReady);
        assertTrue(app.hybridConnectionInfo.isConnected);
        assertEquals("MATRIX", Keyset.GetKeySet(0x10000).getLabel());
    }

    @Test
    public void skyPortProfilesAreFetchedAndTheirSettingsPosted() throws Exception {
        SkyPortServer.start(0);
        // The token given here is the key under which SkyPortServer keeps the profiles, the same
        // key read from PROFILES at the end.
        FirebaseAuth.getInstance().signInForTest("bob", true, "skyport-token-bob");
        Spinner profiles = Robolectric.buildActivity(StartActivity.class).setup().get().findViewById(R.id.profile_spinner);
        // The spinner ends up with one more entry than the fetched profile count.
        await(() -> profiles.getCount() == Store2Manager.totalProfilesCount + 1);
        assertEquals("Virtual Client Outside Broadcast", profiles.getItemAtPosition(4));
        profiles.setSelection(4);
        ShadowLooper.idleMainLooper();

        // a ringtone that no longer resolves
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(CCPanelSettings.KEY_RINGTONE, "content://media/external/audio/media/4242").commit();
        ActivityController<SkyPortPhoneSettingActivity> settings = Robolectric.buildActivity(SkyPortPhoneSettingActivity.class).setup();
        Preference quality = ((PreferenceFragment) settings.get().getFragmentManager()
                .findFragmentById(R.id.preference_container)).findPreference("network_quality");
        // Calls the change listener directly with "3"; once the screen is paused, await checks
        // that the server's stored profile data took networkquality 3.
        quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "3");
        settings.pause();
        JsonObject stored = SkyPortServer.PROFILES.getAsJsonArray("skyport-token-bob").get(0).getAsJsonObject();
        await(() -> stored.getAsJsonObject("virtualClientProfileData").get("networkquality").getAsInt() == 3);
    }
}
