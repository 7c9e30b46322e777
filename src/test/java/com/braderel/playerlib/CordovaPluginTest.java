/*
 * Checks the Cordova plugin's entry point. "open" answers true and queues a MainPlayer intent that
 * carries the plugin's background and notification-icon names, while any other action answers
 * false and queues nothing. The same intent is then started with the terms accepted, and the names
 * are checked as the video surface's background and the service's foreground notification icon.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.braderel.sdk.Cordova;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaPluginTest {

    @Test
    public void openStartsMainPlayerWithThePluginExtrasAndOtherActionsAnswerFalse() throws Exception {
        AndroidHost host = new AndroidHost();
        Cordova plugin = host.loadCordovaPlugin();

        assertTrue(plugin.execute("open", new JSONArray(), new CallbackContext("1", null)));
        // getNextStartedActivity removes the intent from the queue, so the later check sees only
        // what "close" queued.
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals("white_logo", started.getStringExtra(Params.BACKGROUND_NOTIFICATION_ICON));
        assertEquals("background_login", started.getStringExtra(Params.BACKGROUND));

        assertFalse(plugin.execute("close", new JSONArray(), new CallbackContext("2", null)));
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // A later start (terms accepted): the player shows the plugin's background and notification icon.
        host.app.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE).edit().putString("email", "fan@example.com").commit();
        // The captured intent is reused, so the player gets exactly the plugin's extras.
        MainPlayer player = host.start(MainPlayer.class, started);
        host.runUntil(() -> player.getPlayer() != null, 5000);
        assertEquals(R.drawable.background_login, shadowOf(player.findViewById(R.id.surface_video).getBackground()).getCreatedFromResId());
        // The icon given by name in the extra must resolve to the matching drawable resource.
        assertEquals(R.drawable.white_logo, shadowOf(PlayerService.getPlayerService()).getLastForegroundNotification().getSmallIcon().getResId());
        // This class has no @After hook, so the service is stopped here.
        host.stopPlayer();
    }
}
