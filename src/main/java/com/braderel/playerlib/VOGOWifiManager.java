/*
 * Manages the player's Wi-Fi. It keeps the device on a wanted network and tells the player when it
 * may start. start() starts a service, registers receivers for scan results and connectivity
 * changes, takes wake, Wi-Fi and multicast locks, then either reports at once through
 * EventHandler.onWifiFound or enables Wi-Fi, scans and fetches an SSID list over HTTP. Later
 * broadcasts drive the work: while not connected, autoConnect picks the strongest access point
 * with a preferred SSID and joins it, directly or after asking the user; while connected, each
 * scan can roam to a stronger BSSID of the same SSID. Several one-way boolean flags shared across
 * these callbacks decide when to give up waiting and start anyway, and stop() undoes start().
 */
package com.braderel.playerlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.Formatter;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class VOGOWifiManager {
    /**
     * Request code handed to PlayerStatus.askPermission when tryAutoStart has to ask for coarse
     * location before scanning.
     */
    protected static final int PERMISSION_ID_ACCESS_COARSE_LOCATION = 111;
    /**
     * Becomes true on the first scan-results broadcast and never goes back. It is one of the
     * conditions that let startListeningAnyways start playback without a preferred network.
     */
    boolean mScanHasBeenDone = false;
    /**
     * Values for the bMustDisconnectCurrentFirst argument of askUserToConnect and autoConnectTo;
     * disconnecting first adds a 1000 ms wait before joining.
     */
    protected static final boolean DISCONNECT_CURRENT = true;
    protected static final boolean DO_NOT_DISCONNECT_CURRENT = false;

    /**
     * Callback that tells the player to go ahead; it is called whenever a usable network is found
     * or waiting is abandoned.
     */
    interface EventHandler {
        void onWifiFound();
    }

    /**
     * Player state queried before deciding to roam, auto-connect or start, plus the hook used to
     * show a runtime permission request.
     */
    interface PlayerStatus {
        boolean isConnectedToVOGO();

        boolean hasReceivedStreams();

        void askPermission(final VOGOWifiManager.PermissionHandler permissionHandler,
                           final String permission,
                           final Integer requestCode,
                           final String requiredMessage,
                           final String modelDescription);
    }

    interface Logger {
        void log(String msg);
    }

    /**
     * Result of the request made through PlayerStatus.askPermission.
     */
    interface PermissionHandler {
        void onGranted();

        void onDenied();
    }

    private Context mContext;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private EventHandler mHandler = null;
    private PlayerStatus mPlayerStatus = null;
    private Logger mLogger = null;

    private PowerManager.WakeLock mWakeLock;
    private WifiManager.MulticastLock mMulticastLock;
    private WifiManager.WifiLock WifiFullLock;
    private PowerManager mPowerManager;
    private Activity mActivity;

    private BroadcastReceiver mRoamingReceiver;
    private BroadcastReceiver mWifiReceiver;
    /**
     * Parsed HTTP response; each element's "ssid" string holds a name and an optional password
     * separated by "//". For example "Arena//pw1" gives SSID "Arena" with password "pw1". Stays
     * null until the first successful response.
     */
    private JSONArray mSsidsJSON;
    /**
     * Extra preferred SSID, appended after the configured list; null or empty means none.
     */
    private String mOtherPreferredSsid;

    /**
     * Only looks up system services; no receivers, locks or scans are started until start() is
     * called.
     */
    public VOGOWifiManager(EventHandler handler, PlayerStatus status, Context context, Logger log, Activity activity) {
        mActivity = activity;
        mContext = context;
        mHandler = handler;
        mPlayerStatus = status;
        mLogger = log;

        mWifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setOtherPreferredSSID(String ssid) {
        mOtherPreferredSsid = ssid;
    }

    /**
     * True for any active connected network, not only Wi-Fi.
     */
    public boolean isConnected() {
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Receivers are registered before tryAutoStart so that the scan it may trigger is delivered to
     * onScanResultsAvailable.
     */
    public void start() {
        registerWifiServices();
        aquireLocks();
        tryAutoStart();
    }

    /**
     * Reverse of start(): locks are released first, then the service is stopped and the receivers
     * are unregistered.
     */
    public void stop() {
        releaseLocks();
        unregisterWifiServices();
    }

    public WifiInfo getConnectionInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * Creates fresh lock objects on each call and stores them in the fields. FULL_WAKE_LOCK keeps
     * the screen and CPU on, the high-performance Wi-Fi lock keeps the radio active, and the
     * multicast lock lets the Wi-Fi interface receive multicast packets. Failures are only logged.
     */
    private void aquireLocks() {
        if (mPowerManager != null) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "WakeLockTag");
            mWakeLock.acquire();
            if (mWakeLock.isHeld()) {
                Log.d("VOGOLive", "Wake Lock Acquired OK");
            } else {
                Log.w("VOGOLive", "Failed to acquire Wake Lock");
            }
        }

        WifiFullLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VOGOWifiLock");
        WifiFullLock.acquire();
        if (WifiFullLock.isHeld()) {
            Log.d("VOGOLive", "Wifi HIGH PERF Lock Acquired OK");
        } else {
            Log.w("VOGOLive", "Failed to acquire Wifi HIGH PREF lock");
        }

        mMulticastLock = mWifiManager.createMulticastLock("VOGOMulticastlock");
        // Not reference-counted, so a single release() frees it however many times acquire() ran.
        mMulticastLock.setReferenceCounted(false);
        mMulticastLock.acquire();
        if (mMulticastLock.isHeld()) {
            Log.d("VOGOLive", "Wifi Multicast Lock Acquired OK");
        } else {
            Log.w("VOGOLive", "Failed to acquire Wifi multicast lock");
        }
    }

    /**
     * Releases only the locks still held, so calling it twice, or after the system dropped a lock,
     * does no harm.
     */
    private void releaseLocks() {
        // mMulticastLock is set only by aquireLocks, so its presence marks that the locks were created.
        if (mMulticastLock != null)   // locks have been acquired
        {
            if (mMulticastLock.isHeld())
                mMulticastLock.release();
            if (WifiFullLock.isHeld())
                WifiFullLock.release();
            if (mWakeLock.isHeld())
                mWakeLock.release();
        }
    }

    /**
     * Keeps the scan results whose SSID equals one of validSSIDs, ignoring case. It sorts them
     * strongest first, logs each one and returns the first, or null if none match. For example,
     * matching levels -70, -55 and -80 sort to -55, -70, -80, and the AP at -55 is returned.
     */
    public static ScanResult getBestReceptionForSSID(List<String> validSSIDs, List<ScanResult> wifiList, Logger log) {
        List<String> upperCaseValidSSIDs = ToolKit.map(validSSIDs, new ToolKit.IFunction<String>() {
            @Override
            public String apply(String obj) {
                return obj.toUpperCase();
            }
        });
        List<ScanResult> result = ToolKit.<ScanResult>filter(wifiList, new ToolKit.IPredicate<ScanResult>() {
            @Override
            public boolean apply(ScanResult obj) {
                return upperCaseValidSSIDs.contains(obj.SSID.toUpperCase());
            }
        });

        Collections.sort(result, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult o1, ScanResult o2) {
                // Descending by level. RSSI values are small negative dBm numbers, so the
                // subtraction cannot overflow.
                return o2.level - o1.level;
            }
        });

        for (ScanResult ap : result) {
            log.log(String.format("Available AP SSID: %s / BSSID: %s / RSSI: %d dB", ap.SSID, ap.BSSID, ap.level));
        }

        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Null or empty gives "", and "\"Arena\"" gives "Arena". This lets names from WifiInfo, which
     * come quoted, be compared with the plain names from scan results and the preferred list.
     */
    private static String unquoteSSIDIfNecessary(String ssid) { // SSIDs may come quoted; strip the quotes before matching
        if (ssid == null || ssid.length() == 0)
            return "";
        if ((ssid.charAt(0) == '"') && (ssid.charAt(ssid.length() - 1) == '"'))
            return ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /**
     * Ensures the switch-network dialog appears at most once for the life of this object; nothing
     * resets it.
     */
    private boolean m_hasAskedOnce = false;

    /**
     * Returns an empty list without coarse location permission, so every caller treats a missing
     * permission as "no access points seen".
     */
    public List<ScanResult> getScanResultIfAuthorized() {
        if (ToolKit.hasPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return mWifiManager.getScanResults();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the level of the scan entry with this exact BSSID. It returns -1000 when the BSSID
     * is null or the AP is not in the latest scan, which counts as far below any real signal.
     */
    public int getUpdatedRSSI(String currentBssid) {
        int res = -1000;
        if (currentBssid != null) {
            for (ScanResult r: getScanResultIfAuthorized()) {
                if (r.BSSID.equals(currentBssid)) {
                    res = r.level;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Handles each scan-results broadcast. While connected it may roam between BSSIDs of the
     * current SSID; otherwise it retries autoConnect with the fresh results.
     */
    public void onScanResultsAvailable(Context context, Intent intent)
    {
        Log.i("VOGOLive", "onScanResultsAvailable");

        // Re-fetched from the broadcast's context; the rest of the method needs it non-null.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (mWifiManager!=null)
        {
            mScanHasBeenDone = true;
            Log.i("VOGOLive", String.format("onScanResultsAvailable - available Wifis = %d", getScanResultIfAuthorized().size()));
            mLogger.log("Wifi scan complete !");
            ConfigApp.nbScan++;

            WifiInfo CurCnx = mWifiManager.getConnectionInfo();

            if (mPlayerStatus.isConnectedToVOGO()) {
                if (ConfigApp.withSoftwareRoaming) {
                    final int curRSSI = getUpdatedRSSI(CurCnx.getBSSID());
                    final String curSSID = unquoteSSIDIfNecessary(CurCnx.getSSID());
                    final ScanResult bestConnection = getBestReceptionForSSID(Collections.singletonList(curSSID), getScanResultIfAuthorized(), mLogger);

                    // Roams only to a different BSSID that beats the current signal by at least
                    // ConfigApp.roamingThreshold. With a threshold of 10 and a current RSSI of
                    // -75, a candidate at -62 passes because -62 >= -65, while one at -68 does
                    // not. If the current BSSID is missing from the scan, curRSSI is -1000 and any
                    // other AP passes.
                    if ((bestConnection != null) && !bestConnection.BSSID.equals(CurCnx.getBSSID()) &&
                            (bestConnection.level >= (ConfigApp.roamingThreshold + curRSSI))) {
                        String msg = String.format("Roaming to better AP: %d db -> %d dB / New BSSID : %s", curRSSI, bestConnection.level, bestConnection.BSSID);
                        Log.i("VOGOLive", msg);
                        mLogger.log(msg);

                        // Deletes every saved network whose name contains a preferred SSID, then
                        // adds one pinned to the new BSSID, so the device is steered to that AP.
                        removeOldWifi();
                        addWifi(bestConnection.BSSID, bestConnection.SSID);
                    }
                }
            } else {
                autoConnect();
            }
        }
    }

    /**
     * Shows a modal dialog that cannot be dismissed with the back button. Accepting joins the
     * offered network; Ignore starts playback on the current one. It does nothing without an
     * activity, with an empty SSID, or after the first time.
     */
    private void askUserToConnect(final ScanResult connection, final boolean bMustDisconnectCurrentFirst)
    {
        if (mActivity!=null && connection!=null)
        {
            if ((connection.SSID==null) || (connection.SSID.isEmpty())) // do not open dialog if SSID is empty
                return;
            if (m_hasAskedOnce)
                return;
            m_hasAskedOnce = true;
            Log.i("VOGOLive", "askUserToConnect to "+connection.SSID);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(mContext.getResources().getString(R.string.WifiAutoConnectionMessage, connection.SSID))
                    .setPositiveButton(mContext.getResources().getString(R.string.AcceptConnection), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            autoConnectTo(connection, bMustDisconnectCurrentFirst);
                        }
                    })
                    .setNegativeButton(mContext.getResources().getString(R.string.ignore), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mHandler.onWifiFound();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
        }
    }


    /**
     * Set to true only in autoConnectTo and never cleared, so at most one connection attempt is
     * scheduled per instance.
     */
    private boolean m_bIsAutoConnecting = false;

    /**
     * Reports an attempt in progress only until the player says it is connected, so
     * startListeningAnyways is no longer held back afterwards.
     */
    public boolean isAutoConnecting()
    {
        return m_bIsAutoConnecting && !mPlayerStatus.isConnectedToVOGO();
    }

    /**
     * Joins the network on a Timer thread, after 1 ms or, when the current network was dropped
     * first, after 1000 ms.
     */
    private void autoConnectTo(final ScanResult connection, final boolean bMustDisconnectCurrentFirst)
    {
        if (!m_bIsAutoConnecting)
        {
            m_bIsAutoConnecting = true;
            int tempo_ms=1;

            if (bMustDisconnectCurrentFirst)
            {
                Log.i("VOGOLive","autoConnectTo: disconnect");
                mWifiManager.disconnect();
                tempo_ms=1000;
            }

            Timer timer = new Timer();  // disconnect and wait 1 sec before trying to connect...
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    mLogger.log(String.format("Autoconnect to SSID %s / BSSID: %s", connection.SSID, connection.BSSID));
                    Log.i("VOGOLive", String.format("autoConnectTo: SSID %s / BSSID: %s", connection.SSID, connection.BSSID));
                    addWifi(connection.BSSID, connection.SSID);
                }
            }
                    , tempo_ms);
        }
    }

    /**
     * Offers or joins the strongest preferred AP when its SSID differs from the current one: if
     * already on a valid BSSID the user is asked, otherwise it connects directly. If nothing
     * better is found and a connection exists, it may start anyway; with no connection and no
     * candidate it waits for later broadcasts.
     */
    public void autoConnect()
    {
        WifiInfo CurCnx = mWifiManager.getConnectionInfo();
        Log.i("VOGOLive", String.format("autoConnect - current=%s", CurCnx!=null ? CurCnx.getSSID() : ""));

        boolean isConnected = ToolKit.isValidBSSID(CurCnx.getBSSID());
            ScanResult bestConnection = getBestReceptionForSSID(getPreferredSSIDs(), getScanResultIfAuthorized(), mLogger);

            // This name check is exact and case-sensitive, unlike the case-insensitive match used
            // to choose the AP.
            if ((bestConnection != null) && !bestConnection.SSID.equals(unquoteSSIDIfNecessary(CurCnx.getSSID())))
            {
                if (isConnected)  // we are connected, but we need to ask user if he accepts to change to this new one
                    askUserToConnect(bestConnection, DISCONNECT_CURRENT);
                else // we are not connected, so direct attempt to connect to this new one
                    autoConnectTo(bestConnection, DO_NOT_DISCONNECT_CURRENT);
            }
            else // no preferred SSID found
            {
                if (isConnected) startListeningAnyways();
            }
    }


    /**
     * Runs on every connectivity broadcast. Being on a network whose SSID contains a preferred
     * name starts playback, so onWifiFound can fire more than once; any other state re-runs
     * autoConnect.
     */
    public void onConnectivityAction(Context context, Intent intent)
    {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        Log.i("VOGOLive", String.format("onConnectivityAction - BSSID=%s / SSID=%s", wifiInfo.getBSSID(), wifiInfo.getSSID()));

        if (ToolKit.isValidBSSID(wifiInfo.getBSSID()) && (getWifiPreferenceLevel(unquoteSSIDIfNecessary(wifiInfo.getSSID()))!=-1))
        {
            Log.i("VOGOLive", String.format("onConnectivityAction - Connected to a preferred SSID: %s", wifiInfo.getSSID())+" - Startup");
            mHandler.onWifiFound();
        }
        else
        {
            // if SSID is not right, then just re-run usual autoConnect
            autoConnect();
        }
    }

    /**
     * Checks whether the SSID contains a preferred name, ignoring case, and returns a rank: list
     * size minus index. With three names, a match on the first returns 3 and on the third returns
     * 1; no match returns -1. The earliest matching name wins.
     */
    public int getWifiPreferenceLevel(String SSID)
    {
        if (SSID != null)
        {
            int j = 0;
            List<String> preferedSSIDs = getPreferredSSIDs();
            for (String testedSSID : preferedSSIDs)
            {
                if (SSID.toUpperCase().contains(testedSSID.toUpperCase()))
                    return preferedSSIDs.size() - j;
                j++;
            }
        }
        return -1;   // not found !
    }

    /**
     * The saved SSIDs are quoted, which still matches because the level check tests containment.
     */
    public void removeOldWifi()
    {
        List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration t : list)
        {
            if (getWifiPreferenceLevel(t.SSID) != -1)
            {
                mWifiManager.removeNetwork(t.networkId);
                mWifiManager.saveConfiguration();
                Log.i("VOGOLive", "removed one network");
            }
        }

    }

    /**
     * Builds a network with a quoted SSID, optionally pinned to a BSSID. If the SSID list gives a
     * password, it uses WPA/WPA2-PSK with a quoted key; otherwise it makes an open network.
     * addNetwork returns -1 on failure, and then nothing is saved or enabled.
     */
    public void addWifi(String bssid, String ssid)
    {
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = String.format("\"%s\"", ssid);
        if (bssid != null) {
            wc.BSSID = bssid;
        }
        String password = getSSIDPassword(ssid);
        if ((password != null) && (password.length() > 0)) {
            wc.preSharedKey = "\"".concat(password).concat("\"");
            wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN); //WPA2
            wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);  //WPA-PSK
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);   // for WPA2
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);   // for WPA
        }
        else
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wc.status = WifiConfiguration.Status.ENABLED;
        wc.priority = -1;

        int netId = mWifiManager.addNetwork(wc);
        if (netId != -1)
        {
            mWifiManager.saveConfiguration();
            // Passing true disables the other saved networks, so the device attaches to this one.
            mWifiManager.enableNetwork(netId, true);
        }
        Log.i("VOGOLive", "addWifi: connecting to ssid :" + wc.SSID);
    }

    public List<String> getPreferredSSIDs()
    {
        // Builds a new list on each call in priority order: configured names, then the extra SSID,
        // then the names from the HTTP list. Entries that fail to parse are skipped. This order is
        // what getWifiPreferenceLevel ranks by.
        List<String> res = new ArrayList<String>(Arrays.asList(ConfigApp.m_szPreferedSSIDs)); // je veux pouvoir éditer cette liste

        if ((mOtherPreferredSsid!=null) && !mOtherPreferredSsid.isEmpty())
            res.add(mOtherPreferredSsid);

        if (mSsidsJSON != null)
        {
            for (int i = 0; i < mSsidsJSON.length(); i++) {
                try {
                    res.add(mSsidsJSON.getJSONObject(i).getString("ssid").split("//")[0]);
                }
                catch (Exception e) {
                }
            }
        }

        return res;
    }

    /**
     * Returns the text after "//" in the first entry whose name equals SSID exactly, case
     * included. It returns null when no entry matches, the matching entry has no "//" part, or the
     * list is empty.
     */
    public String getSSIDPassword(String SSID)
    {
        String szPassword = null;

        if ((mSsidsJSON != null) && (mSsidsJSON.length() > 0))
        {
            for (int i = 0; i < mSsidsJSON.length(); i++)
            {
                try
                {
                    String szEvent = mSsidsJSON.getJSONObject(i).getString("ssid");
                    String[] szwords = (szEvent != null) ? szEvent.split("//") : new String[]{""};

                    if (szwords[0].equals(SSID)) {
                        if (szwords.length > 1) szPassword = szwords[1];
                        break;
                    }
                }
                catch (Exception e) {
                }
            }
        }

        return szPassword;
    }

    /**
     * One-way flags: the location prompt is shown at most once, and once it fails scanning is
     * never tried again.
     */
    private boolean m_bHasAskedForLocalization = false;
    private boolean m_bUnableToScanWifi = false;

    /**
     * On API levels above LOLLIPOP_MR1 the first call asks the user to turn on location and scans
     * only on OK. Without an activity it does nothing until one is set. After the prompt has been
     * shown, later calls scan directly. On error it stops scanning for good and falls back to
     * starting anyway.
     */
    private void startWifiScan()
    {
        if (!m_bUnableToScanWifi) {
            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && !m_bHasAskedForLocalization) {
                if (mActivity != null) {
                    m_bHasAskedForLocalization = true;
                    ToolKit.promptToEnableLocalization(mActivity, new ToolKit.ConnectionHandler() {
                        @Override
                        public void onOk() {
                            mWifiManager.startScan();
                        }

                        @Override
                        public void onError() {
                            m_bUnableToScanWifi = true;
                            startListeningAnyways();
                        }
                    });
                }
            } else {
                mWifiManager.startScan();
            }
        }
    }

    /**
     * Set by either HTTP callback, success or failure, so a failed request still allows a forced
     * start.
     */
    private boolean m_bApiVogosportHasAnswered = false;
    private boolean bConnectionTimeOutHasBeenSet = false;
    /**
     * Starts playback without a preferred network once scanning is impossible, the SSID request
     * has answered, or a scan has finished, unless an auto-connect attempt is still pending.
     */
    private void startListeningAnyways()
    {
        boolean bForceStartupNow = (m_bUnableToScanWifi || m_bApiVogosportHasAnswered || mScanHasBeenDone) && !isAutoConnecting();
        Log.i("VOGOLive", String.format("startListeningAnyways ? %b", bForceStartupNow));

        if (bForceStartupNow)
            mHandler.onWifiFound();
    }

    /**
     * Starts at once on a valid BSSID when the unquoted SSID is exactly in the preferred list or
     * the player already has streams. Otherwise it enables Wi-Fi and scans, asking for permission
     * first if needed, and also fetches the SSID list. The check runs before that list arrives, so
     * on a first call only the configured and extra names count here.
     */
    public void tryAutoStart()  // must check if already connected to vogo
    {
        WifiInfo info = mWifiManager.getConnectionInfo();
        String currentBssid = info.getBSSID();
        String currentSsid = info.getSSID();
        String formattedSsid = unquoteSSIDIfNecessary(currentSsid);

        if (ToolKit.isValidBSSID(currentBssid) && (getPreferredSSIDs().contains(formattedSsid) || mPlayerStatus.hasReceivedStreams()))
            mHandler.onWifiFound();
        else
        {
            if (ToolKit.hasPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                mWifiManager.setWifiEnabled(true);
                Log.i("VOGOLive", "tryAutoStart: startWifiScan");
                startWifiScan();
            }
            else // on doit demander le droit de faire un Wifi scan
            {
                // Delayed by 500 ms and run on a Timer thread; the handler decides how to show the
                // request.
                Timer timer = new Timer();  // ask for the permission after a short delay
                timer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            mPlayerStatus.askPermission(new PermissionHandler()
                                {
                                    @Override
                                    public void onGranted() {
                                        mWifiManager.setWifiEnabled(true);
                                        Log.i("VOGOLive", "tryAutoStart: startWifiScan");
                                        startWifiScan();
                                    }

                                    @Override
                                    public void onDenied()
                                    {
                                          // Without location access no scan can help, so playback
                                          // starts on whatever network is present.
                                          mHandler.onWifiFound();
                                    }
                                },
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                PERMISSION_ID_ACCESS_COARSE_LOCATION,
                                mContext.getResources().getString(R.string.WifiScanPermissionRationale),
                                "Wifi Scan Access");
                        }
                    }
                    , 500);
            }

            // Seconds since the epoch, put into the request path.
            long unixTime = System.currentTimeMillis() / 1000L;
            final String url = "https://events.sports-api.example/event/activessids/" + unixTime + "?api_token=YOUR_API_TOKEN";

            ToolKit.RequestHttp(url, mContext, new ToolKit.StringRequestHandler() {
                @Override
                public void onResponse(String response) {
                    m_bApiVogosportHasAnswered = true;
                    try {
                        // A response that is not a JSON array leaves any earlier list in place;
                        // autoConnect still runs afterwards.
                        mSsidsJSON = new JSONArray(response);
                        Log.i("VOGOLive", "https://events.sports-api.example/ ssids response !");
                    } catch (Exception e) {
                        Log.e("VOGOLive", "https://events.sports-api.example/ ssids error: " + response);
                    }

                    if (!mPlayerStatus.isConnectedToVOGO())
                        autoConnect();
                }

                @Override
                public void onError() {
                    Log.e("VOGOLive", "https://events.sports-api.example/ could not complete request");

                    m_bApiVogosportHasAnswered = true;
                    if (!mPlayerStatus.isConnectedToVOGO())
                        autoConnect();
                }
            });
        }
    }

    /**
     * Snapshot of the current link for display: RSSI defaults to 0 and the strings to "", until
     * getInfo fills them.
     */
    public static class Info {
        public Info()
        {
        }
        public int    m_iWifiRssi         = 0;
        public int    m_iWifiLinkspeed    = 0;
        public String m_szSSID            = "";
        public String m_szBSSID           = "";
        public String m_szDetailsBSSID    = "";
        public String m_szIpAdress        = "";
    }

    /**
     * Fills the snapshot only when connected to a valid BSSID. Otherwise RSSI is -1000 and the
     * texts are empty. The SSID is kept as WifiInfo returns it, with quotes. The RSSI is also
     * written to ConfigApp.currentRSSI for other code.
     */
    public Info getInfo()
    {
        Info res = new Info();
        String SSID         = "";
        String BSSID        = "";
        String szIpAdress   = "";
        int  RSSI           = -1000;
        int  linkSpeedMbps  = 0;

        List<ScanResult> results = getScanResultIfAuthorized();
        WifiInfo info = getConnectionInfo();

        if ((results != null) && (info!=null) && ToolKit.isValidBSSID(info.getBSSID()))
        {
            SSID            = info.getSSID();
            BSSID           = info.getBSSID();
            RSSI            = info.getRssi();
            linkSpeedMbps   = info.getLinkSpeed();
            szIpAdress      = Formatter.formatIpAddress(info.getIpAddress());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // getFrequency exists only from LOLLIPOP on, so older devices get no channel text.
                res.m_szDetailsBSSID = "Ch" + ToolKit.ieee80211_frequency_to_channel(info.getFrequency());
            }
        }



        ConfigApp.currentRSSI = RSSI;
        res.m_iWifiRssi         = RSSI;
        res.m_iWifiLinkspeed    = linkSpeedMbps;
        res.m_szIpAdress        = (szIpAdress !=null) ? szIpAdress : "";
        res.m_szSSID            = (SSID !=null) ? SSID : "";
        res.m_szBSSID           = (BSSID !=null) ? BSSID : "";

        return res;
    }

    /**
     * Scan-results broadcasts feed roaming and auto-connect, and connectivity changes feed
     * onConnectivityAction; both callbacks run with the Context's registered receivers.
     */
    private void registerWifiServices() {
        Intent startServiceIntent = new Intent(mContext, RoamingService.class);
        mContext.startService(startServiceIntent);

        mRoamingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onScanResultsAvailable(c, intent);
            }
        };
        mContext.registerReceiver(mRoamingReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onConnectivityAction(c, intent);
            }
        };
        mContext.registerReceiver(mWifiReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    /**
     * Receivers are unregistered only if registered before, so stop() before start() skips that
     * step, though stopService is still called.
     */
    private void unregisterWifiServices() {
        Intent stopServiceIntent = new Intent(mContext, RoamingService.class);
        mContext.stopService(stopServiceIntent);

        if (mWifiReceiver != null) {
            mContext.unregisterReceiver(mWifiReceiver);
        }
        if (mRoamingReceiver != null) {
            mContext.unregisterReceiver(mRoamingReceiver);
        }
    }
}
