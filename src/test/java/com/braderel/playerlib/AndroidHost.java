package com.braderel.playerlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.appcompat.app.AppCompatActivity;
import org.apache.cordova.CordovaInterfaceImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import com.braderel.sdk.Cordova;

/**
 * Does Android's part for the program: starts each activity and delivers each service intent that
 * it asks for, stops the services it stops, and keeps the main looper turning while its timers run.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Started intents that no class of this program answers, such as the PDF viewer. */
    public final List<Intent> otherIntents = new ArrayList<>();
    private int mStartId = 0;

    /** A new process: the program's static settings start from their defaults. */
    public AndroidHost() {
        ConfigApp.m_hasShownBackgroundNotification = false;
        ConfigApp.m_bDisplayStatistics = 0;
        ConfigApp.m_displayStatisticsOptions = new int[] {DebugMenu.DBG_CONTENT_TYPE_VIDEO, DebugMenu.DBG_CHANNEL_ALL, DebugMenu.DBG_DELTA_ALL, 0};
        ConfigApp.isLoggingToFile = false;
        ConfigApp.m_logFilter = "";
        ConfigApp.s_bArePreferencesRestored = false;
        ConfigApp.s_bIsLoggingStarted = false;
    }

    /** The Cordova app's activity, as the Cordova framework creates it. */
    public static class CordovaAppActivity extends AppCompatActivity {
    }

    /** The plugin as the Cordova app loads it, handed its CordovaInterface. */
    public Cordova loadCordovaPlugin() {
        ActivityController<CordovaAppActivity> controller = Robolectric.buildActivity(CordovaAppActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        controller.setup();
        Cordova plugin = new Cordova();
        plugin.privateInitialize("Cordova", new CordovaInterfaceImpl(controller.get()), null, null);
        return plugin;
    }

    /** The device is on the Wi-Fi network ssid, through the access point bssid. */
    public AndroidHost connectWifi(String ssid, String bssid, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        activities.add(controller);
        // An activity that finishes in onCreate is destroyed without being started, as on a device.
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Delivers what the program asked of Android since the last call. */
    @SuppressWarnings("unchecked")
    public void deliver() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<?> controller = services.remove(classOf(intent));
            if (controller != null) controller.destroy();
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) classOf(intent);
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
            }
            controller.get().onStartCommand(intent, 0, ++mStartId);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(cls).destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            Class<?> cls = classOf(intent);
            if (cls != null && Activity.class.isAssignableFrom(cls)) {
                start((Class<? extends Activity>) cls, intent);
            } else {
                otherIntents.add(intent);
            }
        }
    }

    /** Lets the program's timers run for ms, turning the main looper and delivering as it goes. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until the condition holds, failing after timeoutMs. */
    public void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            run(50);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<?> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T last(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(activities.get(i).get())) return (T) activities.get(i).get();
        }
        return null;
    }

    /** A venue config: streams 2 and 1, one file, replay, recording and full screen allowed. */
    public static final String CONFIG = "{\"Server\":\"venue.example\",\"event_title\":\"Final\",\"CanReplayGlobal\":true,"
            + "\"CanRecord\":true,\"FullScreen\":false,\"streams\":["
            + "{\"id\":2,\"Title\":\"Camera 2\",\"IP\":\"239.0.0.2\",\"Port\":5102,\"CanReplay\":true},"
            + "{\"id\":1,\"Title\":\"Camera 1\",\"IP\":\"239.0.0.1\",\"Port\":5101,\"CanReplay\":true}],"
            + "\"files\":[{\"FileType\":1,\"FileName\":\"program.pdf\",\"Title\":\"Program\"}]}";

    /** MainPlayer started with the given extras (terms hidden) on the venue's preferred Wi-Fi. */
    public MainPlayer launchPlayer(Intent intent) {
        connectWifi("VenueWiFi", "02:00:00:00:00:01", -50);
        intent.setClass(app, MainPlayer.class).putExtra(Params.HIDE_CGU, true).putExtra(Params.PREFERRED_SSID, "VenueWiFi");
        return start(MainPlayer.class, intent);
    }

    /** launchPlayer, run until the activity is bound to the player that its service started. */
    public MainPlayer startPlayer(Intent intent) {
        final MainPlayer activity = launchPlayer(intent);
        runUntil(() -> activity.getPlayer() != null, 5000);
        return activity;
    }

    /** Sends a datagram to the engine's config port, as the venue's server does. */
    public void send(String json) {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), ConfigApp.m_iportConfig));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends a config until the player has parsed it, then lets the screen follow. */
    public void sendConfig(String json) {
        final Player player = PlayerService.getPlayer();
        final long before = player.getLastJSONTime();
        runUntil(() -> {
            send(json);
            return player.getLastJSONTime() != before;
        }, 5000);
        run(300);
    }

    /** Stops the player service, as its notification's Stop does. */
    public void stopPlayer() {
        if (PlayerService.getPlayerService() != null) {
            PlayerService.stop(app);
            deliver();
        }
    }

    /** The text that the view draws, one line a drawn string. */
    public static String drawnText(android.view.View view) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            text.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('\n');
        }
        return text.toString();
    }

    private static Class<?> classOf(Intent intent) {
        if (intent.getComponent() == null) return null;
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
