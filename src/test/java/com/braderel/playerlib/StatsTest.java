/*
 * Runs a minimal HTTP/1.1 server on the loopback address, at the port given by the http.proxyPort
 * system property, so the player's requests to absolute URLs arrive there. It then checks the
 * stats POSTs sent at start, after a tap on a camera and on quit. serve runs on a daemon thread
 * and appends each request line and its body to requests. received scans that list from the test
 * thread.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the stats reach the venue's server through this machine's HTTP proxy port. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    /**
     * The server thread appends while the test thread reads; a synchronized list still needs its
     * own lock held while it is iterated, which is why received locks it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /** Takes each request as the venue server's stand-in does, keeping its line and body. */
    private void serve(ServerSocket server) {
        // Closing the ServerSocket at the end of the test makes accept throw, and the catch below
        // then ends this loop.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                int length = 0;
                // Headers end at the first empty line; only Content-Length is kept and matched
                // case-insensitively, so a request without it is stored with an empty body.
                for (String header; !(header = in.readLine()).isEmpty(); ) {
                    // "content-length:" is 15 characters long, so substring(15) is the value:
                    // "Content-Length: 42" gives 42.
                    if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
                }
                char[] body = new char[length];
                // read can return fewer characters than asked for, so it loops until length
                // characters are in body.
                for (int read = 0; read < length; ) read += in.read(body, read, length - read);
                requests.add(line + " " + new String(body));
                OutputStream out = socket.getOutputStream();
                // Every request gets the same 200 reply with the two-character JSON body "{}".
                out.write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: 2\r\n\r\n{}".getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                return;
            }
        }
    }

    private boolean received(String start, String content) {
        synchronized (requests) {
            return requests.stream().anyMatch(r -> r.startsWith(start) && r.contains(content));
        }
    }

    @Test
    public void statsGoOutAtStartAfterFiveSecondsAndOnQuitWithTheEventCounts() throws Exception {
        AndroidHost host = new AndroidHost();
        // Binds to loopback only, with a backlog of 10 pending connections.
        try (ServerSocket server = new ServerSocket(Integer.getInteger("http.proxyPort"), 10, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> serve(server));
            thread.setDaemon(true);
            thread.start();

            MainPlayer activity = host.startPlayer(new Intent());
            host.sendConfig(AndroidHost.CONFIG);
            // The first stats leave before any config names the server: the proxy keeps them here.
            assertTrue(received("POST http://172.16.253.1/stats.php ", "\"event_count\":{}"));

            // The second child of VignetteParent, which the test expects a tap to count as
            // Camera2's live_count.
            GStreamerSurfaceView camera2 = (GStreamerSurfaceView) ((LinearLayout) activity.findViewById(R.id.VignetteParent)).getChildAt(1);
            long now = SystemClock.uptimeMillis();
            // A single ACTION_DOWN at (10, 10) is enough for the tap to be counted.
            camera2.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // Waits up to 8 s, since the counts go out in a later report, not at the moment of the
            // tap.
            host.runUntil(() -> received("POST http://venue.example/stats.php ", "\"Camera2\":{\"live_count\":1}"), 8000);

            host.stopPlayer();
            // Stopping the service sends a last report with "quit":true to the server named by the
            // config.
            host.runUntil(() -> received("POST http://venue.example/stats.php ", "\"quit\":true"), 5000);
        }
    }
}
