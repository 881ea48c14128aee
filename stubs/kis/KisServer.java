/*
 * Stand-in for КИС, the company system that takes checked packages of pipes (the real one can't be
 * had here). A small HTTP server on the JDK's own com.sun.net.httpserver: POST /kis/package with a
 * form of login, password, id, code, date and count. Wrong login or password: 401, nothing kept.
 * Otherwise the package is kept, printed and answered with 200.
 *
 * Run by itself:  java stubs/kis/KisServer.java PORT LOGIN PASSWORD
 * The app's address for it is the string resource kis_url (http://localhost:18080/kis/package).
 */
package kis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class KisServer {
    /** The packages taken, each as its form without the password. */
    public final List<Map<String, String>> packages = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final String login;
    private final String password;

    public KisServer(int port, String login, String password) throws IOException {
        this.login = login;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/kis/package", this::take);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void take(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!login.equals(form.get("login")) || !password.equals(form.remove("password"))) {
            status = 401;
        } else {
            packages.add(form);
            System.out.println("КИС took package " + form);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new KisServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("КИС stand-in listening on http://localhost:" + args[0] + "/kis/package");
    }
}
