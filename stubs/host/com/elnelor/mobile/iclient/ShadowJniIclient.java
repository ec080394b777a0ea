/*
 * Stand-in for the native intercom client library "client-api" that JniIclient loads, and for the
 * matrices and LQ servers behind it: a Robolectric shadow of JniIclient's native methods, registered
 * in robolectric.properties. Like the library it answers on its own (here: on the main looper), through
 * JniIclient.eventCallback and authCallback. The matrices that answer, their users, passwords, key
 * labels and reply lists, and the LQ device's identity are read from /stubs/system.json, or from the
 * file that the Java system property ccpanel.system names. Its licence check always says unlicensed.
 */
package com.elnelor.mobile.iclient;

import android.os.Handler;
import android.os.Looper;

import com.elnelor.mobile.ccpanel.CCPanelSettings;
import com.elnelor.mobile.ccpanel.Keyset;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = JniIclient.class, isInAndroidSdk = false)
public class ShadowJniIclient {
    /** Connection ids of the data ready callback: the matrix link and the LQ link. */
    private static final int EHX = 0, LQ = 1, FIRST_CHANNEL_KEY = 0x10000001, AUTH_TIMEOUT_MS = 5000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final int[] status = new int[2];
    private final boolean[] secondary = new boolean[2];
    private final JsonObject[] users = new JsonObject[2];
    private final Map<Integer, Key> keys = new HashMap<>();
    private boolean micPaused;

    /** A key of the panel: its indicators (value and flash rate by number), positions and settings. */
    private static class Key {
        int type, volume = 8, priority, replyAt;
        int[] state = new int[16], rate = new int[16], channel;
        boolean[] on = new boolean[4], held = new boolean[4], release = new boolean[4];
        boolean call;
        List<String> reply;
    }

    private static JsonObject system() {
        String path = System.getProperty("ccpanel.system");
        try (InputStream in = path != null ? new FileInputStream(path) : ShadowJniIclient.class.getResourceAsStream("/stubs/system.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void event(String cbMsg) {
        JniIclient.eventCallback(cbMsg);
    }

    private Key key(int globalKey) {
        return keys.getOrDefault(globalKey, new Key());
    }

    @Implementation
    protected int connect(String server, int port, String user, String passw, long type, String roleDetails) {
        boolean lq = type == CCPanelSettings.CONNECTION_TYPE_LQ || type == CCPanelSettings.CONNECTION_TYPE_REMOTELQ;
        int c = lq ? LQ : EHX;
        status[c] = JniIclient.CLIENTSTATUS_CONNECTING;
        // a matrix logon while the LQ link is up is the hybrid account's secondary connection
        secondary[c] = !lq && status[LQ] == JniIclient.CLIENTSTATUS_ONLINE;
        main.post(() -> {
            if (status[c] != JniIclient.CLIENTSTATUS_CONNECTING)
                return;
            if (lq)
                logonLq(server, port, user, passw, type);
            else
                logonMatrix(server, port, user, passw);
        });
        return 0;
    }

    /** A matrix that does not answer leaves the logon connecting. */
    private void logonMatrix(String server, int port, String user, String passw) {
        for (JsonElement s : system().getAsJsonArray("servers")) {
            JsonObject srv = s.getAsJsonObject();
            if (!srv.get("address").getAsString().equals(server) || srv.has("port") && srv.get("port").getAsInt() != port)
                continue;
            for (JsonElement e : srv.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                if (u.get("name").getAsString().equals(user) && u.get("password").getAsString().equals(passw)) {
                    online(EHX, u, u.get("uid").getAsString(), srv);
                    return;
                }
            }
            status[EHX] = 0;
            event(JniIclient.ECLAUTHENTICATIONFAILED + JniIclient.ECLAUTHRESULT_INVALID_USERNAME + ",0");
            return;
        }
    }

    /** The app's authCallback authenticates the user; its reply is "result,token,defaultRole,hasLicense,codec,id,userName". */
    private void logonLq(String server, int port, String user, String passw, long type) {
        String[] reply = JniIclient.authCallback(JniIclient.AUTHENTICATEKEY + server + "," + port + ",ivp." + type + "." + user
                + "," + passw + "," + AUTH_TIMEOUT_MS).split(",");
        if (!reply[0].equals("0")) {
            status[LQ] = 0;
            event(JniIclient.ECLAUTHENTICATIONFAILED + reply[0] + ",0");
            return;
        }
        online(LQ, null, reply[5], system().getAsJsonObject("lq"));
    }

    private void online(int c, JsonObject user, String uid, JsonObject device) {
        status[c] = JniIclient.CLIENTSTATUS_ONLINE;
        users[c] = user;
        event(JniIclient.DATAREADYKEY + c + ",1," + (secondary[c] ? 1 : 0));
        if (!secondary[c])
            event(JniIclient.ONLINEKEY + uid);
        event(JniIclient.ECLLICENSE + "0," + device.get("code").getAsString() + "," + device.get("serial").getAsString());
        event(JniIclient.KSPANELREADY + c);
        keys.forEach(this::setUp);
    }

    /** The matrix user's settings of a created key, sent with its text when it has one. */
    private void setUp(int globalKey, Key k) {
        JsonObject user = users[EHX];
        if (user == null)
            return;
        if (globalKey == Keyset.defaultReplyGlobalKey) {
            k.reply = new ArrayList<>();
            if (user.has("reply"))
                user.getAsJsonArray("reply").forEach(name -> k.reply.add(name.getAsString()));
            k.type = 1;
            replyMoved(globalKey, k);
        }
        for (JsonElement e : user.getAsJsonArray("keys")) {
            JsonObject data = e.getAsJsonObject();
            if (Integer.decode(data.get("key").getAsString()) == globalKey) {
                k.type = data.get("type").getAsInt();
                k.volume = data.has("volume") ? data.get("volume").getAsInt() : k.volume;
                event(JniIclient.ECLTEXT + globalKey + ",`" + data.get("label").getAsString() + "`");
            }
        }
    }

    /** The reply key shows the caller it points at; its arrows (indicator 6) tell whether there are more. */
    private void replyMoved(int globalKey, Key k) {
        k.state[Keyset.EclIndicator.UP_DOWN_ARROW] = (k.replyAt > 0 ? 2 : 0) | (k.replyAt < k.reply.size() - 1 ? 1 : 0);
        event(JniIclient.ECLTEXT + globalKey + ",`" + (k.reply.isEmpty() ? "" : k.reply.get(k.replyAt)) + "`");
    }

    /** Ends every connection; the keys lose what the connections gave them. */
    @Implementation
    protected int disconnect(boolean stopClient) {
        for (int c = EHX; c <= LQ; c++) {
            if (status[c] == JniIclient.CLIENTSTATUS_ONLINE)
                event(JniIclient.DATAREADYKEY + c + ",0," + (secondary[c] ? 1 : 0));
            status[c] = 0;
            users[c] = null;
        }
        keys.replaceAll((globalKey, k) -> new Key());
        return 0;
    }

    /** App index 0 is the main connection (the LQ link of an LQ logon), 1 the hybrid account's matrix link. */
    @Implementation
    protected int getconnectionstatus(int appIndex) {
        if (appIndex == 1)
            return secondary[EHX] ? status[EHX] : 0;
        return status[status[LQ] != 0 ? LQ : EHX];
    }

    @Implementation
    protected int createkey(int primary, int globalKey) {
        Key k = new Key();
        keys.put(globalKey, k);
        setUp(globalKey, k);
        return 0;
    }

    @Implementation
    protected int setappmode(int appMode) {
        keys.clear();
        return 0;
    }

    /** Gives the channels of the role's keysets, in order, to the channel keys from FIRST_CHANNEL_KEY on. */
    @Implementation
    protected int setrole(int id, String roleJson, boolean fromServer) {
        JsonObject settings = roleJson.isEmpty() ? null : JsonParser.parseString(roleJson).getAsJsonObject().getAsJsonObject("settings");
        JsonArray keysets = settings == null ? new JsonArray() : settings.getAsJsonArray("keysets");
        for (int i = 0; i < keysets.size(); i++) {
            JsonObject keyset = keysets.get(i).getAsJsonObject();
            Key k = new Key();
            k.channel = new int[4];
            for (int p = 0; p < 4; p++)
                k.channel[p] = keyset.getAsJsonArray("keys").get(p).getAsInt();
            k.type = (k.channel[Keyset.KP_PRI_RIGHT] != 0 ? 1 : 0) | (k.channel[Keyset.KP_PRI_LEFT] != 0 ? 2 : 0);
            keys.put(FIRST_CHANNEL_KEY + i, k);
            event(JniIclient.KSUPDATE + (FIRST_CHANNEL_KEY + i) + "," + keyset.get("conference").getAsLong() + "," + k.channel[0] + ","
                    + k.channel[1] + "," + k.channel[2] + "," + k.channel[3] + ",`" + keyset.get("label").getAsString() + "`");
        }
        return 0;
    }

    /**
     * A press (down 1) or release of a key position; nothing here flashes (getintercomflashing's 0). Channel keys: talk and listen types follow the key.
     * Matrix keys: talk (right) and listen (left) latch on a tap, and a held key is let go by the next
     * press's release; the option keys call when both are down, otherwise step the volume (left up).
     * The reply key's left, right and clear move along or clear the list of callers.
     */
    @Implementation
    protected int updatekey(int globalKey, int position, int down) {
        Key k = keys.get(globalKey);
        if (k == null || k.type == 0)
            return -1;
        int[] was = k.state.clone();
        boolean d = down != 0;
        if (k.channel != null) {
            int t = k.channel[position];
            for (int i = Keyset.ChannelKey.TALK; t <= Keyset.ChannelKey.TALKnLISTEN && i <= t; i++)
                if ((t & i) == i)
                    k.state[i] = down;
        } else if (position == Keyset.KP_PRI_RIGHT || position == Keyset.KP_PRI_LEFT && k.reply == null) {
            if ((k.type >> position & 1) == 0)
                return -1;
            if (d && k.on[position])
                k.release[position] = true;
            else if (d)
                k.on[position] = true;
            else if (k.release[position])
                k.on[position] = k.release[position] = false;
            k.held[position] = d;
            k.state[position] = k.on[position] ? 1 : 0;
            k.rate[position] = k.on[position] ? 0xf : 0;
            k.state[Keyset.EclIndicator.SELECTION] = (k.on[0] && !k.held[0] ? 1 : 0) | (k.on[1] && !k.held[1] ? 2 : 0);
        } else if (k.reply != null) {
            if (d && !k.reply.isEmpty()) {
                if (position == Keyset.KP_PRI_LEFT)
                    k.reply.clear();
                k.replyAt = k.reply.isEmpty() ? 0 : Math.max(0, Math.min(k.reply.size() - 1, k.replyAt + (position == Keyset.KP_SEC_RIGHT ? 1 : -1)));
                replyMoved(globalKey, k);
            }
        } else {
            k.held[position] = d;
            if (k.held[Keyset.KP_SEC_RIGHT] && k.held[Keyset.KP_SEC_LEFT])
                k.call = true;
            else if (!d && !k.call)
                k.volume = Math.max(0, Math.min(15, k.volume + (position == Keyset.KP_SEC_LEFT ? 1 : -1)));
            k.call &= k.held[Keyset.KP_SEC_RIGHT] || k.held[Keyset.KP_SEC_LEFT];
            k.state[Keyset.EclIndicator.LEVEL_BAR] = k.volume;
        }
        for (int i = 0; i < k.state.length; i++)
            if (k.state[i] != was[i])
                event(k.channel != null ? JniIclient.KSINDICATOR + globalKey + "," + i + "," + k.state[i]
                        : JniIclient.ECLINDICATOR + globalKey + "," + i + "," + k.state[i] + "," + k.rate[i]);
        return 0;
    }

    @Implementation
    protected int resetkey(int globalKey) {
        keys.replace(globalKey, new Key());
        return 0;
    }

    @Implementation
    protected int getintercomtype(int globalKey) {
        return key(globalKey).type;
    }

    @Implementation
    protected int getintercomstate(int globalKey, int indicatorNumber) {
        return key(globalKey).state[indicatorNumber];
    }

    @Implementation
    protected int getintercomflashrate(int globalKey, int indicatorNumber) {
        return key(globalKey).rate[indicatorNumber];
    }

    @Implementation
    protected boolean iskeyonline(int globalKey) {
        return key(globalKey).channel != null;
    }

    @Implementation
    protected int getcurrentvolume(int id) {
        return key(id).volume;
    }

    @Implementation
    protected int setcurrentvolume(int id, int volume) {
        key(id).volume = volume;
        return 0;
    }

    @Implementation
    protected int getcurrentpriority(int id, boolean on) {
        return key(id).priority;
    }

    @Implementation
    protected int setcurrentpriority(int id, int priority) {
        key(id).priority = priority;
        return 0;
    }

    @Implementation
    protected int setmediapause(boolean isSpeakerPause, boolean isMicPause) {
        micPaused = isMicPause;
        return 0;
    }

    @Implementation
    protected int isoutgoingaudiomuted(int id) {
        return micPaused ? 1 : 0;
    }

    /** The server confirms a conference's new permission. */
    @Implementation
    protected int updateconference(long id, int permission) {
        if (status[EHX] == JniIclient.CLIENTSTATUS_ONLINE || status[LQ] == JniIclient.CLIENTSTATUS_ONLINE)
            event(JniIclient.CFSTATUSKEY + id + "," + permission);
        return 0;
    }
}
