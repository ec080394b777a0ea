// Stand-in for Firebase Remote Config: the server's values are held here; fetch copies them, activate makes
// them the ones getString reads. The server holds the promo/licence key with no promo code and no licence.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> server = new HashMap<>();
    private Map<String, String> fetched = new HashMap<>(), active = new HashMap<>();

    private FirebaseRemoteConfig() {
        server.put("license_promo", "{\"promoCode\":[],\"LQ-License\":false,\"EHX-License\":false}");
    }

    public static FirebaseRemoteConfig getInstance() { return instance; }

    /**
     * The interval is ignored here; Firebase throttles fetches made within it.
     */
    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        fetched = new HashMap<>(server);
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> activate() {
        boolean changed = !fetched.equals(active);
        active = fetched;
        return Tasks.forResult(changed);
    }

    public Task<Boolean> fetchAndActivate() {
        fetch(0);
        return activate();
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    /** Test hook: changes a value on the (stand-in) server; the app sees it after its next fetch and activate. */
    public synchronized void setServerValueForTest(String key, String value) { server.put(key, value); }
}
