/*
 * Checks the debug features kept in ConfigApp. Five taps on the logo toggle the statistics overlay
 * and its context menu, whose choices in four groups change the overlay's drawn line. A dialog
 * unlocks protected infos only when the entry equals the event title. Each test starts the player
 * and sends the venue config first, since the menu's infos and the title come from it.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 18: the statistics overlay and the debug menu. */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void stop() {
        host.stopPlayer();
    }

    /**
     * performClick calls the click listener synchronously on each pass, so the taps count at once.
     */
    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) view.performClick();
    }

    @Test
    public void fiveTapsOnTheLogoToggleTheOverlayWhoseMenuChoicesChangeConfigApp() {
        MainPlayer activity = host.startPlayer(new Intent());
        host.sendConfig(AndroidHost.CONFIG);
        View logo = activity.findViewById(R.id.imageVogo);
        View video = activity.findViewById(R.id.surface_video);

        // Four taps leave the overlay off; the fifth turns it on and adds the context menu
        // listener.
        tap(logo, 4);
        assertEquals(0, ConfigApp.m_bDisplayStatistics);
        tap(logo, 1);
        assertEquals(1, ConfigApp.m_bDisplayStatistics);
        assertNotNull(shadowOf(logo).getOnCreateContextMenuListener());
        // Lets the overlay redraw before its drawn text is read.
        host.run(400);
        // These values come from the defaults that AndroidHost's constructor writes back into
        // ConfigApp.
        assertTrue(AndroidHost.drawnText(video).contains("contentType=1 channel=0 delta=0 option=0"));

        // The menu is built and filled directly rather than through a long press on the logo.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, logo, null);
        StringBuilder infos = new StringBuilder();
        for (int i = 0; i < menu.getItem(0).getSubMenu().size(); i++) {
            infos.append(menu.getItem(0).getSubMenu().getItem(i).getTitle()).append('\n');
        }
        // "0s ago" holds because sendConfig has just had the config parsed; the JSON is shown
        // indented by three spaces.
        assertTrue(infos.toString().contains("Last JSON : 0s ago\n{\n   \"Server\": \"venue.example\","));
        activity.onContextItemSelected(menu.findItem(DebugMenu.DBG_CONTENT_TYPE_AUDIO));
        // Items of groups 1 to 3 are found by their option id plus 100000 times the group number;
        // group 0 uses the bare id.
        activity.onContextItemSelected(menu.findItem(100000 + DebugMenu.DBG_CHANNEL_CURRENT));
        activity.onContextItemSelected(menu.findItem(200000 + DebugMenu.DBG_DELTA_10));
        activity.onContextItemSelected(menu.findItem(300000 + DebugMenu.DBG_OPTIONS_RT));
        activity.onContextItemSelected(menu.findItem(300000 + DebugMenu.DBG_OPTIONS_PACKETLOSS_TIMELINE));
        activity.onContextItemSelected(menu.findItem(300000 + DebugMenu.DBG_OPTIONS_RT));
        activity.onContextItemSelected(menu.findItem(-103));
        host.run(400);
        assertTrue(AndroidHost.drawnText(video).contains("contentType=3 channel=-1 delta=10 option=4"));

        // Five more taps turn the overlay off, remove the menu listener and stop the line being
        // drawn.
        tap(logo, 5);
        assertEquals(0, ConfigApp.m_bDisplayStatistics);
        assertNull(shadowOf(logo).getOnCreateContextMenuListener());
        assertFalse(AndroidHost.drawnText(video).contains("contentType="));
    }

    @Test
    public void protectedInfosUnlockOnlyWithTheEventTitle() {
        MainPlayer activity = host.startPlayer(new Intent());
        host.sendConfig(AndroidHost.CONFIG);
        // Case matters: "final" must not unlock, though it differs from the title only in case.
        for (String entry : new String[] {"Final", "final"}) {
            DebugMenu.unlockProtectedInfos(activity, activity.getPlayer());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(entry);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets any work posted by the button run before the flag is read.
            host.run(50);
            // The flag is not reset between passes, so after "Final" set it, the wrong entry must
            // clear it again.
            assertEquals(entry.equals("Final"), ConfigApp.m_bUnlockDebugMenu);
        }
    }
}
