/*
 * Declares the player's native operations: setup and teardown, playback control, video surfaces,
 * and status and statistics queries. JNILoader implements it with real native methods and JNIFake
 * with no-ops, so callers can hold either one.
 */
package com.braderel.playerlib;

public interface JNIInterface
{
    void nativeInit(int idVignette, String ipaddr, int port, boolean withAudio);
    void nativeGlobalClean();
    void nativeGlobalInit();
    String nativeGetConfigState();
    void nativeGetSubtitleState();
    boolean nativeGetContentState();
    void nativeConfigInit(String ipaddr, int port);
    void nativeConfigFinalize();
    void nativeContentFinalize();
    void nativeRecordInit(String path);
    void nativeRecordFinalize();
    void nativeRemoteInit(String remoteurl);
    void nativeContentInit(String rootPath, String ipaddr, int port);
    void nativeFinalize(int idVignette);
    void nativeSetDeviceInfos(String deviceModel, String uuid, String osType, String osVersion, String appVersion, String ip, String bssid, String ssid, int rssi, String bssidInfos, int linkSpeed);
    String nativeGetStatsJSON(boolean bQuit);
    boolean nativeSetZoom(double zoom);
    boolean nativeMoveVideo(int dX, int dY);
    void nativeSetSpeed(int iSpeed);
    void nativeSetSpeedEx(int iSpeed, boolean bVideoOnly);
    int nativeGetSpeed();
    int nativeGetConnectionLost();
    void nativePlay(int idVignette);
    void nativeSelectStream(int idVignette);
    int nativeGetLiveDesync();
    boolean nativeIsLive();
    int nativeGetTotalDuration();
    boolean nativeJumpToImage(int iOffset);
    /**
     * The surface is typed as Object so the interface needs no view type; the implementation
     * decides what it accepts.
     */
    void nativeSurfaceInit(int idVignette, Object surfaceVignette);
    void nativeSurfaceFinalize(int idVignette);
    void nativeSetInBackground(boolean bIsInBackground);
    /**
     * The four parameters are named after the four statistics groups in DebugMenu: content type,
     * channel, delta and option.
     */
    String nativeGetDebugString(int contentType, int channel, int delta, int option);
    String nativeGetExtraInfoString();
    int nativeGetWidth();
    int nativeGetHeight();
    boolean nativeHasReceivedSomething();
    boolean nativeIsPlayerTooOld();
    boolean nativeIsPlayerOldButCompatible();
    int nativeGetStat_TotalFECSession();
}
