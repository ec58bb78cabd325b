/*
 * A stand-in for the analytics server, for tests and local runs; it is not the real server. JDK only:
 *   java stubs/StatServer.java PORT APPKEY...
 * listens on 127.0.0.1 and answers the SDK's requests under /payappsdk/app/:
 *   checkappkey  {"sta":1} for a key it was started with, else {"sta":0,"msg":"..."};
 *   devsave      decodes the Base64 devInfo, submitevent the Base64 eventInfo; both refuse an
 *                unknown app_key, print what they received and answer {"sta":1,"data":{"flag":...}}
 *                with the flag received, so that the SDK drops the records that were delivered.
 * Tests start it in-process and read what it received.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatServer {
    private static final Pattern APP_KEY = Pattern.compile("\"app_key\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** One request that the server accepted: the endpoint and the decoded payload (or the app key checked). */
    public record Received(String endpoint, String payload) {
    }

    private final HttpServer server;
    private final Set<String> appKeys;
    private final List<Received> received = new ArrayList<>();

    public StatServer(int port, String... appKeys) throws IOException {
        this.appKeys = Set.of(appKeys);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/payappsdk/app/checkappkey", exchange -> handle(exchange, "checkappkey"));
        server.createContext("/payappsdk/app/devsave", exchange -> handle(exchange, "devsave"));
        server.createContext("/payappsdk/app/submitevent", exchange -> handle(exchange, "submitevent"));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StatServer server = new StatServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("stand-in analytics server on " + server.address() + " for app keys " + server.appKeys);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** What was accepted so far, in order. */
    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    public synchronized void clear() {
        received.clear();
    }

    private void handle(HttpExchange exchange, String endpoint) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        if (endpoint.equals("checkappkey")) {
            String appKey = form.getOrDefault("app_key", "");
            answer = appKeys.contains(appKey) ? "{\"sta\":1}" : "{\"sta\":0,\"msg\":\"app key " + quote(appKey) + " is not registered\"}";
            System.out.println("checkappkey " + appKey + ": " + answer);
            if (appKeys.contains(appKey)) {
                record(endpoint, appKey);
            }
        } else {
            String encoded = form.getOrDefault(endpoint.equals("devsave") ? "devInfo" : "eventInfo", "");
            String payload = new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
            Matcher appKey = APP_KEY.matcher(payload);
            if (appKey.find() && appKeys.contains(appKey.group(1))) {
                String flag = form.getOrDefault("flag", "");
                System.out.println(endpoint + " (flag " + flag + "): " + payload);
                record(endpoint, payload);
                answer = "{\"sta\":1,\"data\":{\"flag\":\"" + quote(flag) + "\"}}";
            } else {
                answer = "{\"sta\":0,\"msg\":\"unknown app_key\"}";
                System.out.println(endpoint + " refused: unknown app_key");
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized void record(String endpoint, String payload) {
        received.add(new Received(endpoint, payload));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
