/*
 * Keeps one in-memory JSON tree of app settings with a per-device settings branch keyed by the
 * Android ID, a shared branch holding an array of app profiles, a local branch, and a dbInfo node.
 * Reads go through getData, which picks the branch for a key and passes the value through
 * Validator with a default. Writes go through setData, which changes the tree and then calls
 * synchronise. synchronise pushes to the Firebase Realtime Database under users/<uid>/store2 when
 * a verified user is signed in, and otherwise writes the whole tree to the private file
 * store2.json. On first run with no file, the tree is built from a raw default JSON resource, its
 * passwords are encrypted, and values from the default SharedPreferences are copied over it. While
 * signed in, the remote tree is fetched once and merged, remote changes to the shared branch are
 * applied after a 15-second quiet period, and removals under the user's node trigger a token check
 * that can report a deleted user to the delegate.
 */
package com.elnelor.mobile.ccpanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elnelor.mobile.ccpanel.utils.Validator;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. The context passed to the first getInstance call is kept for resources,
 * files, preferences, the Android ID and toasts. Callers learn about remote updates and user
 * deletion only through the delegate.
 */
public class Store2Manager {
    private static final String TAG = "Store2Manager";

    /**
     * Name of the child under users/<uid> that holds the remote copy of the tree.
     */
    public static final String kSTORE2 = "store2";
    /**
     * Branch whose children are keyed by getUniqueDeviceId(), so each device keeps its own
     * settings node.
     */
    public static final String kStore2Device = "device";
    public static final String kStore2DeviceIdSettings = "settings";
    public static final String kStore2EchoCancellation = "echocancellation";
    public static final String kStore2InAppSounds = "inAppSounds";
    public static final String kStore2InAppVibrate = "inAppVibrate";
    public static final String kStore2InputDevice = "inputDevice";
    public static final String kStore2NotificationsEnabled = "notificationsEnabled";
    public static final String kStore2KeepDisplayOn = "keepDisplayOn";
    public static final String kStore2KeepReplyOn = "keepReplyOn";
    public static final String kStore2AnalyticConsent = "analyticConsent";
    public static final String kStore2LatchHintGreenDone = "latchHintGreenDone";
    public static final String kStore2LatchHintRedDone = "latchHintRedDone";
    public static final String kStore2OutputDevice = "outputDevice";
    public static final String kStore2PromoCode = "promoCode";

    /**
     * Index into the shared profiles array, stored in the per-device settings node. Two devices of
     * one user can therefore show different profiles of the same shared list.
     */
    public static final String kStore2ActiveProfile = "activeProfile";
    public static final String kStore2Shared = "shared";
    public static final String kStore2SharedProfiles = "profiles";
    public static final String kStore2SharedProfileSettings = "settings";
    /**
     * Seconds of quiet after the last remote change to the shared branch before addListnerToShared
     * applies it. It is multiplied by 1000 to get the CountDownTimer length in milliseconds.
     */
    public static final int kSTORE2_SHARED_TIMER_INTERVAL = 15;

    /**
     * Keys from here on live inside each profile object. setData and getData also accept them with
     * the suffixes "1", "10" and "11", but still read or write the active profile's base key.
     */
    public static final String kStore2Type = "type";
    public static final String kStore2AppMode = "appMode";
    public static final String kStore2AppProfileName = "appProfileName";
    public static final String kStore2PreferredRoleId = "preferredRoleId";
    public static final String kStore2BypassLicensing = "bypassLicensing";
    public static final String kStore2FavourateConferencese = "favourateConferences";
    public static final String kStore2LastUserName = "lastUserName";
    public static final String kStore2LastUserPassword = "lastUserPassword";
    public static final String kStore2LogonServer = "logonServer";
    public static final String kStore2LogonServerPort = "logonServerPort";
    public static final String kStore2NetworkQuality = "networkQuality";
    public static final String kStore2SilenceSuppression = "silenceSuppression";
    public static final String kStore2MatrixSerialNumber = "matrixSerialNumber";
    public static final String kStore2MatrixPasscode = "matrixPasscode";
    public static final String kStore2IsLocal = "isLocal";

    /**
     * Pushed whole, together with the device and shared nodes, when putDataToFirebase gets a null
     * or unrecognised key. It is never read back from Firebase by getDataFromFirebase.
     */
    public static final String kStore2dBInfo = "dbInfo";

    /**
     * Branch kept only on the device. putDataToFirebase never sends it. putLocalDataToFile writes
     * it to the file while signed in.
     */
    public static final String kStore2Local = "local";
    public static final String kStore2LocalSettings = "settings";
    public static final String kStore2LocalSettingsPromoCode = "promoCode";
    public static final String kStore2LocalSettingsIsAnalyticsActive = "isAnalyticsActive";
    public static final String kStore2LocalSettingsDemoModeDate = "demoModeDate";
    public static final String kStore2LocalSettingsDemoModeCounter = "demoModeCounter";

    public static final String kStore2LocalGeneral = "general";
    public static final String kStore2LocalGeneralShowAnalyticsDisclaimer = "showAnalyticsDisclaimer";
    public static final String kStore2LocalGeneralPrivateComputer = "privateComputer";
    public static final String kStore2LocalGeneralAnalyticUserId = "analyticUserId";
    public static final String kStore2LocalGeneralLastAuthType = "lastAuthType";
    public static final String kStore2LocalGeneralLastUpdated = "lastUpdated";

    /**
     * Top-level database node. Each user's data sits under their Firebase Auth uid.
     */
    public static final String kUsers = "users";
    public static final String kStore2DeviceId = "uniqueDeviceId";


    public static final String date_format = "yyyy-MM-dd HH:mm";

    /**
     * Number of profiles that putDataToFirebase walks. It matches the 0..3 index range the getters
     * use for the active profile.
     */
    public static final Integer totalProfilesCount = 4;
    private static Store2Manager _instance;
    /**
     * Pending debounce timer for remote shared changes. Each new change cancels it and starts a
     * fresh one, so only the latest snapshot is applied.
     */
    CountDownTimer countDownTimer;
    /**
     * Reference to users/<uid>/store2, set only by getDataFromFirebase. addListnerToShared and
     * putDataToFirebase use it, so getDataFromFirebase must run first in any sign-in path.
     */
    DatabaseReference store2Referance;
    /**
     * The whole settings tree. getDataFromLocalStorage replaces it. The Firebase callbacks merge
     * into it or overwrite its shared branch.
     */
    JSONObject store2Object;
    Context context;
    Store2ManagerDelegate delegate;

    /**
     * userLogout and the shared listener call the delegate without a null check, so set it before
     * either can run.
     */
    public void setDelegate(Store2ManagerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Loads the local tree first, so getData works before the asynchronous remote read finishes.
     * Persistence has to be enabled before the Firebase database is otherwise used, so it is set
     * before any reference is made. getDataFromFirebase must come before addListnerToShared
     * because it creates store2Referance.
     */
    private Store2Manager(Context context) {
        this.context = context;
        if (isLoggedIn()) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            this.store2Object = getDataFromLocalStorage();
            getDataFromFirebase();
            addListnerToShared();
            addDeletedUserListener();
        } else {
            Log.i(TAG, "Getting data from getDataFromLocalStorage()");
            this.store2Object = getDataFromLocalStorage();
        }
    }

    private Store2Manager() {

    }

    /**
     * Lazy creation. Only the first call's context is used; later calls return the existing
     * instance whatever context they pass.
     */
    public static Store2Manager getInstance(Context context) {
        if (_instance == null) {
            _instance = new Store2Manager(context);
        }
        return _instance;
    }

    /**
     * Stores one value by key name and then synchronises. All nodes are looked up first, so a
     * missing device node, profile or local branch throws JSONException. The catch then logs it,
     * and nothing is written or synchronised. A key matching no branch changes nothing, but
     * synchronise still runs with it. Example: with activeProfile 2, setData("logonServer10",
     * "host") sets profiles[2].logonServer to "host" and calls synchronise("logonServer").
     */
    public void setData(String keyName, Object value) {
        String key = keyName;
        try {
            JSONObject device = store2Object.getJSONObject(kStore2Device);
            JSONObject deviceDid = device.getJSONObject(getUniqueDeviceId());
            JSONObject settings = deviceDid.getJSONObject(kStore2DeviceIdSettings);
            // getInt here reads the raw stored index without the clamping getData applies. An
            // index past the array end makes getJSONObject throw, and the write is dropped.
            int activeProfile = settings.getInt(kStore2ActiveProfile);
            JSONObject shared = store2Object.getJSONObject(kStore2Shared);
            JSONObject profiles = shared.getJSONObject(kStore2SharedProfiles);
            JSONArray profilesArray = profiles.getJSONArray("profiles");
            JSONObject appProfile = profilesArray.getJSONObject(activeProfile);
            JSONObject localObject = store2Object.getJSONObject(kStore2Local);
            JSONObject localSettings = localObject.getJSONObject(kStore2LocalSettings);
            JSONObject localGeneral = localObject.getJSONObject(kStore2LocalGeneral);

            // profile keys are synchronised under their base name
            if (key.equals(kStore2ActiveProfile) | key.equals("appProfile")) {
                // "appProfile" is accepted as another name for the active profile index and is
                // always stored under activeProfile.
                settings.put(kStore2ActiveProfile, value);
                key = kStore2ActiveProfile;
            } else if (key.equals(kStore2EchoCancellation)) {
                settings.put(key, value);
            } else if (key.equals(kStore2InAppSounds)) {
                settings.put(key, value);
            } else if (key.equals(kStore2InAppVibrate)) {
                settings.put(key, value);
            } else if (key.equals(kStore2InputDevice)) {
                settings.put(key, value);
            } else if (key.equals(kStore2NotificationsEnabled)) {
                settings.put(key, value);
            } else if (key.equals(kStore2KeepDisplayOn)) {
                settings.put(key, value);
            } else if (key.equals(kStore2KeepReplyOn)) {
                settings.put(key, value);
            } else if (key.equals(kStore2AnalyticConsent)) {
                settings.put(key, value);
            } else if (key.equals(kStore2LatchHintGreenDone)) {
                settings.put(key, value);
            } else if (key.equals(kStore2LatchHintRedDone)) {
                settings.put(key, value);
            } else if (key.equals(kStore2OutputDevice)) {
                settings.put(key, value);
            } else if (key.equals(kStore2PromoCode)) {
                settings.put(key, value);
            } else if (key.equals(kStore2AppMode) | key.equals(kStore2AppMode + "1") | key.equals(kStore2AppMode + "10") | key.equals(kStore2AppMode + "11")) {
                appProfile.put(kStore2AppMode, value);
                key = kStore2AppMode;
            } else if (key.equals(kStore2AppProfileName) | key.equals(kStore2AppProfileName + "1") | key.equals(kStore2AppProfileName + "10") | key.equals(kStore2AppProfileName + "11")) {
                appProfile.put(kStore2AppProfileName, value);
                key = kStore2AppProfileName;
            } else if (key.equals(kStore2PreferredRoleId) | key.equals(kStore2PreferredRoleId + "1") | key.equals(kStore2PreferredRoleId + "10") | key.equals(kStore2PreferredRoleId + "11")) {
                appProfile.put(kStore2PreferredRoleId, value);
                key = kStore2PreferredRoleId;
            } else if (key.equals(kStore2BypassLicensing) | key.equals(kStore2BypassLicensing + "1") | key.equals(kStore2BypassLicensing + "10") | key.equals(kStore2BypassLicensing + "11")) {
                appProfile.put(kStore2BypassLicensing, value);
                key = kStore2BypassLicensing;
            } else if (key.equals(kStore2FavourateConferencese) | key.equals(kStore2FavourateConferencese + "1") | key.equals(kStore2FavourateConferencese + "10") | key.equals(kStore2FavourateConferencese + "11")) {
                appProfile.put(kStore2FavourateConferencese, value);
                key = kStore2FavourateConferencese;
            } else if (key.equals(kStore2LastUserName) | key.equals(kStore2LastUserName + "1") | key.equals(kStore2LastUserName + "10") | key.equals(kStore2LastUserName + "11")) {
                appProfile.put(kStore2LastUserName, value);
                key = kStore2LastUserName;
            } else if (key.equals(kStore2LastUserPassword) | key.equals(kStore2LastUserPassword + "1") | key.equals(kStore2LastUserPassword + "10") | key.equals(kStore2LastUserPassword + "11")) {
                appProfile.put(kStore2LastUserPassword, value);
                key = kStore2LastUserPassword;
            } else if (key.equals(kStore2LogonServer) | key.equals(kStore2LogonServer + "1") | key.equals(kStore2LogonServer + "10") | key.equals(kStore2LogonServer + "11")) {
                appProfile.put(kStore2LogonServer, value);
                key = kStore2LogonServer;
            } else if (key.equals(kStore2LogonServerPort) | key.equals(kStore2LogonServerPort + "1") | key.equals(kStore2LogonServerPort + "10") | key.equals(kStore2LogonServerPort + "11")) {
                appProfile.put(kStore2LogonServerPort, value);
                key = kStore2LogonServerPort;
            } else if (key.equals(kStore2NetworkQuality) | key.equals(kStore2NetworkQuality + "1") | key.equals(kStore2NetworkQuality + "10") | key.equals(kStore2NetworkQuality + "11")) {
                appProfile.put(kStore2NetworkQuality, value);
                key = kStore2NetworkQuality;
            } else if (key.equals(kStore2SilenceSuppression) | key.equals(kStore2SilenceSuppression + "1") | key.equals(kStore2SilenceSuppression + "10") | key.equals(kStore2SilenceSuppression + "11")) {
                appProfile.put(kStore2SilenceSuppression, value);
                key = kStore2SilenceSuppression;
            } else if (key.equals(kStore2IsLocal) | key.equals(kStore2IsLocal + "1") | key.equals(kStore2IsLocal + "10") | key.equals(kStore2IsLocal + "11")) {
                appProfile.put(kStore2IsLocal, value);
                key = kStore2IsLocal;
            } else if (key.equals(kStore2Type) | key.equals(kStore2Type + "1") | key.equals(kStore2Type + "10") | key.equals(kStore2Type + "11")) {
                appProfile.put(kStore2Type, value);
                key = kStore2Type;
            } else if (key.equals(kStore2PromoCode)) {
                localSettings.put(key, value);
            } else if (key.equals(kStore2LocalSettingsIsAnalyticsActive)) {
                localSettings.put(key, value);
            } else if (key.equals(kStore2LocalSettingsDemoModeDate)) {
                localSettings.put(key, value);
            } else if (key.equals(kStore2LocalSettingsDemoModeCounter)) {
                localSettings.put(key, value);
            } else if (key.equals(kStore2LocalGeneralShowAnalyticsDisclaimer)) {
                localGeneral.put(key, value);
            } else if (key.equals(kStore2LocalGeneralPrivateComputer)) {
                localGeneral.put(key, value);
            } else if (key.equals(kStore2LocalGeneralAnalyticUserId)) {
                localGeneral.put(key, value);
            } else if (key.equals(kStore2LocalGeneralLastAuthType)) {
                localGeneral.put(key, value);
            } else if (key.equals(kStore2LocalGeneralLastUpdated)) {
                localGeneral.put(key, value);
            }
            // Runs after every branch, including no match. The possibly shortened key decides
            // which remote nodes putDataToFirebase rewrites.
            synchronise(key);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().log("Json parsing failed");
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Setdata failed");
        }
    }

    /**
     * Returns a typed, validated value for a key name, or "" when the key is unknown or any lookup
     * fails. JSONObject.get throws on an absent key, so a value missing from its node returns ""
     * rather than the Validator default. Callers expecting an Integer or Boolean must allow for a
     * String.
     */
    public Object getData(String keyName) {
        String key = keyName;
        try {
            JSONObject device = store2Object.getJSONObject(kStore2Device);
            JSONObject deviceDid = device.getJSONObject(getUniqueDeviceId());
            JSONObject settings = deviceDid.getJSONObject(kStore2DeviceIdSettings);
            // The active index goes through Validator before it is used to pick a profile from the
            // shared array.
            int activeProfile = Validator.validIntegerFrom(settings.get(kStore2ActiveProfile), 0, 3);
            JSONObject shared = store2Object.getJSONObject(kStore2Shared);
            JSONObject profiles = shared.getJSONObject(kStore2SharedProfiles);
            JSONArray profilesArray = profiles.getJSONArray("profiles");
            JSONObject appProfile = profilesArray.getJSONObject(activeProfile);
            JSONObject localObject = store2Object.getJSONObject(kStore2Local);
            JSONObject localSettings = localObject.getJSONObject(kStore2LocalSettings);
            JSONObject localGeneral = localObject.getJSONObject(kStore2LocalGeneral);
            // Switches on the name as given. Suffixed profile names share a case with their base
            // name, and every case reads the base key from the active profile.
            switch (key) {

                case kStore2ActiveProfile:
                case "appProfile":
                    return Validator.validIntegerFrom(settings.get(key), 0, 3);

                case kStore2EchoCancellation:
                case kStore2InAppSounds:
                case kStore2InAppVibrate:
                case kStore2KeepDisplayOn:
                case kStore2KeepReplyOn:
                case kStore2LatchHintGreenDone:
                case kStore2LatchHintRedDone:
                    return Validator.validBooleanFrom(settings.get(key), true);

                case kStore2NotificationsEnabled:
                case kStore2AnalyticConsent:
                    return Validator.validBooleanFrom(settings.get(key), false);

                case kStore2InputDevice:
                case kStore2OutputDevice:
                    return Validator.validStringFrom(settings.get(key), "", 20);

                // The per-device promo code takes priority over the local copy. Example: settings
                // "" and local "ABC" returns "ABC"; both empty returns "".
                case kStore2PromoCode: {
                    String value = Validator.validStringFrom(settings.get(key), "", 20);
                    String localValue = Validator.validStringFrom(localSettings.get(key), "", 20);
                    if (!value.isEmpty()) {
                        return value;
                    } else if (!localValue.isEmpty()) {
                        return localValue;
                    } else {
                        return "";
                    }
                }

                case kStore2AppMode:
                case kStore2AppMode + "1":
                case kStore2AppMode + "10":
                case kStore2AppMode + "11":
                    return Validator.validIntegerFrom(appProfile.get(kStore2AppMode), 0, 1);

                case kStore2AppProfileName:
                case kStore2AppProfileName + "1":
                case kStore2AppProfileName + "10":
                case kStore2AppProfileName + "11":
                    return Validator.validStringFrom(appProfile.get(kStore2AppProfileName), "EHX Profile 1", 20);

                case kStore2PreferredRoleId:
                case kStore2PreferredRoleId + "1":
                case kStore2PreferredRoleId + "10":
                case kStore2PreferredRoleId + "11":
                    // getInt accepts a number or a numeric string. Any other value throws, so the
                    // whole call returns "".
                    return Validator.validRoleIdFrom(appProfile.getInt(kStore2PreferredRoleId), 0, 1024);

                case kStore2BypassLicensing:
                case kStore2BypassLicensing + "1":
                case kStore2BypassLicensing + "10":
                case kStore2BypassLicensing + "11":
                    return Validator.validBooleanFrom(appProfile.get(kStore2BypassLicensing), false);

                case kStore2FavourateConferencese:
                case kStore2FavourateConferencese + "1":
                case kStore2FavourateConferencese + "10":
                case kStore2FavourateConferencese + "11":
                    return Validator.validStringFrom(appProfile.get(kStore2FavourateConferencese), "");

                case kStore2LastUserName:
                case kStore2LastUserName + "1":
                case kStore2LastUserName + "10":
                case kStore2LastUserName + "11":
                    return Validator.validStringFrom(appProfile.get(kStore2LastUserName), "CC-Demo", 10, true);

                case kStore2LastUserPassword:
                case kStore2LastUserPassword + "1":
                case kStore2LastUserPassword + "10":
                case kStore2LastUserPassword + "11":
                    // The stored value is ciphertext. It is decrypted, checked against the maximum
                    // length from the password_maxlength string resource (falling back to "demo"),
                    // and encrypted again, so callers always receive encrypted text. The resource
                    // is read through AuthUI's application context, not the stored context.
                    return EncryptionDecryption.getInstance().encryptString(Validator.validPasswordStringFrom(EncryptionDecryption.getInstance().decryptString(appProfile.getString(kStore2LastUserPassword)), "demo", Integer.parseInt(AuthUI.getApplicationContext().getString(R.string.password_maxlength)), false));

                case kStore2LogonServer:
                case kStore2LogonServer + "1":
                case kStore2LogonServer + "10":
                case kStore2LogonServer + "11":
                    // The stored server is returned only if the Validator accepts it as an address
                    // or hostname; otherwise the fixed fallback host is returned.
                    if (Validator.validateIPAddressAndHostname(appProfile.get(kStore2LogonServer), "logon-server.example", 255)) {
                        return appProfile.get(kStore2LogonServer);
                    } else {
                        return "logon-server.example";
                    }

                case kStore2LogonServerPort:
                case kStore2LogonServerPort + "1":
                case kStore2LogonServerPort + "10":
                case kStore2LogonServerPort + "11":
                    return Validator.validIntegerFrom(appProfile.getInt(kStore2LogonServerPort), 6001, 65535);

                case kStore2NetworkQuality:
                case kStore2NetworkQuality + "1":
                case kStore2NetworkQuality + "10":
                case kStore2NetworkQuality + "11":
                    return Validator.validIntegerFrom(appProfile.getInt(kStore2NetworkQuality), 3, 3);

                case kStore2SilenceSuppression:
                case kStore2SilenceSuppression + "1":
                case kStore2SilenceSuppression + "10":
                case kStore2SilenceSuppression + "11":
                    return Validator.validBooleanFrom(appProfile.get(kStore2SilenceSuppression), true);

                case kStore2IsLocal:
                case kStore2IsLocal + "1":
                case kStore2IsLocal + "10":
                case kStore2IsLocal + "11":
                    return Validator.validBooleanFrom(appProfile.get(kStore2IsLocal), true);

                case kStore2Type:
                case kStore2Type + "1":
                case kStore2Type + "10":
                case kStore2Type + "11":
                    return Validator.validStringFrom(appProfile.get(kStore2Type), "EHX");

                // From here on the keys are read from the local branch, which exists only on this
                // device.
                case kStore2LocalSettingsIsAnalyticsActive:
                    return Validator.validBooleanFrom(localSettings.get(key), false);

                case kStore2LocalGeneralShowAnalyticsDisclaimer:
                case kStore2LocalGeneralPrivateComputer:
                    return Validator.validBooleanFrom(localGeneral.get(key), true);

                case kStore2LocalSettingsDemoModeDate:
                    return Validator.validLongFrom(localSettings.get(key), 1656006493300L);

                case kStore2LocalSettingsDemoModeCounter:
                    return Validator.validIntegerFrom(localSettings.get(key), 4, 10);

                case kStore2LocalGeneralLastAuthType:
                    return Validator.validIntegerFrom(localGeneral.get(key), 5, 10);

                case kStore2LocalGeneralAnalyticUserId:
                case kStore2LocalGeneralLastUpdated:
                    return Validator.validStringFrom(localGeneral.get(key), "27 Dec 2020");

            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().log("Json parsing failed");
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Get data failed");
        }
        // Reached for names matching no case and after any caught exception.
        return "";
    }

    /**
     * Needs a signed-in user, since getCurrentUser() is dereferenced directly. keepSynced keeps
     * this subtree cached and current in the offline store. The single read either seeds an empty
     * remote copy or merges the remote copy into memory. The delegate hears true after either
     * path, even if the merge failed part way, but not when the read is cancelled.
     */
    public void getDataFromFirebase() {
        store2Referance = FirebaseDatabase.getInstance().getReference().child(kUsers).child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(kSTORE2);
        store2Referance.keepSynced(true);
        store2Referance.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                JSONObject dict;
                // Nothing stored remotely yet: reload the local tree and push this device's node,
                // the shared node and dbInfo to seed the account.
                if (dataSnapshot.getValue() == null) {
                    store2Object = getDataFromLocalStorage();
                    putDataToFirebase(null);
                } else {
                    // Firebase delivers an object node as a map, which is wrapped into a
                    // JSONObject for merging.
                    HashMap hashMap = (HashMap) dataSnapshot.getValue();
                    dict = new JSONObject(hashMap);
                    // With no in-memory tree, the remote one is taken whole. Otherwise the shared
                    // branch is replaced by the remote one, and each remote device node overwrites
                    // the in-memory node with the same id. The local branch and dbInfo stay as
                    // they are in memory.
                    if (store2Object == null) {
                        store2Object = dict;
                    } else {
                        try {
                            store2Object.put(kStore2Shared, dict.getJSONObject(kStore2Shared));
                            // If the remote copy has no device branch, this throws. The catch then
                            // skips the device merge and the missing-device push below, but the
                            // shared branch has already been replaced.
                            Iterator<String> iter = dict.getJSONObject(kStore2Device).keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                JSONObject deviceNode = dict.getJSONObject(kStore2Device).getJSONObject(key);
                                store2Object.getJSONObject(kStore2Device).put(key, deviceNode);
                            }

                            // First sign-in on this device for an existing account: push this
                            // device's node. A null key also resends shared, which by now holds
                            // the remote value, and the local dbInfo.
                            if (!dict.getJSONObject(kStore2Device).has(getUniqueDeviceId())) {
                                putDataToFirebase(null);
                            }
                        } catch (JSONException e) {
                            FirebaseCrashlytics.getInstance().log("Failed to parse store2 object");
                            e.printStackTrace();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().log("Failed to write store2 object");
                        }
                    }
                }

                if (delegate != null) {
                    delegate.firebaseDataUpdated(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w("TAG", "Failed to read value.", error.toException());
            }
        });
    }

    /**
     * Pushes parts of the tree to users/<uid>/store2. setValue replaces each target node entirely,
     * and its asynchronous result is not observed here. A null key sends the device node, shared
     * and dbInfo. Otherwise the key decides which of them are sent.
     */
    public void putDataToFirebase(String key) {
        try {
            // remove sensitive data
            for (int i = 0; i < totalProfilesCount; i++) {
                JSONObject shared = store2Object.getJSONObject(kStore2Shared);
                JSONObject profiles = shared.getJSONObject(kStore2SharedProfiles);
                JSONArray profilesArray = profiles.getJSONArray("profiles");
                JSONObject appProfile = profilesArray.optJSONObject(i);
                appProfile.remove(kStore2MatrixSerialNumber);
                appProfile.remove(kStore2MatrixPasscode);
            }

            if (key == null) {
                JSONObject device = store2Object.getJSONObject(kStore2Device);
                store2Referance.child(kStore2Device).child(getUniqueDeviceId()).setValue(toMap(device.getJSONObject(getUniqueDeviceId())));
                store2Referance.child(kStore2Shared).setValue(toMap(store2Object.getJSONObject(kStore2Shared)));
                store2Referance.child(kStore2dBInfo).setValue(toMap(store2Object.getJSONObject(kStore2dBInfo)));

            } else {
                JSONObject device = store2Object.getJSONObject(kStore2Device);
                JSONObject deviceDid = device.getJSONObject(getUniqueDeviceId());
                JSONObject settings = deviceDid.getJSONObject(kStore2DeviceIdSettings);
                JSONObject shared = store2Object.getJSONObject(kStore2Shared);
                JSONObject profiles = shared.getJSONObject(kStore2SharedProfiles);
                JSONArray profilesArray = profiles.getJSONArray("profiles");
                // Profile 0 serves as the template of which keys are profile keys. The value was
                // written to the active profile, but all profiles are sent together in the shared
                // node.
                JSONObject appProfile = profilesArray.optJSONObject(0);


                // Example: synchronise("keepDisplayOn") sends only this device's node.
                // synchronise("logonServer") sends the shared node. A local key such as
                // "demoModeCounter" matches neither and falls to the full push.
                if (settings.has(key)) {
                    store2Referance.child(kStore2Device).child(getUniqueDeviceId()).setValue(toMap(device.getJSONObject(getUniqueDeviceId())));
                } else if (appProfile.has(key)) {
                    store2Referance.child(kStore2Shared).setValue(toMap(shared));
                } else {
                    store2Referance.child(kStore2Device).child(getUniqueDeviceId()).setValue(toMap(device.getJSONObject(getUniqueDeviceId())));
                    store2Referance.child(kStore2Shared).setValue(toMap(store2Object.getJSONObject(kStore2Shared)));
                    store2Referance.child(kStore2dBInfo).setValue(toMap(store2Object.getJSONObject(kStore2dBInfo)));
                }
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().log("Failed to parse store2 referance");
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Failed to write store2 referance");
        }
    }


    /**
     * Refreshes only the local branch in store2.json. The file is reloaded, its local branch is
     * replaced with the in-memory one, and it is written back. The device and shared branches stay
     * as the file last held them. If there is no file yet, getDataFromLocalStorage first builds
     * and writes the defaults.
     */
    public void putLocalDataToFile() {
        if (store2Object.has(kStore2Local)) {
            JSONObject json = getDataFromLocalStorage(); //fetch the cached data
            try {
                json.put(kStore2Local, store2Object.getJSONObject(kStore2Local));
                writeToFile(json.toString());
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().log("Failed to parse write data to file");
                e.printStackTrace();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Failed to write store2 object");
            }
        }
    }

    /**
     * Builds the tree from store2.json, or, on first run, from the raw default JSON merged with
     * SharedPreferences, writing the result to the file. Each profile's networkQuality,
     * logonServerPort and preferredRoleId are then stored as integers. If that fails, for example
     * because there is no shared branch, an empty JSONObject is returned, and every getData call
     * then returns "".
     */
    public JSONObject getDataFromLocalStorage() {
        JSONObject returnObj = new JSONObject();
        if (fileExists()) {
            Log.i(TAG, "Getting data from config2");
            try {
                // readFromFile returns "" on any read error. Parsing "" throws, which leaves
                // returnObj empty, and the conversion below then yields an empty object.
                returnObj = new JSONObject(readFromFile());
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().log("Failed to parse local data object");
                e.printStackTrace();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Failed to get local data");
            }
        } else {
            Log.i(TAG, "Getting data from Local Preferences");
            String defaultStoreData = getDefaultData();
            // Replaces every occurrence of the placeholder text, so the default device node ends
            // up keyed by this device's ANDROID_ID, which the device-node lookups use.
            defaultStoreData = defaultStoreData.replace("defaultDeviceUniqueIdentifier", getUniqueDeviceId());
            try {
                JSONObject defaultJSON = new JSONObject(defaultStoreData);
                // Default passwords are encrypted first. The preferences pass encrypts only the
                // passwords it copies in, so each password is encrypted exactly once.
                JSONObject defaultStorejson = getDataFromPreferences(encryptPasswordValue(defaultJSON));
                // The file is written before the integer conversion below, so that conversion is
                // applied again on every later load.
                writeToFile(defaultStorejson.toString());
                returnObj = defaultStorejson;
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().log("Failed to parse read data object");
                e.printStackTrace();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Failed to read data object");
            } catch (Throwable t) {
                FirebaseCrashlytics.getInstance().log("Throwing error");
                t.printStackTrace();
            }
        }

        try {
            JSONObject shared = returnObj.getJSONObject(kStore2Shared);
            JSONObject profiles = shared.getJSONObject(kStore2SharedProfiles);
            JSONArray profilesArray = profiles.getJSONArray("profiles");
            for (int i = 0; i < profilesArray.length(); i++) {
                JSONObject profileObj = profilesArray.getJSONObject(i);
                // getString accepts both string and numeric storage. Example: "6001" and 6001 both
                // end up stored as the int 6001. A value that Integer.parseInt rejects aborts the
                // load into an empty object.
                String networkQualityStr = profileObj.getString(kStore2NetworkQuality);
                String logonServerPortStr = profileObj.getString(kStore2LogonServerPort);
                Integer roleId = profileObj.getInt(kStore2PreferredRoleId);
                profileObj.put(kStore2NetworkQuality, Integer.parseInt(networkQualityStr));
                profileObj.put(kStore2LogonServerPort, Integer.parseInt(logonServerPortStr));
                profileObj.put(kStore2PreferredRoleId, roleId);
            }
            return returnObj;

        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().log("Failed to parse converted object");
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Failed to convert object");
        }
        return new JSONObject();
    }

    /**
     * Writes the whole tree, all branches included, replacing the file.
     */
    public void putDataToLocalStorage() {
        writeToFile(this.store2Object.toString());
    }

    /**
     * Signed in: push the relevant remote nodes and refresh only the local branch in the file.
     * Signed out: write the whole tree to the file.
     */
    public void synchronise(String key) {
        if (isLoggedIn()) {
            putDataToFirebase(key);
            putLocalDataToFile();
        } else {
            putDataToLocalStorage();
        }
    }

    /**
     * Copies the raw default resource as UTF-8 in 1024-character chunks. After an IOException it
     * returns whatever was read so far, which may be "". The resource stream is closed in all
     * cases.
     */
    private String getDefaultData() {
        // Load default
        InputStream is = context.getResources().openRawResource(R.raw.defaultjson);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().log("Failed to open input stream");
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().log("Failed to close input steam");
                e.printStackTrace();
            }
        }
        return writer.toString();
    }

    /**
     * MODE_PRIVATE replaces any existing store2.json with this data. Errors are only logged, so a
     * caller cannot tell that a write failed.
     */
    private void writeToFile(String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("store2.json", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().log("Failed to write output stream");
            Log.e("Exception", "File write failed: " + e);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Failed to write output stream general exception");
        }
    }

    /**
     * readLine drops line breaks, so lines are joined without separators. That leaves JSON
     * structure intact, since the breaks were only whitespace between tokens. Returns "" when the
     * file is missing or unreadable.
     */
    private String readFromFile() {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput("store2.json");

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            FirebaseCrashlytics.getInstance().log("File not found");
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().log("Failed to read input stream ");
            Log.e("login activity", "Can not read file: " + e.toString());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Failed to read input stream general exception");
        }
        return ret;
    }

    /**
     * getFileStreamPath points into the app's files directory, the same place openFileOutput and
     * openFileInput use for store2.json.
     */
    public boolean fileExists() {
        File file = context.getFileStreamPath("store2.json");
        return file != null && file.exists();
    }

    /**
     * The ANDROID_ID from secure settings keys this device's node in the device branch and
     * replaces the placeholder in the default JSON.
     */
    public String getUniqueDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A signed-in user whose email is not verified counts as logged out, so their settings stay in
     * the local file.
     */
    public Boolean isLoggedIn() {

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null && currentUser.isEmailVerified()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same remote setup as the constructor, in the same order: getDataFromFirebase must set
     * store2Referance before addListnerToShared uses it. Persistence is not set here; the
     * constructor already sets it when it is created while signed in.
     */
    public void userLogin() {
        getDataFromFirebase();
        addListnerToShared();
        addDeletedUserListener();
    }

    /**
     * Drops the in-memory remote data by reloading from the file, then notifies the delegate,
     * which must already be set. The shared listener checks isLoggedIn before applying changes, so
     * later cloud changes are not applied after logout.
     */
    public void userLogout() {
        this.store2Object = getDataFromLocalStorage();
        delegate.firebaseDataUpdated(true);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            retMap.put(key, value);
        }
        return retMap;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> retList = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);

            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            retList.add(value);
        }
        return retList;
    }

    /**
     * Reads the profile at the given index rather than the active one. An index outside the array
     * returns "" through the catch.
     */
    public String getProfileName(int profileId) {
        try {
            JSONObject shared = store2Object.getJSONObject(kStore2Shared);
            JSONObject profiles = shared.getJSONObject(kStore2SharedProfiles);
            JSONArray profilesArray = profiles.getJSONArray("profiles");
            JSONObject appProfile = profilesArray.getJSONObject(profileId);
            return Validator.validStringFrom(appProfile.getString(kStore2AppProfileName), "EHX Profile 1", 20);
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().log("Failed to parse json in get profile name");
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Failed to get profile name");
        }
        return "";
    }


    /**
     * Copies legacy SharedPreferences values into the given tree, changing it in place, and
     * returns the same object. Preference names are mapped to tree keys, and each value goes
     * through Validator. A trailing _1, _10 or _11 selects profile 1, 2 or 3; any other name
     * targets profile 0. If a step fails, the rest of the copy stops and the partly updated tree
     * is returned.
     */
    public JSONObject getDataFromPreferences(JSONObject store2Object) {
        try {
            SharedPreferences storedPreference = PreferenceManager.getDefaultSharedPreferences(context);
            JSONObject device = store2Object.getJSONObject(kStore2Device);
            JSONObject deviceDid = device.getJSONObject(getUniqueDeviceId());
            JSONObject settings = deviceDid.getJSONObject(kStore2DeviceIdSettings);
            JSONArray profilesArray = store2Object.getJSONObject(kStore2Shared).getJSONObject(kStore2SharedProfiles).getJSONArray("profiles");

            JSONObject localObject = store2Object.getJSONObject(kStore2Local);
            JSONObject localSettings = localObject.getJSONObject(kStore2LocalSettings);
            JSONObject localGeneral = localObject.getJSONObject(kStore2LocalGeneral);

            for (Map.Entry<String, ?> entry : storedPreference.getAll().entrySet()) {
                // Logs every preference at verbose level, hiding the value of any key beginning
                // with "password".
                Log.v("SharedPreferences", entry.getKey() + ":" + (entry.getKey().startsWith("password") ? "***" : entry.getValue().toString()));
                JSONObject profileObj;
                String key = entry.getKey();
                Object value = entry.getValue();
                int profileIndex = 0;

                // suffixes _1, _10 and _11 select profiles 1 to 3
                if (key.endsWith("_11")) {
                    profileIndex = 3;
                    key = key.replace("_11", "");
                } else if (key.endsWith("_10")) {
                    profileIndex = 2;
                    key = key.replace("_10", "");
                } else if (key.endsWith("_1")) {
                    profileIndex = 1;
                    key = key.replace("_1", "");
                }

                profileObj = profilesArray.getJSONObject(profileIndex);

                switch (key) {
                    // The legacy last-used profile index becomes this device's activeProfile.
                    case "last_profile":
                        settings.put(kStore2ActiveProfile, Validator.validIntegerFrom(value, 0, 3));
                        break;

                    case "echocancellation":
                        settings.put(kStore2EchoCancellation, Validator.validBooleanFrom(value, false));
                        break;

                    case "inAppSounds":
                        settings.put(kStore2InAppSounds, Validator.validBooleanFrom(value, true));
                        break;

                    // Two legacy names feed the same setting. getAll() has no defined order, so if
                    // both exist, either may win.
                    case "notification_vibrate_switch":
                    case "inAppVibrate":
                        settings.put(kStore2InAppVibrate, Validator.validBooleanFrom(value, false));
                        break;

                    case "inputDevice":
                        settings.put(kStore2InputDevice, Validator.validStringFrom(value, "", 20));
                        break;

                    case "notificationsEnabled":
                        settings.put(kStore2NotificationsEnabled, Validator.validBooleanFrom(value, false));
                        break;

                    case "keepDisplayOn":
                        settings.put(kStore2KeepDisplayOn, Validator.validBooleanFrom(value, true));
                        break;

                    case "reply_always_visible":
                        settings.put(kStore2KeepReplyOn, Validator.validBooleanFrom(value, false));
                        break;

                    case "analytics_toggle_switch":
                        settings.put(kStore2AnalyticConsent, Validator.validBooleanFrom(value, true));
                        break;

                    case "latchHintGreenDone":
                        settings.put(kStore2LatchHintGreenDone, Validator.validBooleanFrom(value, true));
                        break;

                    case "latchHintRedDone":
                        settings.put(kStore2LatchHintRedDone, Validator.validBooleanFrom(value, false));
                        break;

                    case "outputDevice":
                        settings.put(kStore2OutputDevice, Validator.validStringFrom(value, "", 20));
                        break;

                    case "promoCode":
                        settings.put(kStore2PromoCode, Validator.validStringFrom(value, "", 30));
                        break;

                    case "appMode":
                        // The profile's current appMode from the defaults is passed as the
                        // Validator fallback. server_port does the same below with the profile's
                        // port.
                        profileObj.put(kStore2AppMode, Validator.validIntegerFrom(value, profileObj.getInt(kStore2AppMode), 1));
                        break;

                    case "profile_name":
                        profileObj.put(kStore2AppProfileName, Validator.validStringFrom(value, profileObj.getString(kStore2AppProfileName), 20, true));
                        break;

                    case "role_id":
                        profileObj.put(kStore2PreferredRoleId, Validator.validRoleIdFrom(value, 0, 1024));
                        break;

                    case "bypassLicensing":
                        profileObj.put(kStore2BypassLicensing, Validator.validBooleanFrom(value, false));
                        break;

                    case "favourateConferences":
                        profileObj.put(kStore2FavourateConferencese, Validator.validStringFrom(value, ""));
                        break;

                    case "username":
                        profileObj.put(kStore2LastUserName, Validator.validStringFrom(value, "CC-Demo", 10, true));
                        break;

                    case "password":
                        // Encrypted here as it is copied, which is why encryptPasswordValue runs
                        // on the defaults before this method rather than after.
                        profileObj.put(kStore2LastUserPassword, EncryptionDecryption.getInstance().encryptString(Validator.validPasswordStringFromPreference(value, "demo")));
                        break;

                    case "server_address":
                        // The raw preference value is kept only if the Validator accepts it as an
                        // address or hostname; otherwise the fixed fallback host is used.
                        profileObj.put(kStore2LogonServer, Validator.validateIPAddressAndHostname(value, "logon-server.example", 255) ? value : "logon-server.example");
                        break;

                    case "server_port":
                        profileObj.put(kStore2LogonServerPort, Validator.validIntegerFrom(value, profileObj.getInt(kStore2LogonServerPort), 65535));
                        break;

                    case "network_quality":
                        profileObj.put(kStore2NetworkQuality, Validator.validIntegerFrom(value, 3));
                        break;

                    case "silence_suppression":
                        profileObj.put(kStore2SilenceSuppression, Validator.validBooleanFrom(value, true));
                        break;

                    // The legacy promo_code goes to the local branch, whereas promoCode above goes
                    // to the per-device settings. getData checks the per-device one first.
                    case "promo_code":
                        localSettings.put(kStore2LocalSettingsPromoCode, Validator.validStringFrom(value, ""));
                        break;

                    case "is_analytics_option_selected":
                        localSettings.put(kStore2LocalSettingsIsAnalyticsActive, Validator.validBooleanFrom(value, true));
                        break;

                    // From here on the legacy values land in the local branch, which
                    // putDataToFirebase never sends.
                    case "demo_next_date":
                        localSettings.put(kStore2LocalSettingsDemoModeDate, Validator.validLongFrom(value, 0L));
                        break;
                    case "demo_count":
                        localSettings.put(kStore2LocalSettingsDemoModeCounter, Validator.validIntegerFrom(value, 4, 10));
                        break;
                    case "privateComputer":
                        localGeneral.put(kStore2LocalGeneralPrivateComputer, Validator.validBooleanFrom(value, true));
                        break;
                    case "analyticUserId":
                        localGeneral.put(kStore2LocalGeneralAnalyticUserId, Validator.validStringFrom(value, ""));
                        break;
                    case "lastAuthType":
                        localGeneral.put(kStore2LocalGeneralLastAuthType, Validator.validIntegerFrom(value, 5));
                        break;
                    case "lastUpdated":
                        localGeneral.put(kStore2LocalGeneralLastUpdated, Validator.validLongFrom(value, 1656006493300L));
                        break;
                }
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().log("Failed to parse data while get data from preference");
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Failed to get data from preference");
        }
        return store2Object;
    }

    /**
     * Encrypts each profile's lastUserPassword in place and returns the same object. A profile
     * without that field throws, which stops the loop, leaving that profile and later ones
     * unencrypted.
     */
    public JSONObject encryptPasswordValue(JSONObject store2Object) {
        try {
            JSONArray profilesArray = store2Object.getJSONObject(kStore2Shared).getJSONObject(kStore2SharedProfiles).getJSONArray("profiles");
            EncryptionDecryption encryptionDecryption = EncryptionDecryption.getInstance();
            for (int i = 0; i < profilesArray.length(); i++) {
                JSONObject profileObj = profilesArray.getJSONObject(i);
                profileObj.put(kStore2LastUserPassword, encryptionDecryption.encryptString(profileObj.getString(kStore2LastUserPassword)));
            }
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().log("Failed to parse data while encryption");
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Failed to encrypt data");
        }
        return store2Object;
    }

    /**
     * Needs store2Referance from getDataFromFirebase. Each remote change to the shared branch
     * restarts a countdown of kSTORE2_SHARED_TIMER_INTERVAL seconds. Example: changes at 0 s and
     * 10 s cancel the first timer, and the second snapshot is applied at 25 s. The new shared
     * branch only replaces the one in memory; it is not written to the file here.
     */
    public void addListnerToShared() {
        store2Referance.child(kStore2Shared).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                countDownTimer = new CountDownTimer(kSTORE2_SHARED_TIMER_INTERVAL * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.d("TICK --->", String.valueOf(millisUntilFinished));
                    }

                    @Override
                    public void onFinish() {
                        // A remote shared node that was removed gives a null value and leaves
                        // memory unchanged.
                        if (dataSnapshot.getValue() != null) {
                            HashMap hashMap = (HashMap) dataSnapshot.getValue();
                            JSONObject dict = new JSONObject(hashMap);

                            // Checked when the timer fires rather than when the change arrives, so
                            // a logout during the countdown stops the update.
                            if (isLoggedIn()) {
                                try {
                                    // Update shared object from cloud
                                    store2Object.put(kStore2Shared, dict);
                                    // Notifies with false here, whereas the initial fetch and
                                    // logout notify with true. The delegate is called without a
                                    // null check.
                                    delegate.firebaseDataUpdated(false);
                                } catch (JSONException e) {
                                    FirebaseCrashlytics.getInstance().log("Failed to update data from firebase");
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().log("Failed to update data from firebase");
                                }
                            }
                        }
                    }
                }.start();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.w("TAG", "Failed to read value.", error.toException());
            }
        });
    }

    /**
     * Watches the direct children of users/<uid>. Only removals are handled. Each removal, such as
     * the store2 node being deleted, starts a token check and shows a toast at once, whatever the
     * check later finds.
     */
    private void addDeletedUserListener() {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child(kUsers).child(FirebaseAuth.getInstance().getCurrentUser().getUid());
        databaseReference.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                Log.d(TAG, "User deleted:" + snapshot.getKey());
                checkIfUserIsDeletedFromFirebase();
                Toast.makeText(context, "Cloud user deleted", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Needs a signed-in user and a non-null delegate, since both getCurrentUser() and delegate are
     * dereferenced without checks.
     */
    private void checkIfUserIsDeletedFromFirebase() {
        // A forced token refresh follows a child removal under the user node. The delegate is told
        // the user was deleted once when the refresh fails or is cancelled (a cancel reaches no
        // failure listener), and not when it succeeds.
        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                .addOnCompleteListener(task -> {
                    if (task.isCanceled())
                        delegate.userDeleted();
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("FragmentCreate", "Token failed from main thread single " + e.toString());
                        delegate.userDeleted();
                    }
                });
    }

}
