// Stands in for the native player engine behind JNILoader (libgstreamer_android + libVogoLive), which a
// JVM cannot load: it listens for the venue server's config datagrams on UDP 127.0.0.1:<port>, watches
// the content folder, keeps the state of the stream pipelines, surfaces, time shift, zoom and recording,
// and calls back into JNILoader the way the library does. Every time comes from SystemClock.uptimeMillis().
package com.braderel.stubs;

import android.os.SystemClock;
import com.braderel.playerlib.JNILoader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A daemon thread per nativeConfigInit receives datagrams for onDatagram, which queues JSON
 * carrying subtitlesText for nativeGetSubtitleState and otherwise keeps the text as the latest
 * config, which nativeGetConfigState returns once and then answers null until a different text
 * arrives. nativeGetContentState reports true once whenever the folder's sorted name-to-size@mtime
 * listing differs from the previous poll. Desync is kept in hundredths of a millisecond: each tick
 * adds elapsed × (100 − speed), clamped between 0 and the time since the first nativePlay, so one
 * second at speed 50 adds 500 ms. nativeGlobalClean resets streams, stream count and time shift
 * but leaves the config and content watchers untouched.
 */
@Implements(JNILoader.class)
public class ShadowJNILoader {
  @RealObject private JNILoader realObject;
  // The engine is one per process: a new config listener on a port replaces one a Player left open.
  private static final Map<Integer, DatagramSocket> LISTENERS = new TreeMap<>();

  private static final class StreamState { String ip; int port; boolean withAudio, playing; }
  private static final class Subtitle { String text; int color, size, delay; }

  // Config
  private DatagramSocket configSocket;
  private String latestConfig, returnedConfig;
  private boolean tooOld, oldButCompatible, receivedSomething;
  private long lastDatagramAt, datagramCount;
  private final ArrayDeque<Subtitle> subtitles = new ArrayDeque<>();
  // Content
  private String contentRoot;
  private Map<String, String> contentSnapshot;
  // Streams (id 0 is the main pipeline)
  private final Map<Integer, StreamState> streams = new TreeMap<>();
  private final Map<Integer, Object> surfaces = new TreeMap<>();
  private int selected = -1, streamsStarted;
  // Time shift
  private int speed = 100;
  private long firstPlayAt = -1, lastTick, desync100;  // desync in 1/100 ms, so slow ticks don't round away
  // Misc
  private double zoom = 1;
  private int panX, panY;
  private FileOutputStream record;
  private String recordPath, remoteUrl;
  private final Map<String, Object> deviceInfos = new LinkedHashMap<>();
  private boolean globalInit, inBackground;

  @Implementation protected static void __staticInitializer__() {}  // no System.loadLibrary
  @Implementation protected static boolean nativeClassInit() { return true; }

  // ---- config ----
  @Implementation protected synchronized void nativeConfigInit(String ipaddr, int port) {
    closeConfig();
    try {
      final DatagramSocket s = new DatagramSocket(null);
      s.setReuseAddress(true);
      s.bind(new InetSocketAddress("127.0.0.1", port));  // joins no multicast group, sends nothing
      configSocket = s;
      DatagramSocket previous;
      synchronized (LISTENERS) { previous = LISTENERS.put(port, s); }
      if (previous != null) previous.close();
      Thread t = new Thread(() -> receiveLoop(s), "ShadowJNILoader-config-" + port);
      t.setDaemon(true);
      t.start();
    } catch (IOException e) {
      throw new IllegalStateException("config socket on 127.0.0.1:" + port + ": " + e, e);
    }
  }

  private void receiveLoop(DatagramSocket s) {
    byte[] buf = new byte[65536];
    while (!s.isClosed()) {
      DatagramPacket p = new DatagramPacket(buf, buf.length);
      try { s.receive(p); } catch (IOException e) { return; }  // closed by nativeConfigFinalize
      onDatagram(s, new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8).trim());
    }
  }

  private synchronized void onDatagram(DatagramSocket from, String text) {
    if (from != configSocket) return;  // arrived while nativeConfigFinalize was closing it
    receivedSomething = true;
    datagramCount++;
    lastDatagramAt = SystemClock.uptimeMillis();
    JSONObject json = null;
    try { json = new JSONObject(text); } catch (Exception notJson) { /* kept as config text */ }
    if (json != null && json.has("subtitlesText")) {
      Subtitle st = new Subtitle();
      st.text = json.optString("subtitlesText");
      st.color = json.optInt("subtitlesColor");
      st.size = json.optInt("subtitlesSize");
      st.delay = json.optInt("subtitlesDelay");
      subtitles.add(st);
      return;
    }
    latestConfig = text;
    tooOld = json != null && json.optBoolean("PlayerTooOld", false);
    oldButCompatible = json != null && json.optBoolean("PlayerOldButCompatible", false);
  }

  private void closeConfig() {
    if (configSocket != null) configSocket.close();  // ends the receive thread
    configSocket = null;
  }

  @Implementation protected synchronized void nativeConfigFinalize() { closeConfig(); }

  @Implementation protected synchronized String nativeGetConfigState() {
    if (latestConfig == null || latestConfig.equals(returnedConfig)) return null;
    returnedConfig = latestConfig;
    return latestConfig;
  }

  @Implementation protected void nativeGetSubtitleState() {
    List<Subtitle> waiting;
    synchronized (this) { waiting = new ArrayList<>(subtitles); subtitles.clear(); }
    for (Subtitle st : waiting) {  // outside the lock: the callback may call back into us
      realObject.onSubtitleReceived(st.text.getBytes(StandardCharsets.UTF_8), st.color, st.size, st.delay);
    }
  }

  @Implementation protected synchronized boolean nativeIsPlayerTooOld() { return tooOld; }
  @Implementation protected synchronized boolean nativeIsPlayerOldButCompatible() { return oldButCompatible; }
  @Implementation protected synchronized boolean nativeHasReceivedSomething() { return receivedSomething; }
  @Implementation protected synchronized int nativeGetConnectionLost() {
    return receivedSomething ? (int) (SystemClock.uptimeMillis() - lastDatagramAt) : 0;
  }

  // ---- content ----
  @Implementation protected synchronized void nativeContentInit(String rootPath, String ipaddr, int port) {
    contentRoot = rootPath;
    contentSnapshot = listing(new File(rootPath));
  }
  @Implementation protected synchronized void nativeContentFinalize() { contentRoot = null; contentSnapshot = null; }

  @Implementation protected synchronized boolean nativeGetContentState() {
    if (contentRoot == null) return false;
    Map<String, String> now = listing(new File(contentRoot));
    boolean changed = !now.equals(contentSnapshot);
    contentSnapshot = now;
    return changed;
  }

  private static Map<String, String> listing(File dir) { return listing(dir, "", new TreeMap<>()); }
  private static Map<String, String> listing(File dir, String prefix, Map<String, String> out) {
    File[] files = dir.listFiles();  // name -> size@mtime, subfolders included
    for (File f : files == null ? new File[0] : files) {
      if (f.isDirectory()) listing(f, prefix + f.getName() + "/", out);
      else out.put(prefix + f.getName(), f.length() + "@" + f.lastModified());
    }
    return out;
  }

  // ---- streams ----
  @Implementation protected void nativeInit(int id, String ipaddr, int port, boolean withAudio) {
    synchronized (this) {
      StreamState s = new StreamState();
      s.ip = ipaddr; s.port = port; s.withAudio = withAudio;
      streams.put(id, s);
      // Total of stream sessions (id != 0) opened since global init, never decremented by
      // nativeFinalize: Player.videoStartup reads "> 0" as "native side already running". Streams
      // only come from a received config, so once one was opened the config/content listeners are
      // up, even if the server later removed every stream (a live count would drop to 0 then and
      // make videoStartup open the config socket a second time).
      if (id != 0) streamsStarted++;
    }
    realObject.onGStreamerInitialized(id);  // pipeline ready; Player answers with nativePlay(id)
  }
  @Implementation protected synchronized void nativePlay(int id) {
    StreamState s = streams.get(id);
    if (s != null) s.playing = true;
    if (firstPlayAt < 0) { firstPlayAt = lastTick = SystemClock.uptimeMillis(); }
  }
  @Implementation protected synchronized void nativeSelectStream(int id) { selected = id; }
  @Implementation protected synchronized void nativeFinalize(int id) { streams.remove(id); }
  // A surface may be bound before or after its pipeline exists, so surfaces are kept apart.
  @Implementation protected synchronized void nativeSurfaceInit(int id, Object surface) { surfaces.put(id, surface); }
  @Implementation protected synchronized void nativeSurfaceFinalize(int id) { surfaces.remove(id); }
  @Implementation protected synchronized int nativeGetStat_TotalFECSession() { return streamsStarted; }
  @Implementation protected int nativeGetWidth() { return 854; }
  @Implementation protected int nativeGetHeight() { return 480; }

  // ---- time shift ----
  private void tick() {  // brings desync up to the clock; call with the lock held
    if (firstPlayAt < 0) return;
    long now = SystemClock.uptimeMillis(), elapsed = now - lastTick;
    lastTick = now;
    desync100 += elapsed * (100 - speed);  // grows below 100, catches up above 100
    desync100 = Math.max(0, Math.min(desync100, (now - firstPlayAt) * 100));
  }
  private long desync() { tick(); return desync100 / 100; }
  private long total() { return firstPlayAt < 0 ? 0 : SystemClock.uptimeMillis() - firstPlayAt; }

  @Implementation protected synchronized void nativeSetSpeed(int iSpeed) { tick(); speed = iSpeed; }
  @Implementation protected synchronized void nativeSetSpeedEx(int iSpeed, boolean bVideoOnly) { tick(); speed = iSpeed; }
  @Implementation protected synchronized int nativeGetSpeed() { return speed; }
  @Implementation protected synchronized int nativeGetLiveDesync() { return (int) desync(); }
  @Implementation protected synchronized int nativeGetTotalDuration() { return (int) total(); }
  @Implementation protected synchronized boolean nativeIsLive() { return desync() == 0; }
  @Implementation protected synchronized boolean nativeJumpToImage(int iOffset) {
    tick();
    long moved = Math.max(0, Math.min(desync100 - iOffset * 100L, total() * 100));
    boolean changed = moved != desync100;
    desync100 = moved;
    return changed;
  }

  // ---- view, record, remote, device ----
  @Implementation protected synchronized boolean nativeSetZoom(double z) { zoom = z; return true; }
  @Implementation protected synchronized boolean nativeMoveVideo(int dX, int dY) { panX = dX; panY = dY; return true; }

  @Implementation protected synchronized void nativeRecordInit(String path) {
    closeRecord();
    File f = new File(path);
    if (f.getParentFile() != null) f.getParentFile().mkdirs();
    try { record = new FileOutputStream(f); recordPath = path; }
    catch (IOException e) { throw new IllegalStateException("record to " + path + ": " + e, e); }
  }
  @Implementation protected synchronized void nativeRecordFinalize() { closeRecord(); }
  private void closeRecord() {
    try { if (record != null) record.close(); } catch (IOException ignored) { }
    record = null;
  }

  @Implementation protected synchronized void nativeRemoteInit(String url) { remoteUrl = url; }
  @Implementation protected synchronized void nativeSetDeviceInfos(String deviceModel, String uuid, String osType,
      String osVersion, String appVersion, String ip, String bssid, String ssid, int rssi, String bssidInfos, int linkSpeed) {
    Object[] v = {deviceModel, uuid, osType, osVersion, appVersion, ip, bssid, ssid, rssi, bssidInfos, linkSpeed};
    String[] k = {"deviceModel", "uuid", "osType", "osVersion", "appVersion", "ip", "bssid", "ssid", "rssi", "bssidInfos", "linkSpeed"};
    for (int i = 0; i < k.length; i++) deviceInfos.put(k[i], v[i]);
  }
  @Implementation protected synchronized void nativeSetInBackground(boolean b) { inBackground = b; }
  @Implementation protected synchronized void nativeGlobalInit() { globalInit = true; streamsStarted = 0; }
  @Implementation protected synchronized void nativeGlobalClean() {
    globalInit = false;
    streams.clear(); surfaces.clear();
    selected = -1; streamsStarted = 0; speed = 100; firstPlayAt = -1; desync100 = 0;
    closeRecord();
  }

  @Implementation protected synchronized String nativeGetStatsJSON(boolean bQuit) {
    try {
      JSONObject o = new JSONObject();
      o.put("quit", bQuit);
      JSONArray ids = new JSONArray();
      for (int id : streams.keySet()) if (id != 0) ids.put(id);
      o.put("streams", ids.length()).put("stream_ids", ids).put("selected_stream", selected).put("surfaces", surfaces.size());
      o.put("fec_sessions", streamsStarted).put("speed", speed).put("desync_ms", desync()).put("total_ms", total());
      o.put("zoom", zoom).put("background", inBackground).put("recording", record != null);
      o.put("datagrams", datagramCount).put("remote_url", remoteUrl == null ? JSONObject.NULL : remoteUrl);
      o.put("device", new JSONObject(deviceInfos));
      return o.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Implementation protected synchronized String nativeGetDebugString(int contentType, int channel, int delta, int option) {
    StringBuilder b = new StringBuilder();
    b.append("contentType=").append(contentType).append(" channel=").append(channel)
        .append(" delta=").append(delta).append(" option=").append(option).append('\n');
    b.append("speed=").append(speed).append(" desync=").append(desync()).append("ms total=").append(total()).append("ms\n");
    for (Map.Entry<Integer, StreamState> e : streams.entrySet()) {
      StreamState s = e.getValue();
      b.append("stream ").append(e.getKey()).append(e.getKey() == selected ? "*" : "").append(' ')
          .append(s.ip).append(':').append(s.port).append(s.playing ? " playing" : " stopped")
          .append(s.withAudio ? " audio" : "").append(surfaces.containsKey(e.getKey()) ? " surface" : "").append('\n');
    }
    b.append("datagrams=").append(datagramCount).append(" lost=").append(nativeGetConnectionLost()).append("ms");
    return b.toString();
  }

  @Implementation protected synchronized String nativeGetExtraInfoString() {
    StringBuilder b = new StringBuilder();
    b.append("global=").append(globalInit).append(" background=").append(inBackground).append('\n');
    b.append("zoom=").append(zoom).append(" pan=").append(panX).append(',').append(panY).append('\n');
    b.append("config=").append(configSocket != null ? configSocket.getLocalSocketAddress() : "closed")
        .append(" content=").append(contentRoot).append(" (").append(contentSnapshot == null ? 0 : contentSnapshot.size())
        .append(" files)\n");
    b.append("record=").append(record != null ? recordPath : "off").append(" remote=").append(remoteUrl);
    for (Map.Entry<String, Object> e : deviceInfos.entrySet()) b.append('\n').append(e.getKey()).append('=').append(e.getValue());
    return b.toString();
  }
}
