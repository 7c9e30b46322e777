/*
 * Checks what MainPlayer shows: the color and title extras on its views and its notification, the
 * default text drawn on the video surface until a config arrives, and how the player handles
 * configs flagged PlayerOldButCompatible or PlayerTooOld. Drawn text is read with
 * AndroidHost.drawnText, which draws the view onto a canvas and collects the strings that the
 * canvas recorded.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 17: the customization extras, and a player too old for the venue. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void stop() {
        host.stopPlayer();
    }

    @Test
    public void customizationExtrasShowAndTheNotConnectedTextIsDrawnUntilSomethingIsReceived() {
        MainPlayer activity = host.startPlayer(new Intent()
                .putExtra(Params.PRIMARY_COLOR, Color.MAGENTA)
                .putExtra(Params.PLAYER_TITLE, "Final")
                .putExtra(Params.DEFAULT_TEXT, "Join VenueWiFi"));
        // Gives the screen 300 ms to apply the extras before the views are checked.
        host.run(300);
        GStreamerSurfaceView video = activity.findViewById(R.id.surface_video);

        assertEquals(Color.MAGENTA, ((ColorDrawable) activity.findViewById(R.id.VignetteParent).getBackground()).getColor());
        assertEquals(Color.MAGENTA, ((ColorDrawable) activity.findViewById(R.id.imageVogo).getBackground()).getColor());
        assertEquals("Final", shadowOf(PlayerService.getPlayerService()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        // Before anything has been received, the surface draws the DEFAULT_TEXT extra; once the
        // config has been parsed it no longer does.
        assertTrue(AndroidHost.drawnText(video).contains("Join VenueWiFi"));

        host.sendConfig(AndroidHost.CONFIG);
        assertFalse(AndroidHost.drawnText(video).contains("Join VenueWiFi"));
    }

    @Test
    public void anOldButCompatiblePlayerToastsOnce() {
        MainPlayer activity = host.startPlayer(new Intent());
        // replace hits every brace, so the flag is added to each object in CONFIG, top level,
        // streams and file alike.
        String oldButCompatible = AndroidHost.CONFIG.replace("{", "{\"PlayerOldButCompatible\":true,");
        host.sendConfig(oldButCompatible);
        // The second config has a different title, so it is parsed as a new one, yet the toast
        // count stays at 1.
        host.sendConfig(oldButCompatible.replace("Final", "Second half"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.PlayerTooOldButCompatible), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTooOldPlayerIgnoresTheConfigAndShowsItsText() {
        MainPlayer activity = host.startPlayer(new Intent());
        // Polls isPlayerTooOld rather than the parse time that sendConfig waits on, resending the
        // flagged config on each pass.
        host.runUntil(() -> {
            host.send(AndroidHost.CONFIG.replace("{", "{\"PlayerTooOld\":true,"));
            return activity.getPlayer().isPlayerTooOld();
        }, 5000);
        host.run(300);
        // The flagged config's streams are not taken, and the surface draws the PlayerTooOld text
        // instead.
        assertFalse(activity.getPlayer().hasStreams());
        assertTrue(AndroidHost.drawnText(activity.findViewById(R.id.surface_video)).contains(activity.getString(R.string.PlayerTooOld)));
    }
}
