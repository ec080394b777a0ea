/*
 * Talks to an LQ server over plain HTTP and to the SkyPort service through Retrofit, from one
 * app-wide instance made by create. authenticate blocks its caller and fills an AuthResult from
 * the server's JSON. The roles calls run request on a new thread and hand the answer to the main
 * thread. The SkyPort calls store the fetched profiles and token in SkyPortProfilesListPreference
 * and read the profiles back through Gson. All the HTTP calls share request, which POSTs a JSON
 * body when one is given and otherwise GETs.
 */
package com.elnelor.mobile.ccpanel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elnelor.mobile.ccpanel.skyport.RetrofitClient;
import com.elnelor.mobile.ccpanel.skyport.SkyPortApiServices;
import com.elnelor.mobile.ccpanel.skyport.SkyPortProfilePayload;
import com.elnelor.mobile.ccpanel.skyport.SkyPortProfilesListData;
import com.elnelor.mobile.ccpanel.skyport.SkyPortProfilesListPreference;
import com.elnelor.mobile.ccpanel.skyport.VirtualClientSkyPortProfileData;
import com.elnelor.mobile.iclient.JniIclient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The IVP user of an LQ connection: its authentication and roles on the LQ server's HTTP API, and
 * the SkyPort profiles of the signed-in user.
 */
public class IVPUser {
    private static final String TAG = "IVPUser";
    private static IVPUser instance;
    private final Context context;
    /**
     * Posts results onto the main thread for getJson and fetchSkyPortProfiles.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Receives the JSON answer of a request, on the main thread. */
    public interface JsonRequestDone {
        void onDone(String json);
    }

    /** Outcome of authenticate; result 0 is success, otherwise a logon failure code. */
    public class AuthResult {
        public int result = -1;
        public String token = "";
        public int defaultRole;
        public boolean hasLicense;
        public int licenseCount;
        public int codec = JniIclient.CODEC_OPUS;
        public int id;
        public String userName = "";
        public String hybridServerAddress;
        public int hybridServerPort;
        public String hybridUserName;
        public String hybridUserPassword;
        public JSONObject encConfig;
    }

    private IVPUser(Context context) {
        this.context = context;
    }

    public static void create(Context context) {
        // The application context is kept so the instance outlives any activity; getInstance gives
        // null until this has run.
        instance = new IVPUser(context.getApplicationContext());
    }

    public static IVPUser getInstance() {
        return instance;
    }

    /**
     * The timeout, in milliseconds, applies to connecting and to reading separately.
     */
    private static String request(String url, String body, int timeout) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);
        if (body != null) {
            // Enabling output turns the request into a POST; without a body it stays a GET.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (Scanner in = new Scanner(con.getInputStream(), "UTF-8")) {
            // The \\A delimiter makes the whole response one token, and an empty body gives "". A
            // non-2xx status makes getInputStream throw IOException, which the callers handle.
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    /**
     * Blocking: asks the LQ server at ip:port to authenticate the user. A server that cannot be
     * reached (or answers no JSON) gives result 4.
     */
    public AuthResult authenticate(String ip, int port, String user, String password, int timeout, JsonRequestDone done) {
        AuthResult auth = new AuthResult();
        try {
            String json = request("http://" + ip + ":" + port + "/api/ivp/authenticate",
                    new JSONObject().put("user", user).put("password", password).toString(), timeout);
            JSONObject o = new JSONObject(json);
            // A missing result throws JSONException and, like any network or parse error, ends as
            // result 4; the other fields fall back to their defaults.
            auth.result = o.getInt("result");
            auth.token = o.optString("token");
            auth.defaultRole = o.optInt("defaultRole");
            // Without a codec field the OPUS default set in AuthResult stays.
            auth.codec = o.optInt("codec", auth.codec);
            auth.id = o.optInt("id");
            auth.userName = o.optString("userName");
            // The hybrid fields are null, not empty, when the answer lacks them.
            auth.hybridServerAddress = o.optString("hybridServerAddress", null);
            auth.hybridServerPort = o.optInt("hybridServerPort");
            auth.hybridUserName = o.optString("hybridUserName", null);
            auth.hybridUserPassword = o.optString("hybridUserPassword", null);
            auth.encConfig = o.optJSONObject("encConfig");
            // done runs on the calling thread, before authenticate returns, and only when the
            // answer parsed.
            if (done != null)
                done.onDone(json);
        } catch (Exception e) {
            XLog.v(TAG, "authenticate: " + e);
            auth.result = 4;
        }
        return auth;
    }

    /** Answers "{}" when the server cannot be reached, which the roles code takes as no news. */
    private void getJson(final String url, final int timeout, final JsonRequestDone done) {
        new Thread(() -> {
            // An IOException, including one from a non-2xx answer, leaves "{}", so done still runs
            // once for the call.
            String json = "{}";
            try {
                json = request(url, null, timeout);
            } catch (IOException e) {
                XLog.v(TAG, url + ": " + e);
            }
            final String answer = json;
            mainHandler.post(() -> done.onDone(answer));
        }).start();
    }

    public void getRolesVersion(String ip, int port, int timeout, JsonRequestDone done) {
        getJson("http://" + ip + ":" + port + "/api/roles/version", timeout, done);
    }

    public void getRoles(String ip, int port, int timeout, JsonRequestDone done) {
        // Set before the thread starts, so it is already true when done runs.
        Role.getPending = true;
        getJson("http://" + ip + ":" + port + "/api/roles", timeout, done);
    }

    public ArrayList<SkyPortProfilesListData> loadSkyPortProfilesFromPreference() {
        String json = new SkyPortProfilesListPreference(context).getSkyPortProfiles();
        // Null when nothing is stored; the anonymous TypeToken subclass carries the list's element
        // type for Gson.
        return json == null ? null : new Gson().fromJson(json, new TypeToken<ArrayList<SkyPortProfilesListData>>() {}.getType());
    }

    public void saveSkyPortProfilesToPreference(List<SkyPortProfilesListData> profiles) {
        new SkyPortProfilesListPreference(context).saveSkyPortProfiles(new Gson().toJson(profiles));
    }

    /**
     * Fetches the SkyPort profiles of the user that the token names, stores them with the token
     * and then runs done on the main thread. A failed fetch keeps the stored list.
     */
    public void fetchSkyPortProfiles(final String token, final Runnable done) {
        RetrofitClient.getClient().create(SkyPortApiServices.class).getData(token).enqueue(new Callback<List<SkyPortProfilesListData>>() {
            @Override
            public void onResponse(Call<List<SkyPortProfilesListData>> call, Response<List<SkyPortProfilesListData>> response) {
                // A non-success answer leaves the stored token and profiles unchanged and never
                // runs done.
                if (!response.isSuccessful()) {
                    XLog.v(TAG, "SkyPort profiles: HTTP " + response.code());
                    return;
                }
                // The token is stored first, then the profiles, then done is posted, so done can
                // read both back from the preference.
                new SkyPortProfilesListPreference(context).saveUserAuthToken(token);
                saveSkyPortProfilesToPreference(response.body());
                mainHandler.post(done);
            }

            @Override
            public void onFailure(Call<List<SkyPortProfilesListData>> call, Throwable t) {
                XLog.v(TAG, "SkyPort profiles: " + t);
            }
        });
    }

    public void postProfileData(String token, String vicUuid, int networkQuality, int role) {
        // Fire and forget: the outcome is only logged.
        RetrofitClient.getClient().create(SkyPortApiServices.class).postPayload(token,
                new SkyPortProfilePayload(vicUuid, new VirtualClientSkyPortProfileData(networkQuality, role))).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                XLog.v(TAG, "postProfileData: HTTP " + response.code());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                XLog.v(TAG, "postProfileData: " + t);
            }
        });
    }
}
