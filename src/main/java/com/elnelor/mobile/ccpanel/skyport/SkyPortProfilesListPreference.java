/*
 * Wraps one SharedPreferences file to store the profile list as a string, the active profile
 * index, an existence flag, an auth token and a selected UUID. Each setter writes through one
 * shared editor and then applies.
 */
package com.elnelor.mobile.ccpanel.skyport;

import android.content.Context;
import android.content.SharedPreferences;

public class SkyPortProfilesListPreference {
    /**
     * Any code that opens the same file name shares these values.
     */
    private static final String PREF_NAME = "MyPrefs";
    private static final String SKY_PORT_PROFILES_LIST = "skyPortProfilesList";
    private static final String SKY_PORT_ACTIVE_PROFILE = "skyPortActiveProfile";
    private static final String IS_SKY_PORT_PROFILE_Exist = "isSkyPortProfilesExist";

    private static final String IS_USER_AUTH_TOKEN = "isUserAuthToken";
    private static final String IS_SELECTED_UUID = "isSelectedUUID";

    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * Created once in the constructor and reused by every setter.
     */
    private SharedPreferences.Editor editor;

    public SkyPortProfilesListPreference(Context c) {
        context = c;
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * apply updates memory at once and writes to disk in the background.
     */
    public void saveSkyPortProfiles(String stringData) {

        editor.putString(SKY_PORT_PROFILES_LIST, stringData);
        editor.apply();
    }

    /**
     * Returns null when no list was saved.
     */
    public String getSkyPortProfiles() {
        return sharedPreferences.getString(SKY_PORT_PROFILES_LIST, null);
    }

    /**
     * Removal runs on a fresh editor and is committed at once. The trailing apply writes only what
     * the shared editor still holds.
     */
    public void clearProfiles() {
        sharedPreferences.edit().remove(SKY_PORT_PROFILES_LIST).commit();
        editor.apply();
    }

    /**
     * clear drops every key in the file, including the auth token and selected UUID, not just the
     * profile list.
     */
    public void clearPreferenceData() {
        editor.clear();
        editor.apply();
    }

    public void setSkyPortActiveProfile(int index) {
        editor.putInt(SKY_PORT_ACTIVE_PROFILE, index);
        editor.apply();
    }

    /**
     * The default 0 cannot be told apart from a stored index 0.
     */
    public int getSkyPortActiveProfile() {
        return sharedPreferences.getInt(SKY_PORT_ACTIVE_PROFILE, 0);
    }

    public void setIsSkyPortProfilesExist(boolean isExist) {
        editor.putBoolean(IS_SKY_PORT_PROFILE_Exist, isExist);
        editor.apply();
    }

    /**
     * False both when it was never set and when it was set to false.
     */
    public boolean getIsSkyPortProfilesExist() {
        return sharedPreferences.getBoolean(IS_SKY_PORT_PROFILE_Exist, false);
    }

    /**
     * Despite its IS_ key name, this entry holds the token string itself.
     */
    public void saveUserAuthToken(String userToken) {
        editor.putString(IS_USER_AUTH_TOKEN, userToken);
        editor.apply();
    }

    public String getUserAuthToken() {
        return sharedPreferences.getString(IS_USER_AUTH_TOKEN, null);
    }

    public void setSelectedUUID(String selectedUUID) {
        editor.putString(IS_SELECTED_UUID, selectedUUID);
        editor.apply();
    }

    public String getSelectedUUID() {
        return sharedPreferences.getString(IS_SELECTED_UUID, null);
    }
}
