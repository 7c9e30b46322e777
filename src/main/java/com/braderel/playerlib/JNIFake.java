/*
 * No-op implementation of JNIInterface that loads no native library, unlike JNILoader. Every void
 * method does nothing, and every query returns null, false or 0, so a caller behaves as if no
 * config, content, stream or statistics exist. Because of this, code written against JNIInterface
 * can run with this class in place of JNILoader.
 */
package com.braderel.playerlib;

public class JNIFake implements JNIInterface
{
    public void nativeInit(int idVignette, String ipaddr, int port, boolean withAudio) {}
    public void nativeGlobalClean() {}
    public void nativeGlobalInit() {}
    /**
     * Returns null rather than an empty string; calling a method on the result throws
     * NullPointerException.
     */
    public String nativeGetConfigState() {return null;}
    public void nativeGetSubtitleState() {}
    public boolean nativeGetContentState() {return false;}
    public void nativeConfigInit(String ipaddr, int port) {}
    public void nativeConfigFinalize() {}
    public void nativeContentFinalize() {}
    public void nativeRecordInit(String path) {}
    public void nativeRecordFinalize() {}
    public void nativeRemoteInit(String remoteurl) {}
    public void nativeContentInit(String rootPath, String ipaddr, int port) {}
    public void nativeFinalize(int idVignette) {}
    public void nativeSetDeviceInfos(String deviceModel, String uuid, String osType, String osVersion, String appVersion, String ip, String bssid, String ssid, int rssi, String bssidInfos, int linkSpeed) {}
    /**
     * No statistics JSON is ever produced, whatever bQuit is.
     */
    public String nativeGetStatsJSON(boolean bQuit) {return null;}
    public boolean nativeSetZoom(double zoom) {return false;}
    public boolean nativeMoveVideo(int dX, int dY) {return false;}
    public void nativeSetSpeed(int iSpeed) {}
    public void nativeSetSpeedEx(int iSpeed, boolean bVideoOnly) {}
    public int nativeGetSpeed() {return 0;}
    public int nativeGetConnectionLost() {return 0;}
    public void nativePlay(int idVignette) {}
    public void nativeSelectStream(int idVignette) {}
    public int nativeGetLiveDesync() { return 0; }
    public boolean nativeIsLive() {return false;}
    public int nativeGetTotalDuration() {return 0;}
    public boolean nativeJumpToImage(int iOffset) {return false;}
    public void nativeSurfaceInit(int idVignette, Object surfaceVignette) {}
    public void nativeSurfaceFinalize(int idVignette) {}
    public void nativeSetInBackground(boolean bIsInBackground) {}
    /**
     * Null for every combination of arguments, including all four debug selections.
     */
    public String nativeGetDebugString(int contentType, int channel, int delta, int option) {return null;}
    public String nativeGetExtraInfoString() {return null;}
    public int nativeGetWidth() { return 0; }
    public int nativeGetHeight() { return 0; }
    /**
     * Always false, so anything waiting for first received data keeps waiting.
     */
    public boolean nativeHasReceivedSomething() { return false; }
    public boolean nativeIsPlayerTooOld() { return false; }
    public boolean nativeIsPlayerOldButCompatible() { return false; }
    public int nativeGetStat_TotalFECSession() { return 0; }
}
