/*
 * Listens on the loopback address only, reads its users once at start and answers every request it
 * gets with status 200 and just the verdict text, whatever the method; a missing Password gives
 * UN-AUTHORIZED.
 */
package callmanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the call manager's authentication URL, which the device setting auth_server_url names: an HTTP
 * listener on 127.0.0.1 that answers GET /authenticate?UserID=...&amp;Password=...&amp;devicename=... with 200 and
 * the body "AUTHORIZED" when the user and password are among its users, "UN-AUTHORIZED" otherwise. The users
 * (user=password) come from stubs/callmanager-users.properties, or the file named by -Dcallmanager.users.
 */
public class AuthenticationServer {

    public static final int PORT = 5120;

    /** Starts the listener with the users of the data file. */
    public static HttpServer start(int port) throws IOException {
        Properties users = new Properties();
        String path = System.getProperty("callmanager.users", "stubs/callmanager-users.properties");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            users.load(in);
        }
        return start(port, users);
    }

    public static HttpServer start(int port, Properties users) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/authenticate", exchange -> answer(exchange, users));
        server.start();
        System.out.println("[callmanager] authentication URL http://127.0.0.1:" + server.getAddress().getPort()
                + "/authenticate");
        return server;
    }

    private static void answer(HttpExchange exchange, Properties users) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String password = users.getProperty(String.valueOf(query.get("UserID")));
        String verdict = password != null && password.equals(query.get("Password")) ? "AUTHORIZED" : "UN-AUTHORIZED";
        System.out.println("[callmanager] " + query.get("UserID") + " on " + query.get("devicename") + ": " + verdict);
        byte[] body = verdict.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
