// Stand-in for the SkyPort backend: GET api/V2/virtualclient/vic/ lists the profiles that belong to
// the Authorization token, POST /api/V2/virtualclient/profileData/ stores the posted network quality
// and role of one of them (in memory, in PROFILES). Profiles by token come from /stubs/skyport_profiles.json.
// Starting it points the program's RetrofitClient at it (system property skyport.base.url).
package com.elnelor.mobile.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SkyPortServer {
    private static HttpServer server;
    /** Token to its profiles, as loaded and then posted to. */
    public static JsonObject PROFILES;

    /** Starts the server on 127.0.0.1 (port 0: any free one) once; answers its port. */
    public static synchronized int start(int port) throws IOException {
        if (server != null)
            return server.getAddress().getPort();
        PROFILES = LqServer.data("skyport_profiles.json");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/V2/virtualclient/vic/", ex -> {
            JsonElement profiles = PROFILES.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            if (profiles == null)
                LqServer.reply(ex, 401, "");
            else
                synchronized (SkyPortServer.class) {
                    LqServer.reply(ex, 200, profiles.toString());
                }
        });
        server.createContext("/api/V2/virtualclient/profileData/", ex -> {
            JsonElement profiles = PROFILES.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            if (profiles == null || !ex.getRequestMethod().equals("POST")) {
                LqServer.reply(ex, profiles == null ? 401 : 405, "");
                return;
            }
            JsonObject posted = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (SkyPortServer.class) {
                for (JsonElement p : (JsonArray) profiles)
                    if (p.getAsJsonObject().get("vicUuid").equals(posted.get("vicUuid"))) {
                        p.getAsJsonObject().add("virtualClientProfileData", posted.get("virtualClientProfileData"));
                        LqServer.reply(ex, 200, "");
                        return;
                    }
            }
            LqServer.reply(ex, 404, "");
        });
        server.start();
        System.setProperty("skyport.base.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server.getAddress().getPort();
    }

    /** java -cp &lt;test classes&gt;:&lt;gson jar&gt; com.elnelor.mobile.host.SkyPortServer [port, default 8090] */
    public static void main(String[] args) throws IOException {
        System.out.println("SkyPort backend stand-in on http://127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8090) + "/");
    }
}
