/*
 * Drives MainPlayer through pause, resume, stop and the back key under Robolectric, and checks how
 * the activity, its player and the player service react. Each test starts the player through the
 * shared AndroidHost and, when it needs something to have been received, sends the venue config
 * until the player parses it. It then moves the activity's controller through its lifecycle and
 * checks the activity's binding to the player, the player's debug strings, the service and the
 * alarm manager. The @After method stops any service still running.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 15 and 16: background and foreground, stop, and the back key. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh host whose
     * constructor puts the ConfigApp statics back to their defaults.
     */
    private final AndroidHost host = new AndroidHost();
    private MainPlayer activity;

    /**
     * Runs after each test, pass or fail; stopPlayer does nothing when the service has already
     * ended, as in stopWithNothingReceivedEndsTheService.
     */
    @After
    public void stop() {
        host.stopPlayer();
    }

    /**
     * Returns the controller of the most recently started activity, which the tests use to drive
     * MainPlayer's lifecycle; activity is set as a side effect.
     */
    private ActivityController<?> receivingPlayer(boolean withConfig) {
        activity = host.startPlayer(new Intent());
        if (withConfig) host.sendConfig(AndroidHost.CONFIG);
        return host.activities.get(host.activities.size() - 1);
    }

    @Test
    public void backgroundPausesTheVideoAndForegroundResumesIt() {
        ActivityController<?> controller = receivingPlayer(true);
        Player player = activity.getPlayer();
        // Pausing unbinds the activity from its player, but the old Player object stays reachable
        // here and still reports background=true and a speed of 0.
        controller.pause();
        assertNull(activity.getPlayer());
        assertTrue(player.getDebugExtraInfos().contains("background=true"));
        assertTrue(player.getDebugString(1, 0, 0, 0).contains("speed=0 "));

        controller.resume();
        // The player is rebound after resume, so this waits up to 3 s for that same instance
        // rather than asserting at once.
        host.runUntil(() -> activity.getPlayer() == player, 3000);
        assertTrue(player.getDebugExtraInfos().contains("background=false"));
        assertTrue(player.getDebugString(1, 0, 0, 0).contains("speed=100 "));
    }

    @Test
    public void leavingWhileTheServiceStartsBindsThePlayerOnlyOnReturn() {
        activity = host.launchPlayer(new Intent());
        // Pauses right after launch, without waiting for the binding; the 600 ms that follow let
        // the service create its player while the activity stays unbound.
        ActivityController<?> controller = host.activities.get(0).pause();
        host.run(600);
        assertNotNull(PlayerService.getPlayer());
        assertNull(activity.getPlayer());

        controller.resume();
        host.runUntil(() -> activity.getPlayer() == PlayerService.getPlayer(), 3000);
    }

    @Test
    public void aLongDisconnectionRestartsThePlayerOnResume() {
        ActivityController<?> controller = receivingPlayer(true);
        Player player = activity.getPlayer();
        controller.pause();
        // Moves the main looper 6 s forward in simulated time while paused, so delayed tasks
        // posted during the pause run without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        controller.resume();
        host.runUntil(() -> activity.getPlayer() != null && activity.getPlayer() != player, 5000);
        assertNotSame(player, PlayerService.getPlayer());
    }

    @Test
    public void stopWithNothingReceivedEndsTheService() {
        // With no config ever received, pausing and stopping the activity ends the service once
        // deliver has processed the stop request.
        receivingPlayer(false).pause().stop();
        host.deliver();
        assertNull(PlayerService.getPlayerService());
    }

    @Test
    public void stopAfterSomethingWasReceivedKeepsTheServiceAndSchedulesTheNotification() {
        // Once a config has been received, stopping the activity keeps the service and its player
        // alive and leaves an alarm scheduled.
        receivingPlayer(true).pause().stop();
        host.deliver();
        assertNotNull(PlayerService.getPlayer());
        assertNotNull(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void backAsksOnceAfterSomethingWasReceivedAndOkCloses() {
        receivingPlayer(true);
        // onKeyDown returns true, so the back key is consumed and a dialog is shown instead of the
        // activity finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.backgroundNotificationMessage) + "\n\n" + activity.getString(R.string.stopServiceExplanation),
                shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // Pressing OK finishes the activity; run(50) lets any work that the click posted run
        // before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        assertTrue(activity.isFinishing());

        // A second back press shows no new dialog: the latest one is still the same instance.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
