package com.braderel.playerlib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static settings shared by the player, its service, the Wi-Fi manager, the roaming service and the
 * debug menu. Player.stop() puts the roaming and statistics fields back to the defaults below.
 */
public class ConfigApp
{
    public static final int VOGO_BLUE = 0xFF0A64C8;

    // Software roaming, set from the config's WithRoaming, RoamingThreshold and RoamingMinLevel
    public static boolean withSoftwareRoaming = false;
    public static int roamingThreshold = 10;   // dB stronger than the current access point
    public static int roamingMinLevel = -70;   // dBm under which RoamingService scans
    public static int currentRSSI = 0;         // written by VOGOWifiManager.getInfo
    public static int nbScan = 0;

    // Debug: statistics overlay, one option slot per DebugMenu group 0 to 3
    public static int m_bDisplayStatistics = 0;
    public static int[] m_displayStatisticsOptions = {
            DebugMenu.DBG_CONTENT_TYPE_VIDEO, DebugMenu.DBG_CHANNEL_ALL, DebugMenu.DBG_DELTA_ALL, 0 };
    public static boolean isLoggingToFile = false;
    public static String m_logFilter = "";
    public static boolean m_bUnlockDebugMenu = false;

    // The one-time background message, shared by MainPlayer and PlayerService
    public static boolean m_hasShownBackgroundNotification = false;

    // Built-in preferred SSIDs; the preferredSSID extra and the events API add to them
    public static String[] m_szPreferedSSIDs = {};

    // Where the native engine receives the venue server's config and content
    public static String m_ipaddrConfig = "239.0.0.10";
    public static int m_iportConfig = 15004;
    public static String m_ipaddrContent = "239.0.0.11";
    public static int m_iportContent = 15005;

    static boolean s_bArePreferencesRestored = false;
    static boolean s_bIsLoggingStarted = false;

    /**
     * Keeps the settings that outlive a player (log to file and its logcat arguments) in the
     * VogoTSharedPref preferences: the first call in a process restores them, every call stores
     * them. While log to file is on, the log is written to a file, started once per process.
     */
    public static void SyncPreferences(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        if (!s_bArePreferencesRestored) {
            s_bArePreferencesRestored = true;
            isLoggingToFile = prefs.getBoolean("isLoggingToFile", isLoggingToFile);
            m_logFilter = prefs.getString("logFilter", m_logFilter);
        }
        prefs.edit().putBoolean("isLoggingToFile", isLoggingToFile).putString("logFilter", m_logFilter).commit();

        if (isLoggingToFile && !s_bIsLoggingStarted) {
            s_bIsLoggingStarted = true;
            ToolKit.StartLogcatToFile(context, m_logFilter);
        }
    }
}
