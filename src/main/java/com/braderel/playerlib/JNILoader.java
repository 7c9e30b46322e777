/*
 * Implements JNIInterface with native methods. The static initializer loads gstreamer_android and
 * then VogoLive, then calls nativeClassInit, once when the class is first initialized. Native code
 * calls the two public callback methods, which forward to the CallBackInterface given to the
 * constructor.
 */
package com.braderel.playerlib;

public class JNILoader implements JNIInterface
{
    static
    {
        // System.loadLibrary throws UnsatisfiedLinkError if a library can't be found, which makes
        // class initialization fail before any instance exists.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("VogoLive");
        // The boolean result is not checked.
        nativeClassInit();
    }
    /**
     * Set only by the constructor; if it is null, the first native callback throws
     * NullPointerException.
     */
    private CallBackInterface m_cb;


    public interface CallBackInterface
    {
        void onGStreamerInitialized(int idVignette);
        void onSubtitleReceived(byte[] subttext, int color, int size, int delay);
    }

    public JNILoader(CallBackInterface cb)
    {
        m_cb = cb;
    }
    // Called from native code.
    public void onGStreamerInitialized (int idVignette)
    {
        // Forwards unchanged to the registered callback, on whichever thread the native code calls
        // from.
        m_cb.onGStreamerInitialized(idVignette);
    }

    public void onSubtitleReceived(byte[] subttext, int color, int size, int delay)
    {
        // The byte array is passed on as received, with no decoding here.
        m_cb.onSubtitleReceived(subttext, color, size, delay);
    }

    public static native boolean nativeClassInit ();
    public native void nativeInit(int idVignette, String ipaddr, int port, boolean withAudio);
    public native void nativeGlobalClean();
    public native void nativeGlobalInit();
    public native String nativeGetConfigState();
    public native void nativeGetSubtitleState();
    public native boolean nativeGetContentState();
    public native void nativeConfigInit(String ipaddr, int port);
    public native void nativeConfigFinalize();
    public native void nativeContentFinalize();
    public native void nativeRecordInit(String path);
    public native void nativeRecordFinalize();
    public native void nativeRemoteInit(String remoteurl);
    public native void nativeContentInit(String rootPath, String ipaddr, int port);
    public native void nativeFinalize(int idVignette);
    public native void nativeSetDeviceInfos(String deviceModel, String uuid, String osType, String osVersion, String appVersion, String ip, String bssid, String ssid, int rssi, String bssidInfos, int linkSpeed);
    public native String nativeGetStatsJSON(boolean bQuit);
    public native boolean nativeSetZoom(double zoom);
    public native boolean nativeMoveVideo(int dX, int dY);
    public native void nativeSetSpeed(int iSpeed);
    public native void nativeSetSpeedEx(int iSpeed, boolean bVideoOnly);
    public native int nativeGetSpeed();
    public native int nativeGetConnectionLost();
    public native void nativePlay(int idVignette);
    public native void nativeSelectStream(int idVignette);
    public native int nativeGetLiveDesync();
    public native boolean nativeIsLive();
    public native int nativeGetTotalDuration();
    public native boolean nativeJumpToImage(int iOffset);
    public native void nativeSurfaceInit(int idVignette, Object surfaceVignette);
    public native void nativeSurfaceFinalize(int idVignette);
    public native void nativeSetInBackground(boolean bIsInBackground);
    public native String nativeGetDebugString(int contentType, int channel, int delta, int option);
    public native String nativeGetExtraInfoString();
    public native int nativeGetWidth();
    public native int nativeGetHeight();
    public native boolean nativeHasReceivedSomething();
    public native boolean nativeIsPlayerTooOld();
    public native boolean nativeIsPlayerOldButCompatible();
    public native int nativeGetStat_TotalFECSession();
}
