/*
 * Hosts a preference screen for editing a SkyPort profile. The activity places a
 * MyPreferencesFragment in its container, and the fragment loads the profile chosen by the app's
 * profile id from IVPUser's stored list, fills and filters the fields, and builds the role list
 * from Role. Static change listeners validate input and keep summaries current. They also write
 * network quality, reply visibility and vibrate choices to Store2Manager as those change. Network
 * quality and role are also kept in static fields; on pause, any change since the last push is
 * written into the stored profile list and posted to the server. Pausing also finishes the screen
 * unless a preference click happened within the previous 100 ms.
 */
package com.elnelor.mobile.ccpanel;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elnelor.mobile.ccpanel.skyport.SkyPortProfilesListData;
import com.elnelor.mobile.ccpanel.skyport.SkyPortProfilesListPreference;
import com.elnelor.mobile.ccpanel.skyport.VirtualClientProfileData;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract, so it is opened through a subclass. The last/selected quality and role fields are
 * static, so they outlive any one instance and let onPause compare values across visits; all four
 * start at 0.
 */
public abstract class SkyPortSettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Time of the latest preference click, written by the fragment; while it is 0 the first pause
     * always finishes the screen.
     */
    private long lastInteractionTime = 0;
    private CCPanelApp myApp;
    /**
     * Stored profile list loaded in onCreate; sendProfileData indexes into it and saves it back,
     * and does nothing while it is null.
     */
    ArrayList<SkyPortProfilesListData> genICList = null;

    private static int lastSelectedNetworkQuality;
    private static int selectedNetworkQuality;

    private static int lastSelectedRoleID;
    private static int selectedRoleID;

    /**
     * Shared by every bound preference: it validates the new value and sets the summary, and
     * returning false makes the preference keep its old value. The other listeners call it to get
     * the same summary handling.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                // The summary is the display entry paired with the value; a value not among the
                // entry values gives index -1 and clears the summary.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index]
                        : null);

            } else if (preference instanceof RingtonePreference) {
                // An empty ringtone value means silent; a URI that RingtoneManager cannot resolve
                // clears the summary instead.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));
                    if (ringtone == null) {
                        preference.setSummary(null);
                    } else {
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
            } else {
                // getAppendString always returns an empty string, so these keys match the plain
                // keys used in the fragment.
                if (preference.getKey().equals("server_port" + getAppendString())) {
                    int port;
                    try {
                        port = Integer.parseInt(stringValue);
                    } catch (NumberFormatException nfe) {
                        // Non-numeric text becomes 0 so the range check below rejects it.
                        port = 0;
                    }
                    // Examples: "8080" passes; "0", "080" (leading zero), "70000" and "abc" are
                    // rejected with a toast.
                    if ((port < 1) || (port > 65535) || stringValue.startsWith("0"))
                    { //port out of limits? Or leading 0 ?
                        Toast.makeText(preference.getContext(),
                                "Port must be between 1 and 65535",
                                Toast.LENGTH_SHORT).show();

                        return false;
                    }
                } else if (preference.getKey().equals("profile_name" + getAppendString())) {
                    // Runs of whitespace become one space, e.g. "a \n b" gives "a b". A name that
                    // is only whitespace becomes " ", which the trimmed check rejects as empty.
                    stringValue = stringValue.replaceAll("[\\s\\n]+", " "); // collapse white spaces
                    if (stringValue.trim().equals("")) { //empty name can't be accepted.
                        Toast.makeText(preference.getContext(),
                                "It can't be empty",
                                Toast.LENGTH_SHORT).show();

                        return false;
                    }
                } else if (preference.getKey().equals("server_address" + getAppendString())) {
                    // An empty address gets the same message as an empty name; an address longer
                    // than 255 characters is refused as invalid.
                    if (stringValue.equals("")) {
                        Toast.makeText(preference.getContext(),
                                "It can't be empty",
                                Toast.LENGTH_SHORT).show();

                        return false;
                    }
                    //Edit Server address
                    if (stringValue.isEmpty() || (stringValue.length() == 0) || (stringValue.length() > 255))
                    {
                        Toast.makeText(preference.getContext(),
                                "Invalid IP or server address",
                                Toast.LENGTH_SHORT).show();

                        return false;
                    }
                }

                // Reached only by values that passed the key checks above; for profile_name the
                // summary shows the collapsed text.
                preference.setSummary(stringValue);
            }

            return true;
        }

        public String getAppendString() {
            CCPanelSettings.getInstance().getActiveProfile();
            return "";
        }
    };

    /**
     * Stores the parsed quality in Store2Manager, refreshes the summary through the shared
     * listener and records the choice for onPause. Values are parsed as integers, so the list's
     * entry values must be numeric.
     */
    private static Preference.OnPreferenceChangeListener onNetworkQualityChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            Store2Manager.getInstance(preference.getContext()).setData(Store2Manager.kStore2NetworkQuality, Integer.parseInt(String.valueOf(value)));
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
            selectedNetworkQuality = Integer.parseInt(String.valueOf(value));
            return true;
        }
    };

    /**
     * Stores the switch's new value as given, with no summary update.
     */
    private static Preference.OnPreferenceChangeListener onSilenceReplyAlwaysVisibleChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            Store2Manager.getInstance(preference.getContext()).setData(Store2Manager.kStore2KeepReplyOn, value);
            return true;
        }
    };

    private static Preference.OnPreferenceChangeListener onRoleChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            CCPanelApp app = (CCPanelApp) CCPanelApp.instance;

            // The server's active role is only updated while the main connection status is
            // positive; the choice is still saved locally in either case.
            if (app.jniIClient.mainConnectionStatus > 0) {
                Role.updateActiveRole(Integer.parseInt(String.valueOf(value)));
            }

            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
            CCPanelSettings.getInstance().setRoleId(Integer.parseInt(String.valueOf(value)));

            // Recorded for onPause, which posts it together with network quality when either
            // differs from the last pushed value.
            selectedRoleID = Integer.parseInt(String.valueOf(value));

            return true;
        }
    };

    /**
     * Stores the vibrate switch's new value as given.
     */
    private static Preference.OnPreferenceChangeListener onNotificationVibrateSwitchChanged = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            Store2Manager.getInstance(preference.getContext()).setData(Store2Manager.kStore2InAppVibrate, value);
            return true;
        }
    };

    /**
     * Attaches the shared listener and runs it once with the initial value so the summary is
     * filled at once. A preference that needs a different listener must get it after this call, or
     * this call replaces it.
     */
    private static void bindPreferenceSummaryToValue(Preference preference, Object value) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = (CCPanelApp) getApplication();
        setContentView(R.layout.settings_layout);

        myApp.setStatusBarsTheme(this);

        // The fragment reads myApp through myParent in its own onCreate, so myApp is assigned
        // above before the transaction runs.
        MyPreferencesFragment pf = new SkyPortSettingsActivity.MyPreferencesFragment();
        CCPanelSettings.getInstance();
        CCPanelSettings.getInstance().getActiveProfileType();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.preference_container, pf).commit();


        setupActionBar();

        // Loaded after the fragment transaction is queued; the fragment loads its own copy of the
        // list.
        genICList = IVPUser.getInstance().loadSkyPortProfilesFromPreference();
    }


    @Override
    protected void onResume() {
        super.onResume();

        //to get latest link/locate ringtone selected
        String uri = CCPanelSettings.getInstance().getRingtoneUri();
        // The ringtone held in CCPanelApp is rebuilt each time the screen resumes, so a new choice
        // takes effect; an empty URI clears it. The rebuilt ringtone is tagged with
        // voice-communication signalling usage.
        if( !uri.isEmpty() ) {
            CCPanelApp.ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
            AudioAttributes audioAttributes =
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                            .build();
            // getRingtone can return null for a URI it cannot resolve, which leaves the stored
            // ringtone null.
            if (CCPanelApp.ringtone != null)
                CCPanelApp.ringtone.setAudioAttributes(audioAttributes);
        } else {
            CCPanelApp.ringtone = null;
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Finish the screen unless the pause closely follows a preference click (last click time is
    // saved in onPreferenceTreeClick), then push changed network quality / role to the profile
    @Override
    protected void onPause() {
        super.onPause();

        long currentTime = System.currentTimeMillis();
        // Example: a click at time t and a pause at t+50 ms keep the screen; a pause 150 ms later
        // finishes it. The profile push below runs in both cases.
        if ((currentTime - lastInteractionTime) > 100) {
            finish();
        }
        try {
            // Since all four fields start at 0, nothing is sent until a listener changes a
            // selection.
            if (lastSelectedNetworkQuality != selectedNetworkQuality || lastSelectedRoleID != selectedRoleID) {

                sendProfileData(selectedNetworkQuality, selectedRoleID);
            }
        } catch (Exception e) {
            // XLog.d writes nothing, so failures here leave no log output.
            XLog.d("postProfileData", "" + e);
        }
    }

    /**
     * Writes the chosen quality and role into the stored profile list and posts them to the
     * server.
     */
    public void sendProfileData(int networkQuality, int role) {
        SkyPortProfilesListPreference skyPortProfilesListPreference = new SkyPortProfilesListPreference(myApp);

        String authToken = skyPortProfilesListPreference.getUserAuthToken();

        if (genICList != null) {
            // The list position is the app profile id minus Store2Manager.totalProfilesCount; e.g.
            // id 5 with a count of 3 reads entry 2. A position outside the list throws, and
            // onPause catches it.
            SkyPortProfilesListData skyPortProfilesListData = genICList.get(myApp.getProfileId() - Store2Manager.totalProfilesCount);
            // Find the profile in the list and update the local storage.
            for (int i = 0; i < genICList.size(); i++) {
                // For each entry whose vicUuid equals the selected UUID, a new
                // VirtualClientProfileData built from the static selections is attached to the
                // profile read above. That profile is then stored at the matching position and the
                // whole list is saved.
                if (genICList.get(i).getVicUuid().equals(skyPortProfilesListPreference.getSelectedUUID())) {
                    VirtualClientProfileData virtualClientProfileData = new VirtualClientProfileData();
                    virtualClientProfileData.setNetworkquality(selectedNetworkQuality);
                    virtualClientProfileData.setPreferedrole(selectedRoleID);
                    skyPortProfilesListData.setVirtualClientProfileData(virtualClientProfileData);
                    genICList.set(i, skyPortProfilesListData);
                    IVPUser.getInstance().saveSkyPortProfilesToPreference(genICList);
                }
            }
            // Recording the pushed values makes later pauses skip the post until another change.
            // While genICList is null they stay unchanged, so every pause tries again.
            lastSelectedNetworkQuality = selectedNetworkQuality;
            lastSelectedRoleID = selectedRoleID;
            // Posts the parameters rather than the static fields; onPause passes the static
            // values, so both agree.
            IVPUser.getInstance().postProfileData(authToken, skyPortProfilesListData.getVicUuid(), networkQuality, role);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Configure top toolbar
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.settings_toolbar);

        // If the layout has no toolbar, no action bar is set up and there is no home button.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            this.getSupportActionBar().setTitle(R.string.title_activity_settings);
            getSupportActionBar().setHomeButtonEnabled(true);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Only the preferences fragments may be hosted
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity asks this before hosting a fragment by class name; only the plain
        // PreferenceFragment and MyPreferencesFragment are accepted.
        if (PreferenceFragment.class.getName().equals(fragmentName)
                || MyPreferencesFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        return false;
    }


    /**
     * Runs the inherited back handling; both the back key and the toolbar home button end up here.
     */
    void performBack() {
        super.onBackPressed();
    }


    @Override
    public void onBackPressed() {
        performBack();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow reports android.R.id.home and acts like back; other items go to
        // the default handling.
        if (id == android.R.id.home) {
            performBack();
            return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /////////////////////////////////////////////////////////////////////
    // Support older than API 23
    /////////////////////////////////////////////////////////////////////
    public static class MyPreferencesFragment extends PreferenceFragment implements Role.RoleReceivedNotifier {
        int appMode = 0;
        /**
         * Set in doAttach only when the host is a SkyPortSettingsActivity; onCreate and
         * onPreferenceTreeClick dereference it, so any other host fails.
         */
        SkyPortSettingsActivity myParent;
        /**
         * Key of the role list; onCreate sets it and roleReceived reads it later.
         */
        String roleKey;

        /**
         * Older platforms call only this overload and newer ones also call the Context one;
         * doAttach only assigns the parent, so running it twice does no harm.
         */
        @Override
        public void onAttach(Activity activity) //for devices below API 23
        {
            super.onAttach(activity);
            doAttach(activity);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            doAttach(context);
        }

        private void doAttach(Context context) {
            if (context instanceof SkyPortSettingsActivity) {
                myParent = (SkyPortSettingsActivity) context;
            }
        }

        /**
         * Builds the role list in one of three ways. When connected with server roles, only the
         * managed entry is shown and the list is disabled. When roles are still pending, this
         * fragment is registered for roleReceived and the list is disabled. Otherwise it requests
         * roles for the active profile and lists the roles already known.
         */
        private void setRolesListPreference(ListPreference roles) {
            String label = "LQ/Gen-IC Managed";  //start with default index 0 - label
            int selectedRole = 0;

            List<CharSequence> entries = new ArrayList<CharSequence>();
            List<CharSequence> entryValues = new ArrayList<CharSequence>();

            CCPanelApp app = (CCPanelApp) CCPanelApp.instance;

            Boolean isConnected = app.isConnected();
            int currRoleId = CCPanelSettings.getInstance().getRoleId();

            // When connected with server roles the user cannot choose: the list holds only value
            // "0".
            if (isConnected && (Role.fromServer)) { //currently connected and roles loaded from server
                // Just pick up the set role '0'
                entryValues.add(Integer.toString(0)); //add the index
                entries.add(label);
                roles.setEntries(entries.toArray(new CharSequence[entries.size()]));
                roles.setEntryValues(entryValues.toArray(new CharSequence[entries.size()]));
                roles.setValue(Integer.toString(0));
                roles.setSummary(label);
                roles.setEnabled(false);

            } else { //then not connected, check if roles loaded
                // roleReceived calls back into this method once the reply arrives.
                if (Role.getPending) { //then it's pending
                    Role.setRolesRxNotifier(this); //this is to populate the list when reply is received
                    roles.setEnabled(false);  //we disable - then when it's active is enabled
                } else { //then proceed to roles population:
                    // Load the role names
                    boolean ready = Role.Roles.size() > 0;
                    // ready is taken before the request below, so it reflects roles already
                    // loaded, not the result of this request.
                    try {
                        SkyPortProfilesListPreference prefs = new SkyPortProfilesListPreference(getActivity().getApplicationContext());
                        ArrayList<SkyPortProfilesListData> profiles = IVPUser.getInstance().loadSkyPortProfilesFromPreference();
                        // Host and port come from the active SkyPort profile, at the active
                        // profile number minus totalProfilesCount. A missing list, a bad position
                        // or a non-numeric port ends in the catch.
                        Role.populateRoles(profiles.get(prefs.getSkyPortActiveProfile() - Store2Manager.totalProfilesCount).getDns(),
                                Integer.parseInt(profiles.get(prefs.getSkyPortActiveProfile() - Store2Manager.totalProfilesCount).getPort()),
                                5000, false, this);
                    } catch (Exception e) {
                        XLog.d("setRolesListPreference", "" + e);
                    }

                    // With no roles yet, the list stays disabled on the managed default.
                    if (!ready) //continue working with the default role until it's done
                    {
                        roles.setEnabled(false);
                    } else { //then populate && enable
                        roles.setEnabled(true);
                        //add always index 0 named "LQ/Gen-IC Managed" - Follow the order.
                        label = "LQ/Gen-IC Managed";
                        // Entry 0 is always the managed choice, placed ahead of the server roles.
                        entryValues.add(Integer.toString(0)); //default is managed by server, index 0
                        entries.add(label);

                        for (int i = 0; i < Role.Roles.size(); i++) {
                            Role role = Role.Roles.get(i);
                            entryValues.add(Integer.toString(role.id)); //add the index
                            entries.add(role.label);

                            // Example: roles 3 "A" and 7 "B" with stored id 7 give values 0, 3, 7,
                            // value "7" and summary "B". A stored id not in the list leaves value
                            // 0 and the managed label.
                            if (currRoleId > 0) {
                                if (role.id == currRoleId) {
                                    label = role.label;
                                    selectedRole = role.id;
                                }
                            }
                        }
                        // A stored id of 0 or less means server managed.
                        if (currRoleId < 1) { //server managed
                            selectedRole = 0;
                        }

                        roles.setEntries(entries.toArray(new CharSequence[entries.size()]));
                        roles.setEntryValues(entryValues.toArray(new CharSequence[entries.size()]));
                        roles.setDefaultValue(Integer.toString(0));
                        roles.setValue(Integer.toString(selectedRole));
                        roles.setSummary(label);
                    }
                }
            }
        }

        /////////////////////////////////////////////////////////////////////////////////////////////
        // Called to do initial creation of a fragment. This is called after onAttach and before onCreateView.
        //////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            myParent.myApp.getProfileId();
            SkyPortProfilesListData skyPortProfilesListData = null;
            ArrayList<SkyPortProfilesListData> skyPortProfilesLists = IVPUser.getInstance().loadSkyPortProfilesFromPreference();
            if (skyPortProfilesLists != null) {
                // Same offset as sendProfileData: app profile id minus totalProfilesCount. A null
                // list leaves name, address and port unbound.
                skyPortProfilesListData = skyPortProfilesLists.get(myParent.myApp.getProfileId() - Store2Manager.totalProfilesCount);
            }

            ListPreference activeRole;
            CCPanelSettings settings = CCPanelSettings.getInstance();
            settings.getActiveProfile();
            // The preferences must be inflated before any findPreference call below.
            addPreferencesFromResource(R.xml.preferences_genic);
            this.roleKey = "role_id";
            activeRole = (ListPreference) findPreference(roleKey);
            // Roles are set up before the role summary is bound further down.
            setRolesListPreference(activeRole);  //first populate the roles before loading the sub-Activity screen

            setHasOptionsMenu(true);

            Integer networkQuality = null;
            if (skyPortProfilesListData != null) {
                SkyPortSettingsActivity.bindPreferenceSummaryToValue(findPreference("profile_name"),
                        "" + skyPortProfilesListData.getDeviceName());

                SkyPortSettingsActivity.bindPreferenceSummaryToValue(findPreference("server_address"),
                        "" + skyPortProfilesListData.getDns());

                SkyPortSettingsActivity.bindPreferenceSummaryToValue(findPreference("server_port"),
                        "" + skyPortProfilesListData.getPort());

                networkQuality = skyPortProfilesListData.getVirtualClientProfileData().getNetworkquality();
            }
            SkyPortSettingsActivity.bindPreferenceSummaryToValue(findPreference("promo_code"),
                    settings.getPromoCode());

            // A missing or 0 quality means automatic and becomes 1. Qualities map to list
            // positions shifted by one: quality 2 selects index 1.
            if (networkQuality == null)
                networkQuality = 0;

            // Default = automatic (i.e. adaptive)
            if (networkQuality == 0)
                networkQuality = 1;

            SkyPortSettingsActivity.bindPreferenceSummaryToValue(findPreference("network_quality"),
                    networkQuality);
            // Set after binding, because bindPreferenceSummaryToValue installs the summary
            // listener and would replace this one. onNetworkQualityChanged still updates the
            // summary through it. The initial bind does not record selectedNetworkQuality.
            findPreference("network_quality").setOnPreferenceChangeListener(onNetworkQualityChanged);
            ((ListPreference) findPreference("network_quality")).setValueIndex(networkQuality - 1);

            // Locate ringtone
            SkyPortSettingsActivity.bindPreferenceSummaryToValue(findPreference("notifications_ringtone"),
                    settings.getRingtoneUri());

            ((EditTextPreference) findPreference("server_address")).setText("To Do");
            ((EditTextPreference) findPreference("profile_name")).setText("To Do");
            ((EditTextPreference) findPreference("promo_code")).setText(settings.getPromoCode());

            // These inner EditTexts get input filters below; the server address one also supplies
            // the Context for Store2Manager.
            EditText serverAddressEditText = ((EditTextPreference) findPreference("server_address")).getEditText();
            EditText profileNameEditText = ((EditTextPreference) findPreference("profile_name")).getEditText();
            EditText promoCodeEditText = ((EditTextPreference) findPreference("promo_code")).getEditText();
            promoCodeEditText.setContentDescription(getString(R.string.content_desc_trial_code));

            // With server roles the summary shows the managed choice "0"; otherwise it shows the
            // stored role id. The role listener is set after this binding for the same reason as
            // network quality.
            if (Role.fromServer ) {
                SkyPortSettingsActivity.bindPreferenceSummaryToValue(findPreference("role_id"), "0");
            } else {
                SkyPortSettingsActivity.bindPreferenceSummaryToValue(findPreference("role_id"), "" + settings.getRoleId());
            }
            findPreference("role_id").setOnPreferenceChangeListener(onRoleChanged);

            ((SwitchPreference) findPreference("reply_always_visible")).setChecked((Boolean.valueOf(String.valueOf(Store2Manager.getInstance(
                    serverAddressEditText.getContext()).getData(Store2Manager.kStore2KeepReplyOn)))));
            // The switch's checked state comes from turning the stored value into text and reading
            // it as a Boolean, so null or anything but "true" (any case) shows as off.
            findPreference("reply_always_visible").setOnPreferenceChangeListener(onSilenceReplyAlwaysVisibleChanged);

            // Analytics enable/disable
            ((SwitchPreference) findPreference("analytics_toggle_switch")).setChecked((Boolean.valueOf(String.valueOf(Store2Manager.getInstance(
                    serverAddressEditText.getContext()).getData(Store2Manager.kStore2AnalyticConsent)))));

            ((SwitchPreference) findPreference("notification_vibrate_switch")).setChecked(settings.usesVibrateNotification());
            // The vibrate switch starts from CCPanelSettings, but its changes are written to
            // Store2Manager.
            findPreference("notification_vibrate_switch").setOnPreferenceChangeListener(onNotificationVibrateSwitchChanged);


            // Removes every whitespace character from typed or pasted text; e.g. "ab c\t1" becomes
            // "abc1". The same array is given to both the server address and the promo code.
            InputFilter filters[] = new InputFilter[1];
            filters[0] = new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int
                        end, Spanned dest, int dstart, int dend) {
                    return source.toString().replaceAll("\\s+", "");
                }
            };
            InputFilter profileNameFilters[] = new InputFilter[1];
            // Profile name filter: text inserted at the start is trimmed, and a single space is
            // dropped when the existing text already ends in a space; e.g. adding " " to "ab "
            // leaves "ab ".
            profileNameFilters[0] = new InputFilter() {

                @Override
                public CharSequence filter(CharSequence source, int start, int
                        end, Spanned dest, int dstart, int dend) {
                    String s = source.toString();
                    String spannedString = dest.toString();
                    if (dstart == 0)
                        s = s.trim();  //no leading spaces
                    else {
                        // When dstart > 0, dest is non-empty, so taking its last character stays
                        // in range. The check looks at the end of the whole text, not at the
                        // insertion point.
                        String lastChar = spannedString.substring(spannedString.length() - 1, spannedString.length());
                        if (s.equals(lastChar) && lastChar.equals(" ")) {
                            //clear successive spaces
                            s = "";
                        }
                    }
                    return s;
                }
            };

            addFilters(serverAddressEditText, filters);
            addFilters(profileNameEditText, profileNameFilters);//Allow white spaces here, for a better user reading.
            addFilters(promoCodeEditText, filters);

            // myParent, the host activity, serves as the Context for the audio capability checks.
            updateCapabilities(myParent);

            SwitchPreference switchPreference = (SwitchPreference) findPreference("analytics_toggle_switch");
            // Only this lookup is null-checked; the others expect their keys to exist in the
            // resource.
            if( switchPreference != null) {
                switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean value = (Boolean.valueOf(String.valueOf(newValue)));
                        CCPanelSettings.getInstance().setShouldSendAnalytics(value);
                        // The consent change is saved in CCPanelSettings and sent at once.
                        CCPanelApp.sendAnalytics();//Send it right away
                        return true;
                    }
                });
            }
        }

        /**
         * New filters are placed ahead of the field's existing ones, so they run first and any
         * later filter, such as a length limit, sees the cleaned text.
         */
        private void addFilters(EditText editText, InputFilter[] newFilters) {
            InputFilter[] currentFilters = editText.getFilters();
            if (currentFilters.length > 0) {
                InputFilter[] combinedFilters = new InputFilter[newFilters.length + currentFilters.length];
                System.arraycopy(newFilters, 0, combinedFilters, 0, newFilters.length);
                System.arraycopy(currentFilters, 0, combinedFilters, newFilters.length, currentFilters.length);
                editText.setFilters(combinedFilters);
            } else {
                editText.setFilters(newFilters);
            }
        }


        ///////////////////////////////////////////////////////////////////////////////////////////////
        // Record the click time so that onPause doesn't finish the activity
        ///////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // A click that opens another screen can pause this activity right away; this timestamp
            // lets onPause skip finish() within the next 100 ms.
            myParent.lastInteractionTime = System.currentTimeMillis();
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        ///////////////////////////////////////////////////////////////////////////////////////////////
        // Configure preference list based on capabilities
        ///////////////////////////////////////////////////////////////////////////////////////////////
        private void updateCapabilities(Context context) {

            // Are we running on hardware with echo cancellation support?
            // Update echo cancellation text in preferences
            Preference ec = findPreference("ec_supported");
            // A missing preference is skipped, so a screen without these entries still loads.
            if (ec != null) {
                if (AppAudioManager.isEchoCancellationSupported(context)) {
                    ec.setTitle(R.string.pref_title_echo_cancellation);
                    ec.setSummary(R.string.pref_summary_echo_cancellation);
                } else {
                    ec.setTitle(R.string.pref_title_no_echo_cancellation);
                    ec.setSummary(R.string.pref_summary_no_echo_cancellation);
                }
            }

            // Are we running on hardware with low latency audio support?
            // Update low latency text in preferences
            Preference ll = findPreference("low_latency");
            if (ll != null) {
                // Pro audio is checked first, so it wins over plain low latency when both are
                // supported.
                if (AppAudioManager.isProAudioSupported(context)) {
                    ll.setTitle(R.string.pref_title_pro_audio);
                    ll.setSummary(R.string.pref_summary_pro_audio);
                } else if (AppAudioManager.isLowLatencyAudioSupported(context)) {
                    ll.setTitle(R.string.pref_title_low_latency_audio);
                    ll.setSummary(R.string.pref_summary_low_latency_audio);
                } else {
                    ll.setTitle(R.string.pref_title_no_low_latency_audio);
                    ll.setSummary(R.string.pref_summary_no_low_latency_audio);
                }
            }
        }


        ///////////////////////////////////////////////////////////////////////////////////////////////
        @Override
        public void roleReceived() {
            //Reload the role list once the roles have been received
            ListPreference roles = (ListPreference) findPreference(this.roleKey);
            // The placeholder summary remains only while roles are pending or empty; otherwise
            // setRolesListPreference replaces it. A still-pending state registers this fragment
            // again.
            roles.setSummary("new role Loaded");
            setRolesListPreference(roles);
        }
    }
}
