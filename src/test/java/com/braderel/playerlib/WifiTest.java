package com.braderel.playerlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 5 and 6: finding the venue's Wi-Fi, and software roaming. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void stop() {
        host.stopPlayer();
    }

    private WifiManager wifi() {
        return (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
    }

    private void scanFinds(String... ssidBssidLevel) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssidBssidLevel.length; i += 3) {
            ScanResult result = new ScanResult();
            result.SSID = ssidBssidLevel[i];
            result.BSSID = ssidBssidLevel[i + 1];
            result.level = Integer.parseInt(ssidBssidLevel[i + 2]);
            results.add(result);
        }
        shadowOf(wifi()).setScanResults(results);
    }

    private MainPlayer start(Intent intent) {
        return host.start(MainPlayer.class, intent.setClass(host.app, MainPlayer.class).putExtra(Params.HIDE_CGU, true));
    }

    private boolean videoStarted(MainPlayer activity) {
        return activity.getPlayer() != null && activity.getPlayer().getDebugExtraInfos().contains("config=/127.0.0.1:" + ConfigApp.m_iportConfig);
    }

    private String joined() {
        List<WifiConfiguration> networks = wifi().getConfiguredNetworks();
        return networks.isEmpty() ? null : networks.get(networks.size() - 1).SSID + " " + networks.get(networks.size() - 1).BSSID;
    }

    @Test
    public void onAPreferredSsidTheVideoStartsAtOnce() {
        MainPlayer activity = host.startPlayer(new Intent());
        host.runUntil(() -> videoStarted(activity), 1000);
        assertTrue(activity.getPlayer().getDebugExtraInfos().contains("content=" + activity.getFilesDir().getAbsolutePath() + "/"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void withoutTheLocationPermissionItIsAskedAndARefusalStillStartsTheVideo() {
        host.connectWifi("OtherNet", "02:00:00:00:00:09", -50);
        MainPlayer activity = start(new Intent());
        host.runUntil(() -> shadowOf(activity).getLastRequestedPermission() != null, 3000);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(VOGOWifiManager.PERMISSION_ID_ACCESS_COARSE_LOCATION, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        host.runUntil(() -> videoStarted(activity), 3000);
    }

    @Test
    public void aStrongerPreferredNetworkIsAskedForWhenOnAnotherOneAndJoinedDirectlyWhenOnNone() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        scanFinds("OtherNet", "02:00:00:00:00:09", "-70", "VenueWiFi", "02:00:00:00:00:01", "-40", "VenueWiFi", "02:00:00:00:00:02", "-60");
        host.connectWifi("OtherNet", "02:00:00:00:00:09", -70);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainPlayer activity = start(new Intent().putExtra(Params.PREFERRED_SSID, "VenueWiFi"));
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.WifiAutoConnectionMessage, "VenueWiFi"), shadowOf(question).getMessage().toString());
        assertFalse(videoStarted(activity));
        // The active SSIDs request has answered, and its queue's threads have ended.
        host.runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> !before.contains(thread)
                && (thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher)), 1000);

        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> joined() != null, 3000);
        assertEquals("\"VenueWiFi\" 02:00:00:00:00:01", joined());

        // The device joins it: the connectivity change starts the video.
        host.connectWifi("VenueWiFi", "02:00:00:00:00:01", -40);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.runUntil(() -> videoStarted(activity), 3000);
        host.stopPlayer();

        AndroidHost offline = new AndroidHost();
        offline.connectWifi("", "00:00:00:00:00:00", -127);
        wifi().getConfiguredNetworks().forEach(network -> wifi().removeNetwork(network.networkId));
        MainPlayer joining = start(new Intent().putExtra(Params.PREFERRED_SSID, "VenueWiFi").putExtra(Params.CONNECTING_TEXT, "Joining VenueWiFi"));
        offline.runUntil(() -> joined() != null, 5000);
        assertEquals("\"VenueWiFi\" 02:00:00:00:00:01", joined());
        // While it joins, the connecting text given as an extra is drawn.
        assertTrue(AndroidHost.drawnText(joining.findViewById(R.id.surface_video)).contains("Joining VenueWiFi"));
    }

    @Test
    public void withRoamingAStrongerAccessPointOfTheSameSsidByTheThresholdIsJoined() {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        host.startPlayer(new Intent());
        host.connectWifi("VenueWiFi", "02:00:00:00:00:01", -80);
        host.sendConfig(AndroidHost.CONFIG.replace("{", "{\"WithRoaming\":true,\"RoamingThreshold\":10,"));
        assertTrue(ConfigApp.withSoftwareRoaming);

        scanFinds("VenueWiFi", "02:00:00:00:00:01", "-80", "VenueWiFi", "02:00:00:00:00:02", "-71");
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.run(100);
        assertNull(joined());

        scanFinds("VenueWiFi", "02:00:00:00:00:01", "-80", "VenueWiFi", "02:00:00:00:00:02", "-70");
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.run(100);
        assertEquals("\"VenueWiFi\" 02:00:00:00:00:02", joined());
    }
}
