// Stands in for the venue's server: it broadcasts the venue config to the players (here: one UDP
// datagram a second to 127.0.0.1:15004, the config port) and receives the players' statistics
// (POST http://<Server>/stats.php, which reaches it as a proxy request on 127.0.0.1:18080).
//
//   java stubs/VenueServer.java stubs/venue-config.json [seconds]
//
// The config file is read again before every send, so editing it changes what the players get.
// With [seconds] it stops by itself after that long; otherwise it runs until killed.
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VenueServer {
    static final int CONFIG_PORT = 15004, HTTP_PORT = 18080;

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/VenueServer.java CONFIG.json [seconds]");
            System.exit(2);
        }
        Path configFile = Path.of(args[0]);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        byte[][] last = { read(configFile) };  // fails at start if the file is missing

        // Stats: request lines are absolute URIs (proxy form); the JDK server routes them by path.
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 16);
        http.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) { body = in.readAllBytes(); }
            synchronized (System.out) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol());
                if (body.length > 0) System.out.println(new String(body, StandardCharsets.UTF_8));
                System.out.flush();
            }
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
        });
        http.setExecutor(Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "http"); t.setDaemon(true); return t; }));
        http.start();

        // Config: one datagram a second, to this machine only.
        DatagramSocket udp = new DatagramSocket();
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(() -> {
            try {
                last[0] = read(configFile);
            } catch (Exception e) {
                System.err.println("config not re-read, sending the previous one: " + e);
            }
            try {
                udp.send(new DatagramPacket(last[0], last[0].length, loopback, CONFIG_PORT));
            } catch (Exception e) {
                System.err.println("config datagram not sent: " + e);
            }
        }, 0, 1, TimeUnit.SECONDS);
        System.err.println("VenueServer: config " + configFile + " -> udp 127.0.0.1:" + CONFIG_PORT
                + " every 1 s; stats on http 127.0.0.1:" + HTTP_PORT);

        if (args.length == 2) {
            Thread.sleep((long) (Double.parseDouble(args[1]) * 1000));
            timer.shutdownNow();
            http.stop(0);
            udp.close();
            System.err.println("VenueServer: stopped after " + args[1] + " s");
            System.exit(0);
        }
    }

    static byte[] read(Path file) throws Exception {
        byte[] data = Files.readString(file, StandardCharsets.UTF_8).trim().getBytes(StandardCharsets.UTF_8);
        if (data.length > 65507) throw new IllegalArgumentException(file + " is larger than one UDP datagram");
        return data;
    }
}
