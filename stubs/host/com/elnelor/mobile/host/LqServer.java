// Stand-in for the LQ server's HTTP API that IVPUser calls: the authentication of an IVP user and
// the roles with their version. Users come from /stubs/lq_users.json, roles from /stubs/lq_roles.json.
// It checks no licence and answers none.
package com.elnelor.mobile.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class LqServer {
    private static HttpServer server;

    static JsonObject data(String file) {
        return JsonParser.parseReader(new InputStreamReader(LqServer.class.getResourceAsStream("/stubs/" + file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Starts the server on 127.0.0.1 (port 0: any free one) once; answers its port. */
    public static synchronized int start(int port) throws IOException {
        if (server != null)
            return server.getAddress().getPort();
        final JsonObject users = data("lq_users.json");
        final JsonObject roles = data("lq_roles.json");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Answers result 0 with the user's entry (less its password) and a new token, or result 2.
        server.createContext("/api/ivp/authenticate", ex -> {
            JsonObject req = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement user = users.get(req.get("user").getAsString());
            JsonObject answer = new JsonObject();
            if (user != null && user.getAsJsonObject().get("password").equals(req.get("password"))) {
                answer = user.getAsJsonObject().deepCopy();
                answer.remove("password");
                answer.addProperty("token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
                answer.addProperty("result", 0);
            } else
                answer.addProperty("result", 2);
            reply(ex, 200, answer.toString());
        });
        server.createContext("/api/roles/version", ex -> {
            JsonObject answer = new JsonObject();
            answer.add("dver", roles.get("dver"));
            reply(ex, 200, answer.toString());
        });
        server.createContext("/api/roles", ex -> reply(ex, 200, roles.toString()));
        server.start();
        return server.getAddress().getPort();
    }

    /** java -cp &lt;test classes&gt;:&lt;gson jar&gt; com.elnelor.mobile.host.LqServer [port, default 8002] */
    public static void main(String[] args) throws IOException {
        System.out.println("LQ server stand-in on 127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 8002));
    }
}
