/*
 * Cordova plugin that, for the JavaScript action "open", starts the MainPlayer activity with two
 * string extras; it reports any other action as unhandled.
 */
package com.braderel.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.braderel.playerlib.MainPlayer;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Cordova extends CordovaPlugin {

    private static final String TAG = "vogo Cordova";

    @Override
    public void initialize(final CordovaInterface cordova, final CordovaWebView webView) {
        super.initialize(cordova, webView);

        Log.i(TAG, " -- Init VOGO Sport sdk --");

    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // The application context only builds the intent; the host activity below starts it.
        Context applicationContext = cordova.getActivity().getApplicationContext();

        boolean bResult = false;
        Log.i(TAG, "Action Name: " + action);

        // The match is case-sensitive, so "Open" or "OPEN" falls through and returns false.
        if (action.equals("open")) {

            Intent playerIntent = new Intent(applicationContext, MainPlayer.class);
            playerIntent.putExtra("backgroundNotificationIcon", "white_logo");
            playerIntent.putExtra("background", "background_login");
            // Starting from the activity, not the application context, avoids needing a new-task
            // flag.
            cordova.getActivity().startActivity(playerIntent);

            bResult = true;
        }

        // False tells Cordova the action is unknown; callbackContext is never called either way.
        return bResult;
    }
}
