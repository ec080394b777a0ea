/*
 * Holds the app's connection, profile, demo and notification settings as a single instance that
 * exists only after register(Context) has run; before that getInstance returns null. Most getters
 * read a named entry from Store2Manager and fall back to a fixed default when the entry is
 * missing, empty or fails the matching checkValid* test; orientation, ringtone and profile count
 * come from the default SharedPreferences instead. A SharedPreferences change listener sets the
 * reconnect and promo-code flags, and setCloudProfile also sets the reconnect flag; callers poll
 * these flags and clear them with clearReconnect and clearFetchFirebaseConfig. The active profile
 * index picks the key suffix that getActiveKey appends to per-profile preference keys.
 */
package com.elnelor.mobile.ccpanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.ArrayMap;

import com.elnelor.mobile.ccpanel.skyport.SkyPortProfilesListPreference;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CCPanelSettings {

    //Preference Key
    public static final String KEY_SERVER_ADDRESS = "server_address";
    public static final String KEY_SERVER_PORT = "server_port";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_PROFILE_NAME = "profile_name";
    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_PROFILES_SIZE = "profiles_size";
    public static final String KEY_LAST_PROFILE = "last_profile";
    public static final String KEY_DEMO_COUNT = "demo_count";
    public static final String KEY_DEMO_NEXTDATE = "demo_next_date";
    public static final String KEY_NOTIFICATION_RING_SWITCH = "notification_ring_switch";
    public static final String KEY_NOTIFICATION_VIBRATE_SWITCH = "notification_vibrate_switch";
    public static final String KEY_ANALYTICS_TOGGLE_SWITCH= "analytics_toggle_switch";
    public static final String KEY_RINGTONE = "notifications_ringtone";
    public static final String KEY_ROLE_ID = "role_id";
    public static final String KEY_MATRIX_CODE = "matrix_code";
    public static final String KEY_MATRIX_SERIAL = "matrix_serial";
    public static final String KEY_PROFILE_TYPE = "profile_type";
    public static final String KEY_PROMO_CODE = "promo_code";
    public static final String KEY_IS_ANALYTICS_OPTION_SELECTED = "is_analytics_option_selected";

    public static final String KEY_REPLY_KEY_ALWAYS_VISIBLE = "reply_always_visible";
    public static final String KEY_CONNECTION_TYPE = "connection_type";
    public static final String KEY_NETWORK_QUALITY = "network_quality";
    public static final String KEY_SILENCE_SUPPRESSION = "silence_suppression";

    /**
     * setCloudProfile treats this name the same as null and clears the current cloud profile.
     */
    public static final String LOCAL_PROFILE = "@local";

    /**
     * getActiveProfileType only ever returns APP_MODE_EHX or APP_MODE_HYBRID; APP_MODE_EHX +
     * APP_MODE_OFFSET gives 1, so profile indexes 0 and 1 both count as EHX.
     */
    public static final int APP_MODE_LQ_MASK = 7;
    public static final int APP_MODE_EHX = 0;
    public static final int APP_MODE_LQ_ROLE = 1;
    public static final int APP_MODE_LQ_CHANNEL = 2;
    public static final int APP_MODE_HYBRID = 4;
    public static final int APP_MODE_OFFSET = 1;

    public static final int CONNECTION_TYPE_NPL = 0;
    public static final int CONNECTION_TYPE_LQ = 3;
    public static final int CONNECTION_TYPE_ECLIPSE = 4;
    public static final int CONNECTION_TYPE_REMOTELQ = 6;

    public static final int NET_QUALITY_EHX_MANAGED = 3;

    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;

    /**
     * Used as a modulus by getActiveProfileSubIndex; for example, an active profile of 11 gives a
     * sub index of 1.
     */
    public static final int PROFILE_TYPE_DIV = 10;

    /**
     * Stays null until register runs, so getInstance returns null before that.
     */
    private static CCPanelSettings instance = null;
    /**
     * Kept in a static field because SharedPreferences holds its change listeners only weakly, and
     * an anonymous listener with no other strong reference could be collected and stop firing.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener listener = null;
    /**
     * Set by the preference listener and by setCloudProfile, and cleared only through
     * clearReconnect.
     */
    private boolean myShouldReconnect;

    /**
     * Set by the listener when a promo code key changes, read through shouldFetchFirebaseConfig
     * and reset by clearFetchFirebaseConfig.
     */
    private boolean isPromoCodeChanged;

    private SharedPreferences myPreferences;
    /**
     * Profile index, seeded in register from getLastProfile; getSuffix maps it to a key suffix.
     */
    private int activeProfile;
    private String lastPasscode = "";

    private String lastMatrixSerial = "";

    String currentCloudProfile = null;

    String currentCloudUser = null;

    /**
     * Keyed by server name, so adding a profile under a name already present replaces the earlier
     * entry.
     */
    ArrayMap<String, CCloudProfile> cloudProfiles;

    public boolean isProfileNameChanged;

    /**
     * Keys shared by all profiles; getActiveKey returns these unchanged and adds the profile
     * suffix to any other key.
     */
    private List globalKeys = Arrays.asList(KEY_LAST_PROFILE,
            KEY_ORIENTATION,
            KEY_NOTIFICATION_VIBRATE_SWITCH,
            KEY_RINGTONE,
            KEY_REPLY_KEY_ALWAYS_VISIBLE,
            KEY_PROFILES_SIZE,
            KEY_PROMO_CODE);
    public boolean isAnalyticsOptionSelected = false;

    Context contextObj;

    private CCPanelSettings() {

    }

    /**
     * Binds the instance to the app's default SharedPreferences, which the listener and the
     * orientation, ringtone and profile-count getters use.
     */
    private CCPanelSettings(Context context) {

        contextObj = context;

        myPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        cloudProfiles = new ArrayMap<String,CCloudProfile>();
    }

    public void addCloudProfile(String serverName, String serverType, String address, String port, String user, String password) {
        cloudProfiles.put(serverName, new CCloudProfile(serverName, serverType, address, port, user, password));
    }
    /**
     * Any call sets the reconnect flag, even when the profile name is the same as before.
     */
    public void setCloudProfile(String profileName) {
        if (profileName != null && !profileName.equals(LOCAL_PROFILE)) {
            currentCloudProfile = profileName;
        } else  {
            currentCloudProfile = null;
        }
        myShouldReconnect = true;
    }

    public String getCurrentCloudUser() {
        return (currentCloudUser);
    }

    public void setCurrentCloudUser(String username) {
        currentCloudUser = username;
    }

    /**
     * Non-static inner class, so each instance is tied to a CCPanelSettings; addCloudProfile is
     * the shown way to create one.
     */
    public class CCloudProfile {
        public String serverName;
        public String serverType;
        public String serverAddress;
        public String serverPort;
        public String userName;
        public String userPassword;

        CCloudProfile(String name,
                      String type,
                      String address,
                      String port,
                      String user,
                      String password) {

            serverName = name;
            serverType = type;
            serverAddress = address;
            serverPort = port;
            userName = user;
            userPassword = password;
        }
    }
    public static CCPanelSettings getInstance() {
        return (instance);
    }

    /**
     * contextObj is set by the constructor before getLastProfile runs, which needs it to seed
     * activeProfile; a second call throws instead of replacing the instance and its listener.
     */
    public static void register(Context context) {

        if (instance != null)
            throw new IllegalStateException("Already registered");

        instance = new CCPanelSettings(context);

        instance.activeProfile = instance.getLastProfile();

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // startsWith also matches the suffixed per-profile forms, so a change to
                // "username_10" triggers a reconnect just as "username" does.
                if (key.startsWith(KEY_PROFILE_TYPE)      ||
                        key.startsWith(KEY_USERNAME)       ||
                        key.startsWith(KEY_PASSWORD)       ||
                        key.startsWith(KEY_SERVER_ADDRESS) ||
                        key.startsWith(KEY_SERVER_PORT) ||
                        key.startsWith(KEY_NETWORK_QUALITY)) {
                    instance.myShouldReconnect = true;
                }

                // The last-profile key is global and carries no suffix, so an exact match is
                // enough here.
                if (key.equals(KEY_LAST_PROFILE)) {
                    instance.myShouldReconnect = true;
                }

                if(key.startsWith(KEY_PROMO_CODE)){
                    instance.isPromoCodeChanged = true;
                }
            }
        };

        instance.myPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    // Key suffix for the active profile index
    public String getSuffix() {
        String suffix;

        // Maps 0..3 to "", "_1", "_10" and "_11"; for example, activeProfile 2 makes
        // getActiveKey("username") return "username_10". Any value outside 0..3 falls back to "",
        // the same suffix as profile 0.
        switch (activeProfile) {
            case 0:
                suffix = "";
                break;
            case 1:
                suffix = "_1";
                break;
            case 2:
                suffix = "_10";
                break;
            case 3:
                suffix = "_11";
                break;
            default:
                suffix = "";
                break;
        }

        return (suffix);
    }

    public String getLastPasscode() { return (lastPasscode); }
    public String getLastMatrixSerial() { return (lastMatrixSerial); }
    public void setLastPasscode(String value) { lastPasscode = value; }
    public void setLastMatrixSerial(String value) { lastMatrixSerial = value; }

    public String getProfileName(int selectedProfile) {
        // Falls back to a fixed name when the stored name is null or empty.
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        String profileName = (storeManager.getProfileName(selectedProfile));
        if(checkValidString(profileName))
            return profileName;
        else
            return "EHX Profile 1";
    }

    public void setProfileName(String profileName) {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        storeManager.setData("appProfileName", profileName);
    }

    public String getUsername() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object usernameValue = (storeManager.getData("lastUserName"));
        // A stored name containing a space is treated as invalid and replaced by the default user
        // name.
        if(checkValidString(usernameValue) && (!usernameValue.toString().contains(" ")))
            return String.valueOf(usernameValue);
        else
            return "demo-user";
    }

    public void setUsername(String username) {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        storeManager.setData("lastUserName", username);
    }

    public String getPassword() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object passwordValue = (storeManager.getData("lastUserPassword"));
        // The stored value is returned as stored, while the fallback string is first passed
        // through EncryptionDecryption.encryptString.
        if(checkValidString(passwordValue))
            return String.valueOf(passwordValue);
        else
            return (EncryptionDecryption.getInstance().encryptString("YOUR_DEMO_PASSWORD"));
    }

    public void setPassword(String password) {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        storeManager.setData("lastUserPassword",password);
    }

    public String getPromoCode() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object promoValue = (storeManager.getData("promoCode"));
        if(checkValidString(promoValue))
            return String.valueOf(promoValue);
        else
            return "";
    }

    public void setPromoCode(String promoCode) {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        storeManager.setData("promoCode", promoCode);
    }

    public String getServerAddress() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object serverAddressValue = (storeManager.getData("logonServer"));
        if(checkValidString(serverAddressValue))
            return String.valueOf(serverAddressValue);
        else
            return "hx-demo.example";
    }

    public void setServerAddress(String address) {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        storeManager.setData("logonServer", address);
    }

    /**
     * The port is appended only when it differs from 6001, the same value getServerPort uses as
     * its default; for example, port 8002 gives "host:8002" and port 6001 gives "host".
     */
    public String getServerAddressAndPort() {
        Integer port = getServerPort();
        String address = getServerAddress();

        if (port != 6001)
            address += ":" + port;

        return(address);
    }

    public Integer getServerPort() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object serverPortValue = (storeManager.getData("logonServerPort"));
        // A missing, empty or non-integer entry such as "abc" falls back to 6001.
        if(checkValidInteger(serverPortValue))
            return Integer.parseInt(String.valueOf(serverPortValue));
        else
            return 6001;
    }

    public void setServerPort(int port) {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        storeManager.setData("logonServerPort", port);
    }

    public Integer getNetworkQuality() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object networkQualityValue = storeManager.getData("networkQuality");
        // Falls back to NET_QUALITY_EHX_MANAGED (3) when no valid integer is stored.
        if(checkValidInteger(networkQualityValue))
            return Integer.parseInt(String.valueOf(networkQualityValue));
        else
            return NET_QUALITY_EHX_MANAGED;
    }

    public void setRoleId(int roleId) {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        storeManager.setData("preferredRoleId", roleId);
    }

    public Integer getRoleId() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object roleIdValue = (storeManager.getData("preferredRoleId"));
        if(checkValidInteger(roleIdValue))
            return Integer.parseInt(String.valueOf(roleIdValue));
        else
            return 0;
    }

    public boolean isSilenceSuppressing() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object silenceMode = (storeManager.getData("silenceSuppression"));
        // checkValidBoolean accepts any non-empty value, so only a missing or empty entry gives
        // the default true; a stored "yes" passes the check and parses to false.
        if(checkValidBoolean(silenceMode))
            return Boolean.parseBoolean(String.valueOf(silenceMode));
        else
            return true;
    }

    /**
     * Uses the EHX check first, so an EHX profile gives CONNECTION_TYPE_ECLIPSE whatever its port;
     * otherwise port 8002 gives CONNECTION_TYPE_REMOTELQ and any other port gives
     * CONNECTION_TYPE_LQ.
     */
    public Integer getConnectionType() {
        if (getActiveProfileType() == APP_MODE_EHX) {
            return (CONNECTION_TYPE_ECLIPSE);
        } else if (getServerPort() == 8002) {
            return (CONNECTION_TYPE_REMOTELQ);
        } else {
            return (CONNECTION_TYPE_LQ);
        }
    }

    /**
     * Read from SharedPreferences rather than Store2Manager; defaults to portrait.
     */
    public int getOrientation() {
        return(myPreferences.getInt(KEY_ORIENTATION,ORIENTATION_PORTRAIT));
    }

    public boolean usesVibrateNotification() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object usesVibrate = (storeManager.getData("inAppVibrate"));
        if(checkValidBoolean(usesVibrate))
            return Boolean.parseBoolean(String.valueOf(usesVibrate));
        else
            return (false);
    }

    public boolean shouldSendAnalytics() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object sendAnalytics = (storeManager.getData("analyticConsent"));
        if(checkValidBoolean(sendAnalytics))
            return Boolean.parseBoolean(String.valueOf(sendAnalytics));
        else
            return (false);
    }

    public void setShouldSendAnalytics(boolean send) {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        storeManager.setData("analyticConsent", send);
    }

    public boolean getAnalyticsPopUpShown() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        // No validity check here: a missing entry becomes the string "null", which parseBoolean
        // turns into false.
        return Boolean.parseBoolean(String.valueOf(storeManager.getData("showAnalyticsDisclaimer")));
    }

    public void setAnalyticsPopUpShown(boolean shown) {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        storeManager.setData("showAnalyticsDisclaimer", shown);
    }

    public String getRingtoneUri() {
        return(myPreferences.getString(KEY_RINGTONE, ""));
    }

    boolean isReplyKeyAlwaysVisible() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object replyStatus = (storeManager.getData("keepReplyOn"));
        if(checkValidBoolean(replyStatus))
            return Boolean.parseBoolean(String.valueOf(replyStatus));
        else
            return (false);
    }

    public int getProfilesSize() {
        return(myPreferences.getInt(KEY_PROFILES_SIZE, 0));
    }

    /**
     * Creates a new SkyPortProfilesListPreference on every call; register uses the result to seed
     * activeProfile.
     */
    public int getLastProfile() {
        SkyPortProfilesListPreference skyPortProfilesListPreference = new SkyPortProfilesListPreference(contextObj);
        return skyPortProfilesListPreference.getSkyPortActiveProfile();
    }

    public int getActiveProfile() {
        return(activeProfile);
    }

    /**
     * Only changes the in-memory index; it neither sets the reconnect flag nor writes the value
     * anywhere.
     */
    public void setActiveProfile(int profile) {
        activeProfile = profile;
        XLog.v("CCPanelSettings", "setActiveProfile :" + activeProfile);
    }

    /**
     * Indexes 0 and 1 give APP_MODE_EHX; 2, 3 and any other value give APP_MODE_HYBRID.
     */
    public int getActiveProfileType() {
        if (activeProfile == CCPanelSettings.APP_MODE_EHX ||
                activeProfile == CCPanelSettings.APP_MODE_EHX + CCPanelSettings.APP_MODE_OFFSET) {

            return (CCPanelSettings.APP_MODE_EHX);
        } else {
            return (CCPanelSettings.APP_MODE_HYBRID);
        }
    }

    public int getActiveProfileSubIndex() {
        // For the indexes 0..3 that getSuffix maps, the result equals the index itself, for
        // example 3 % 10 = 3.
        return(activeProfile % PROFILE_TYPE_DIV);
    }

    /**
     * Profile-specific keys come back suffixed, for example "server_port" becomes "server_port_1"
     * when activeProfile is 1; global keys such as "orientation" stay as they are.
     */
    public String getActiveKey(String key) {
        if (globalKeys.contains(key)) {
            return (key);
        }

        return (key + getSuffix());
    }

    public int getDemoCount() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object demoCountValue = (storeManager.getData("demoModeCounter"));
        if(checkValidInteger(demoCountValue))
            return Integer.parseInt(String.valueOf(demoCountValue));
        else
            return 0;
    }

    public void setDemoCount(int count) {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        storeManager.setData("demoModeCounter",count);
    }

    public Date getDemoDate() {
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        Object demoDateValue = (storeManager.getData("demoModeDate"));
        // A missing or non-numeric entry gives a new Date for the current time on each call.
        if(checkValidLong(demoDateValue))
            return (new Date(Long.parseLong(String.valueOf(demoDateValue))));
        else
            return (new Date());
    }

    public void setDemoDate(Date date) {
        // Stored as epoch milliseconds, matching the Long.parseLong read in getDemoDate; a null
        // date throws here.
        long timeVal = date.getTime();
        Store2Manager storeManager = Store2Manager.getInstance(contextObj);
        storeManager.setData("demoModeDate", timeVal);
    }

    public SharedPreferences getMyPreferences() {
        // Reads through the static instance rather than this, which is the same object once
        // register has run.
        return(instance.myPreferences);
    }
    public boolean shouldReconnect() {
        return(myShouldReconnect);
    }

    public boolean shouldFetchFirebaseConfig() {
        return(isPromoCodeChanged);
    }

    public void clearFetchFirebaseConfig() {
        isPromoCodeChanged = false;
    }

    public void clearReconnect() {
        myShouldReconnect = false;
    }

    public void setIsAnalyticsOptionSelected(boolean value) {
        isAnalyticsOptionSelected = value;
    }

    /**
     * Any non-null object whose string form is non-empty passes; the catch handles a toString that
     * throws, which is logged and treated as invalid.
     */
    private boolean checkValidString(Object obj){
        if(null!= obj){
            try {
                if(!String.valueOf(obj).isEmpty())
                    return true;
                else
                    return false;
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().log("Invalid string");
                return  false;
            }

        }
        else
            return false;
    }

    private boolean checkValidInteger(Object obj){
        try {
            if(checkValidString(obj)){
                // Throws if the value is not an integer
                Integer.valueOf(Integer.parseInt(String.valueOf(obj)));
                return true;
            }
            else
                return false;
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().log("Invalid integer");
            return  false;
        }
    }

    private boolean checkValidBoolean(Object obj){
        try {
            if(checkValidString(obj)){
                // parseBoolean never throws, so this check passes for any non-empty string,
                // whatever its text.
                Boolean.parseBoolean(String.valueOf(obj));
                return true;
            }
            else
                return false;
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().log("Invalid boolean");
            return  false;
        }
    }

    private boolean checkValidLong(Object obj){
        try {
            if(checkValidString(obj)){
                // Throws if the value is not a long
                Long.parseLong(String.valueOf(obj));
                return true;
            }
            else
                return false;
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().log("Invalid long");
            return  false;
        }
    }
}
