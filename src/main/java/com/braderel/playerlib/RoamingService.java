/*
 * Watches the Wi-Fi signal level on the IntentService worker thread and asks WifiManager for a
 * scan when the signal stays weak. The loop reads the shared ConfigApp.currentRSSI instead of
 * measuring the signal itself, and it runs until onDestroy sets stopThread.
 */
package com.braderel.playerlib;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

public class RoamingService extends IntentService {

    /**
     * Volatile so that the write made by onDestroy on the main thread is seen by the looping
     * worker thread.
     */
    private volatile boolean stopThread = false;
    private  WifiManager mainWifi;

    public RoamingService() {
        super("RoamingService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("VOGOLive", "Roaming Intent Service started");

        mainWifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int  currentRSSI = ConfigApp.currentRSSI;
        int roamingServiceCounter = 0;
        // onHandleIntent does not return until stopThread is set, so any later intents wait behind
        // this loop.
        while (!stopThread){
            try {
                // While roaming is off or the coarse location permission is missing, the loop only
                // rechecks every 20 seconds.
                if( ConfigApp.withSoftwareRoaming  == false
                    || ToolKit.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == false
                        ){

                    Thread.sleep(20000);
                }else{
                    Thread.sleep(1500);
                    currentRSSI = ConfigApp.currentRSSI;
                    // Counts consecutive weak readings, and any reading at or above
                    // roamingMinLevel resets the count. Five weak samples taken 1.5 seconds apart,
                    // about 7.5 seconds, trigger a scan, and the loop then pauses for 25 seconds.
                    if (currentRSSI < ConfigApp.roamingMinLevel) {
                        roamingServiceCounter++;
                    } else {
                        roamingServiceCounter = 0;
                    }
                    if (roamingServiceCounter >= 5) {
                        Log.d("VOGOLive", "Roaming Service start scanning...");
                        roamingServiceCounter =0;
                        mainWifi.startScan();
                        Thread.sleep(25000);
                    }
                }


            }catch (InterruptedException e) {
                // keep looping until stopThread is set
            }

        }

    }
    @Override
    public void onDestroy() {
        stopThread = true;
        super.onDestroy();
        Log.d("VOGOLive","Roaming Service onDestroy()");
    }


}
