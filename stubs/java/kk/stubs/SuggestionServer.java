// Stand-in for the vendor's suggestions server (mobileAPI/index.php) that NotificationLoader posts to.
package kk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers POST Method=Suggestion&AppName=... on loopback with {"output":{"Result":{"status":...},
 * "Suggestion":[...]}}, the suggestions of that app read from stubs/suggestions.json on each call.
 * An unknown method or app gets status "failure"; anything but a POST gets HTTP 405.
 */
public final class SuggestionServer {
    private static final String DATA = "stubs/suggestions.json";
    private static HttpServer server;

    /** Starts the server on a free loopback port (restarting it if running) and returns its URL. */
    public static synchronized String start() throws IOException {
        stop();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", SuggestionServer::handle);
        server.start();
        return url();
    }

    /** The address to put in the app's "notification_server_url" setting. */
    public static synchronized String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/mobileAPI/index.php";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "");
                return;
            }
            Map<String, String> form = new HashMap<>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            JSONObject apps = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
            String app = form.get("AppName");
            JSONObject output = new JSONObject();
            if ("Suggestion".equals(form.get("Method")) && app != null && apps.has(app)) {
                output.put("Result", new JSONObject().put("status", "success"));
                output.put("Suggestion", apps.getJSONArray(app));
            } else {
                output.put("Result", new JSONObject().put("status", "failure")
                        .put("message", "unknown method or app"));
            }
            send(ex, 200, new JSONObject().put("output", output).toString());
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (bytes.length > 0) os.write(bytes);
        }
    }
}
