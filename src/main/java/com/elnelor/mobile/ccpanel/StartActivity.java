package com.elnelor.mobile.ccpanel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.elnelor.mobile.ccpanel.common.Constants;
import com.elnelor.mobile.ccpanel.skyport.SkyPortProfilesListData;
import com.elnelor.mobile.ccpanel.skyport.SkyPortProfilesListPreference;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;

/**
 * Launcher: picks one of the four stored profiles or a stored SkyPort profile (from index 4),
 * connects with it, and opens its settings or the help.
 */
public class StartActivity extends BaseActivity implements Store2ManagerDelegate {

    /**
     * Raised when the panel screen is launched; AppAudioManager clears it on the first headset change.
     */
    public static boolean launchModeFlag = false;

    private CCPanelApp myApp;
    private Spinner profileSpinner;
    private ArrayList<SkyPortProfilesListData> skyPortProfiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (CCPanelApp) getApplication();
        setContentView(R.layout.start_layout);
        myApp.setStatusBarsTheme(this);
        myApp.setStartActivity(this);
        // The store's callbacks come here: firebaseDataUpdated and userDeleted.
        Store2Manager.getInstance(this).setDelegate(this);

        profileSpinner = findViewById(R.id.profile_spinner);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectProfile(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        findViewById(R.id.connect_button).setOnClickListener(v -> performConnect());
        findViewById(R.id.settings_button).setOnClickListener(v -> openSettings());
        findViewById(R.id.help_button).setOnClickListener(v -> startActivity(new Intent(this, HelpActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Names may have changed in the settings screens.
        showProfiles();
        // A signed-in cloud user's token fetches the SkyPort list (IVPUser keeps the token with
        // it); signed out, the stored list stays as it is.
        if (Store2Manager.getInstance(this).isLoggedIn()) {
            // With false, a cached token is used while it is still valid.
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).addOnSuccessListener(
                    result -> IVPUser.getInstance().fetchSkyPortProfiles(result.getToken(), this::showProfiles));
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only when this is still the registered instance, so a newer StartActivity keeps
        // its registration.
        if (myApp.getStartActivity() == this) {
            myApp.setStartActivity(null);
        }
        super.onDestroy();
    }

    /**
     * The cloud copy of the settings changed: profile names may have changed with it.
     */
    @Override
    public void firebaseDataUpdated(Boolean firebase) {
        showProfiles();
    }

    /**
     * The signed-in cloud user no longer exists: sign out and go on with the local settings.
     */
    @Override
    public void userDeleted() {
        FirebaseAuth.getInstance().signOut();
        Store2Manager.getInstance(this).userLogout();
    }

    private void showProfiles() {
        CCPanelSettings settings = CCPanelSettings.getInstance();
        ArrayList<String> names = new ArrayList<>();
        // Stored profiles fill positions 0..totalProfilesCount-1 and SkyPort profiles follow, so a
        // spinner position is the profile id.
        for (int i = 0; i < Store2Manager.totalProfilesCount; i++) {
            names.add(settings.getProfileName(i));
        }
        skyPortProfiles = IVPUser.getInstance().loadSkyPortProfilesFromPreference();
        if (skyPortProfiles != null) {
            for (SkyPortProfilesListData profile : skyPortProfiles) {
                names.add(profile.getDeviceName());
            }
        }
        ProfileSpinnerAdapter adapter = new ProfileSpinnerAdapter(this, names);
        // The adapter's colours follow the current night mode.
        adapter.refreshOnModeChange(getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        profileSpinner.setAdapter(adapter);
        // Keeps the selection inside the list. With 4 stored profiles and 1 SkyPort profile there
        // are 5 names, so a saved id of 6 selects 4.
        profileSpinner.setSelection(Math.min(myApp.getProfileId(), names.size() - 1));
    }

    /**
     * The chosen profile is kept where each reader looks for it: the app and CCPanelSettings, the
     * settings store (stored profiles), and the SkyPort preference (last profile and SkyPort UUID).
     */
    private void selectProfile(int position) {
        // setSelection in showProfiles and in updateProfile also ends up here through the item
        // listener.
        myApp.changeProfileId(position, false, true);
        SkyPortProfilesListPreference prefs = new SkyPortProfilesListPreference(this);
        prefs.setSkyPortActiveProfile(position);
        if (position < Store2Manager.totalProfilesCount) {
            Store2Manager.getInstance(this).setData(Store2Manager.kStore2ActiveProfile, position);
        } else {
            // A SkyPort entry's index is the position minus the stored count, so position 5 gives
            // SkyPort entry 1.
            prefs.setSelectedUUID(skyPortProfiles.get(position - Store2Manager.totalProfilesCount).getVicUuid());
        }
    }

    /**
     * Called when the profile was changed elsewhere (the watch).
     */
    public void updateProfile(int profileId) {
        // An id outside the list is ignored.
        if (profileId < profileSpinner.getCount()) {
            profileSpinner.setSelection(profileId);
        }
    }

    private void openSettings() {
        // Ids from totalProfilesCount up are SkyPort profiles.
        boolean skyPort = myApp.getProfileId() >= Store2Manager.totalProfilesCount;
        Class<?> screen = myApp.isTablet() ? (skyPort ? SkyPortTabSettingActivity.class : TabSettingActivity.class)
                : (skyPort ? SkyPortPhoneSettingActivity.class : PhoneSettingActivity.class);
        startActivity(new Intent(this, screen));
    }

    /**
     * Logs on with the active profile and opens the panel screen; the app's logon timeout and
     * failure handling take it from there.
     */
    public void performConnect() {
        if (!myApp.audioManager.checkRecordingPermission(this, true)) {
            return; // asked; onRequestPermissionsResult connects once recording is granted
        }
        CCPanelSettings settings = CCPanelSettings.getInstance();
        String server = settings.getServerAddress();
        int port = settings.getServerPort();
        int profileId = myApp.getProfileId();
        // A SkyPort profile replaces only the server and the port. The username, password and
        // connection type still come from CCPanelSettings.
        if (profileId >= Store2Manager.totalProfilesCount) {
            SkyPortProfilesListData profile = skyPortProfiles.get(profileId - Store2Manager.totalProfilesCount);
            server = profile.getDns();
            // The backend sends the port as text, and parseInt throws if it is not a number.
            port = Integer.parseInt(profile.getPort());
        }
        MainActivity.createKeysets(myApp); // the panel events look them up from the first one
        myApp.startAgentService();
        // Marked active before logon is called, and the timeout starts only after the logon call.
        myApp.setConnectionActive(true);
        myApp.jniIClient.logon(server, port, settings.getUsername(),
                EncryptionDecryption.getInstance().decryptString(settings.getPassword()),
                settings.getConnectionType(), null);
        myApp.startLogonTimeout();
        // Raised before the panel screen starts, so AppAudioManager sees it on the first headset
        // change.
        launchModeFlag = true;
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was cancelled, and nothing happens.
        if (requestCode == CCPanelApp.PERMISSION_REQUEST_RECORD_AUDIO && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performConnect();
            } else if (myApp.myWearableService != null) {
                // The watch is told of the refusal instead of being left waiting for a connection.
                myApp.myWearableService.send(Constants.DENIED_PERMISSION);
            }
        }
    }
}
