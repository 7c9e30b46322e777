// Stands in for the event organiser's two web APIs that the player calls over HTTPS:
//   POST https://events.stream-host.example/user                        the user of the terms screen
//   GET  https://events.sports-api.example/event/activessids/<unix time>  the venue's active SSIDs
// It listens on 127.0.0.1:443, the port those URLs imply. The JVMs that the pom starts resolve
// both names to 127.0.0.1 (jdk.net.hosts.file=stubs/hosts) and trust stubs/events-api.p12, which
// is also this server's key store. It was made once with the JDK's keytool:
//   keytool -genkeypair -keystore stubs/events-api.p12 -storetype PKCS12 -storepass changeit
//     -alias events-api -keyalg RSA -keysize 2048 -validity 7300 -dname CN=events.sports-api.example
//     -ext SAN=dns:events.sports-api.example,dns:events.stream-host.example
//
//   java stubs/EventsApi.java stubs/active-ssids.json [seconds]
//
// GET answers the JSON array in the given file, read again for each request (each "ssid" is
// "name" or "name//password"). POST /user keeps the posted user under its deviceid (a device that
// posts again is updated, not added), prints it and answers {"data": the user as registered, with
// its number}. Anything else answers 404. With [seconds]
// it stops by itself after that long; otherwise it runs until killed.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EventsApi {
    static final int HTTPS_PORT = 443;
    static final String USERS_HOST = "events.stream-host.example", SSIDS_HOST = "events.sports-api.example";
    static final Map<String, String> users = new LinkedHashMap<>();  // deviceid -> user

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/EventsApi.java ACTIVE-SSIDS.json [seconds]");
            System.exit(2);
        }
        Path ssidsFile = Path.of(args[0]);
        Files.readString(ssidsFile);  // fails at start if the file is missing

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/events-api.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), HTTPS_PORT), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) { body = in.readAllBytes(); }
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            synchronized (System.out) {
                System.out.println(method + " https://" + host + exchange.getRequestURI());
                if (body.length > 0) System.out.println(new String(body, StandardCharsets.UTF_8));
                System.out.flush();
            }
            if (host.equals(SSIDS_HOST) && method.equals("GET") && path.matches("/event/activessids/\\d+")) {
                answer(exchange, 200, Files.readString(ssidsFile, StandardCharsets.UTF_8).trim());
            } else if (host.equals(USERS_HOST) && method.equals("POST") && path.equals("/user")) {
                String user = new String(body, StandardCharsets.UTF_8).trim();
                if (!user.startsWith("{") || !user.endsWith("}")) {
                    answer(exchange, 400, "{\"error\":\"a JSON object is expected\"}");
                    return;
                }
                Matcher device = Pattern.compile("\"deviceid\"\\s*:\\s*\"([^\"]*)\"").matcher(user);
                String key = device.find() ? device.group(1) : user;
                int id;
                synchronized (users) {
                    users.put(key, user);
                    id = new ArrayList<>(users.keySet()).indexOf(key) + 1;
                }
                System.out.println("registered as user " + id);
                String fields = user.substring(1).trim();
                answer(exchange, 200, "{\"data\":{\"id\":" + id + (fields.equals("}") ? "" : ",") + fields + "}");
            } else {
                answer(exchange, 404, "{\"error\":\"not found\"}");
            }
        });
        https.setExecutor(Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "https"); t.setDaemon(true); return t; }));
        https.start();
        System.err.println("EventsApi: https 127.0.0.1:" + HTTPS_PORT + " for " + USERS_HOST + " and " + SSIDS_HOST
                + "; active SSIDs from " + ssidsFile);

        if (args.length == 2) {
            Thread.sleep((long) (Double.parseDouble(args[1]) * 1000));
            https.stop(0);
            System.err.println("EventsApi: stopped after " + args[1] + " s");
            System.exit(0);
        }
    }

    static void answer(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] answer = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
    }
}
