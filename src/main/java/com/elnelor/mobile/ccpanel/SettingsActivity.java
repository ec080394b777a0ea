/*
 * Builds the settings screen around one fragment, which loads the active profile's preference XML
 * and fills each field from CCPanelSettings rather than from the values the preferences saved.
 * Every user change then passes through onPreferenceChange. That method strips the profile suffix
 * from the key so one switch case serves each profile, validates the text, writes through
 * CCPanelSettings or Store2Manager, and on refusal shows a toast and returns false. Two
 * information rows report this device's echo cancellation and low-latency audio support. The
 * activity itself only holds the layout, the toolbar and Up navigation.
 */
package com.elnelor.mobile.ccpanel;

import android.app.FragmentTransaction;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elnelor.mobile.ccpanel.utils.Validator;

/**
 * Settings screen of the active stored profile (0 to 3) on that profile's preference XML. A change
 * is checked with Validator and stored through CCPanelSettings and Store2Manager; a bad value is
 * refused with its message and the stored one stays.
 */
public abstract class SettingsActivity extends AppCompatPreferenceActivity {

    /** The preference XML of each stored profile by index, whose keys carry the profile's suffix. */
    private static final int[] PROFILE_PREFERENCES = {R.xml.preferences, R.xml.preferences_1, R.xml.preferences_lq, R.xml.preferences_lq_1};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        ((CCPanelApp) getApplication()).setStatusBarsTheme(this);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.preference_container, new MyPreferencesFragment()).commit();

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        // The action bar is set only when the layout has a toolbar, so getSupportActionBar is
        // never called before it exists.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(R.string.title_activity_settings);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only this fragment class can be opened by name through the activity's intent.
        return MyPreferencesFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class MyPreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        private CCPanelSettings settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            settings = CCPanelSettings.getInstance();
            // The active profile must be 0 to 3 to index the XML array.
            addPreferencesFromResource(PROFILE_PREFERENCES[settings.getActiveProfile()]);

            // Shown from the store, not from the old preferences; the password is never shown or
            // kept in plain preferences.
            bind(CCPanelSettings.KEY_PROFILE_NAME, settings.getProfileName(settings.getActiveProfile()));
            bind(CCPanelSettings.KEY_SERVER_ADDRESS, settings.getServerAddress());
            // Numbers are handed over as text because list and edit-text preferences hold strings.
            bind(CCPanelSettings.KEY_SERVER_PORT, String.valueOf(settings.getServerPort()));
            bind(CCPanelSettings.KEY_USERNAME, settings.getUsername());
            // A null value makes the field non-persistent, so a typed password is not written to
            // the preferences file and no current value is shown.
            bind(CCPanelSettings.KEY_PASSWORD, null);
            bind(CCPanelSettings.KEY_PROMO_CODE, settings.getPromoCode());
            bind(CCPanelSettings.KEY_NETWORK_QUALITY, String.valueOf(settings.getNetworkQuality()));
            bind(CCPanelSettings.KEY_ROLE_ID, String.valueOf(settings.getRoleId()));
            bind(CCPanelSettings.KEY_SILENCE_SUPPRESSION, settings.isSilenceSuppressing());
            bind(CCPanelSettings.KEY_REPLY_KEY_ALWAYS_VISIBLE, settings.isReplyKeyAlwaysVisible());
            bind(CCPanelSettings.KEY_RINGTONE, settings.getRingtoneUri());
            bind(CCPanelSettings.KEY_NOTIFICATION_VIBRATE_SWITCH, settings.usesVibrateNotification());
            bind(CCPanelSettings.KEY_ANALYTICS_TOGGLE_SWITCH, settings.shouldSendAnalytics());

            // What this device's audio offers, shown as the SkyPort settings show it.
            boolean ec = AppAudioManager.isEchoCancellationSupported(getActivity());
            findPreference("ec_supported").setTitle(ec ? R.string.pref_title_echo_cancellation : R.string.pref_title_no_echo_cancellation);
            findPreference("ec_supported").setSummary(ec ? R.string.pref_summary_echo_cancellation : R.string.pref_summary_no_echo_cancellation);
            boolean pro = AppAudioManager.isProAudioSupported(getActivity());
            boolean low = AppAudioManager.isLowLatencyAudioSupported(getActivity());
            // Pro audio wins over low latency: with both supported the pro strings show, and with
            // neither the no-low-latency strings show.
            findPreference("low_latency").setTitle(pro ? R.string.pref_title_pro_audio : low ? R.string.pref_title_low_latency_audio : R.string.pref_title_no_low_latency_audio);
            findPreference("low_latency").setSummary(pro ? R.string.pref_summary_pro_audio : low ? R.string.pref_summary_low_latency_audio : R.string.pref_summary_no_low_latency_audio);
        }

        private void bind(String key, Object value) {
            // A per-profile key carries the profile suffix; a setting kept once for all profiles
            // is found by the bare key instead.
            Preference preference = findPreference(settings.getActiveKey(key));
            if (preference == null) {
                preference = findPreference(key); // kept once for all profiles in the XML
            }
            // A key missing from this profile's XML is skipped.
            if (preference == null) {
                return;
            }
            // The setChecked, setValue and setText calls below do not go through this listener, so
            // filling the fields writes nothing back.
            preference.setOnPreferenceChangeListener(this);
            if (value == null) {
                preference.setPersistent(false);
            } else if (preference instanceof TwoStatePreference) {
                ((TwoStatePreference) preference).setChecked((Boolean) value);
            } else if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
                // The summary shows the entry's label, not its stored value.
                preference.setSummary(((ListPreference) preference).getEntry());
            } else if (preference instanceof EditTextPreference) {
                ((EditTextPreference) preference).setText((String) value);
                preference.setSummary((String) value);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            String suffix = settings.getSuffix();
            // Keys are compared without the profile suffix: a key K followed by the suffix becomes
            // K, so one case serves each profile.
            if (!suffix.isEmpty() && key.endsWith(suffix)) {
                key = key.substring(0, key.length() - suffix.length());
            }
            // Booleans become "true" or "false" here; the cases that need the Boolean itself use
            // newValue.
            String value = String.valueOf(newValue);
            Store2Manager store = Store2Manager.getInstance(getActivity());
            // Holds the string resource of the refusal message; 0 means the value was accepted.
            int refused = 0;
            switch (key) {
                case CCPanelSettings.KEY_PROFILE_NAME:
                    // Runs of blanks collapse to one space before the trim and the 20-character
                    // limit, so " Bay   2 " becomes "Bay 2"; an empty name or one over 20
                    // characters is refused.
                    value = Validator.validStringFrom(value.replaceAll("\\s+", " "), null, 20, true);
                    if (value == null)
                        refused = R.string.settings_bad_profile_name;
                    else
                        settings.setProfileName(value);
                    break;
                case CCPanelSettings.KEY_SERVER_ADDRESS:
                    if (!Validator.validateIPAddressAndHostname(value, "", 255))
                        refused = R.string.settings_bad_server_address;
                    else
                        settings.setServerAddress(value);
                    break;
                case CCPanelSettings.KEY_SERVER_PORT:
                    // Text that is not a number, or that lies outside 0 to 65535, yields 0, and 0
                    // is refused too: "70000" and "abc" are refused, while "5060" is kept.
                    int port = Validator.validIntegerFrom(value, 0, 65535);
                    if (port < 1)
                        refused = R.string.settings_bad_server_port;
                    else
                        settings.setServerPort(port);
                    break;
                case CCPanelSettings.KEY_USERNAME:
                    value = Validator.validStringFrom(value, null, 10, true);
                    // The name is trimmed and must be 1 to 10 characters with no inner space: " op
                    // " is kept as "op", and "op x" is refused.
                    if (value == null || value.contains(" "))
                        refused = R.string.settings_bad_username;
                    else
                        settings.setUsername(value);
                    break;
                case CCPanelSettings.KEY_PASSWORD:
                    // The password is checked untrimmed against the maximum length in the string
                    // resource, and it is stored only in encrypted form.
                    if (Validator.validPasswordStringFrom(value, null, Integer.parseInt(getString(R.string.password_maxlength)), false) == null)
                        refused = R.string.settings_bad_password;
                    else
                        settings.setPassword(EncryptionDecryption.getInstance().encryptString(value));
                    break;
                case CCPanelSettings.KEY_PROMO_CODE:
                    settings.setPromoCode(value);
                    break;
                case CCPanelSettings.KEY_NETWORK_QUALITY:
                    // The list's entry values must be integer text, since parseInt reads them.
                    store.setData(Store2Manager.kStore2NetworkQuality, Integer.parseInt(value));
                    break;
                case CCPanelSettings.KEY_ROLE_ID:
                    settings.setRoleId(Integer.parseInt(value));
                    break;
                case CCPanelSettings.KEY_SILENCE_SUPPRESSION:
                    // Switches pass their Boolean unchanged, not the text form.
                    store.setData(Store2Manager.kStore2SilenceSuppression, newValue);
                    break;
                case CCPanelSettings.KEY_REPLY_KEY_ALWAYS_VISIBLE:
                    store.setData(Store2Manager.kStore2KeepReplyOn, newValue);
                    break;
                case CCPanelSettings.KEY_RINGTONE: // rings from the next call on, as SkyPortSettingsActivity does
                    // An empty value is the silent choice and leaves no ringtone.
                    CCPanelApp.ringtone = value.isEmpty() ? null : RingtoneManager.getRingtone(getActivity(), Uri.parse(value));
                    if (CCPanelApp.ringtone != null)
                        CCPanelApp.ringtone.setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING).build());
                    break;
                case CCPanelSettings.KEY_NOTIFICATION_VIBRATE_SWITCH:
                    store.setData(Store2Manager.kStore2InAppVibrate, newValue);
                    break;
                case CCPanelSettings.KEY_ANALYTICS_TOGGLE_SWITCH:
                    settings.setShouldSendAnalytics((Boolean) newValue);
                    // Runs after the flag is stored, so it acts on the new choice.
                    CCPanelApp.sendAnalytics();
                    break;
            }
            if (refused != 0) {
                Toast.makeText(getActivity(), refused, Toast.LENGTH_SHORT).show();
                // Returning false makes the preference keep its old value, both on screen and in
                // its own storage.
                return false;
            }
            if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                preference.setSummary(list.getEntries()[list.findIndexOfValue(value)]);
            } else if (preference instanceof EditTextPreference && preference.isPersistent()) {
                preference.setSummary(value);
            }
            // Returning true lets the preference store the new value itself.
            return true;
        }
    }
}
