/*
 * Starts PlayerService either directly or through MainPlayer, then checks its foreground
 * notification, the notification's Stop and Play actions, the alarm-driven alert, the remote URL
 * extra and the log-to-file setting. notification() reads the running service's latest foreground
 * notification, so it is only called while PlayerService.getPlayerService() is non-null. A rebuilt
 * notification is a new object, and assertNotSame relies on this to detect a refresh. The host
 * field is replaced halfway through one test to act as a new process.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4, the player service, with what it joins: the background notification and the settings that outlive it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private AndroidHost host = new AndroidHost();

    @After
    public void stop() {
        host.stopPlayer();
    }

    private static Notification notification() {
        return shadowOf(PlayerService.getPlayerService()).getLastForegroundNotification();
    }

    @Test
    public void startPlaysBehindANotificationWhoseStopEndsPlayerAndService() throws Exception {
        // PlayerService.start only queues the service intent; deliver creates the service and
        // calls onStartCommand with it.
        PlayerService.start(host.app, new Intent().putExtra(Params.PLAYER_TITLE, "Final").putExtra(Params.BACKGROUND_NOTIFICATION_COLOR, Color.RED));
        host.deliver();
        PlayerService service = host.service(PlayerService.class);
        // A service started directly, without MainPlayer, still creates a player, and that
        // player's debug info begins with "global=true".
        assertTrue(PlayerService.getPlayer().getDebugExtraInfos().startsWith("global=true"));

        Notification notification = notification();
        assertEquals("Final", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Color.RED, notification.color);
        assertEquals("Stop", notification.actions[0].title);
        assertEquals("Play", notification.actions[1].title);

        // Sending Play's PendingIntent queues a start of MainPlayer that carries the title extra;
        // the intent is read straight from the shadow application, so no activity is created.
        notification.actions[1].actionIntent.send();
        Intent play = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("Final", play.getStringExtra(Params.PLAYER_TITLE));

        // Stop ends the player and the service; deliver processes the stop request, so the host
        // destroys its controller and forgets the service.
        notification.actions[0].actionIntent.send();
        host.deliver();
        assertNull(PlayerService.getPlayer());
        assertNull(PlayerService.getPlayerService());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(host.service(PlayerService.class));
    }

    @Test
    public void aConfigChangeRefreshesTheNotification() {
        host.startPlayer(new Intent());
        Notification before = notification();
        host.sendConfig(AndroidHost.CONFIG);
        // A config change makes the service post a new notification object.
        assertNotSame(before, notification());
    }

    @Test
    public void theRemoteUrlExtraReachesTheEngineWhenTheWifiIsFound() {
        MainPlayer activity = host.startPlayer(new Intent().putExtra(Params.REMOTE_URL, "http://remote.example/live"));
        // Polls because the remote URL reaches the engine only once the Wi-Fi is found, not at
        // start.
        host.runUntil(() -> activity.getPlayer().getDebugExtraInfos().contains("remote=http://remote.example/live"), 3000);
    }

    @Test
    public void theScheduledBroadcastAlertsOnceAndLaterOnesAreSilent() throws Exception {
        host.startPlayer(new Intent());
        // scheduleNotification registers an alarm; firing its PendingIntent by hand and idling the
        // looper delivers the broadcast to NotificationReceiver, which posts an alert that
        // vibrates and cancels itself when tapped.
        PlayerService.getPlayerService().scheduleNotification();
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification alert = notification();
        assertTrue((alert.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertTrue((alert.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // After the alert has been shown once, a second scheduleNotification leaves no alarm
        // pending.
        PlayerService.getPlayerService().scheduleNotification();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // A DISPLAY_NOTIFICATION broadcast sent directly still reaches NotificationReceiver and
        // refreshes the notification, but this time without vibration.
        host.app.sendBroadcast(new Intent("com.braderel.playerlib.action.DISPLAY_NOTIFICATION").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(alert, notification());
        assertEquals(0, notification().defaults & Notification.DEFAULT_VIBRATE);
    }

    @Test
    public void logToFileChosenInTheDebugMenuOutlivesTheServiceAndTheProcess() {
        MainPlayer activity = host.startPlayer(new Intent());
        // Builds the context menu of the imageVogo view and selects the log item by its id, 600000
        // + DBG_LOG_ACTIVE, as the debug menu numbers it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.findViewById(R.id.imageVogo), null);
        activity.onContextItemSelected(menu.findItem(600000 + DebugMenu.DBG_LOG_ACTIVE));
        assertTrue(ConfigApp.isLoggingToFile);
        host.stopPlayer();

        // A new host resets isLoggingToFile and s_bArePreferencesRestored as a new process would;
        // starting the player then restores the choice from VogoTSharedPref and starts the file
        // log.
        host = new AndroidHost();
        assertFalse(ConfigApp.isLoggingToFile);
        host.startPlayer(new Intent());
        assertTrue(ConfigApp.isLoggingToFile);
        assertTrue(ConfigApp.s_bIsLoggingStarted);

        // The player's log from then on is copied into a vogolog file under the external files dir.
        File[] logs = host.app.getExternalFilesDir(null).listFiles((dir, name) -> name.matches("vogolog-.*\\.txt"));
        // The log file list is taken once, before the loop, so the file must already exist by
        // then; each pass sends a config with a distinct title until some listed file contains the
        // player's log line for it.
        host.runUntil(() -> {
            host.send(AndroidHost.CONFIG.replace("Final", "Logged to file"));
            return Arrays.stream(logs).anyMatch(log -> read(log).contains("I/Player: json received: {\"Server\":\"venue.example\",\"event_title\":\"Logged to file\""));
        }, 10000);
    }

    /**
     * Reads the whole file as UTF-8; an I/O error fails the test instead of being returned as
     * text.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
