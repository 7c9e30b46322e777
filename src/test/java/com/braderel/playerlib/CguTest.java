/*
 * Checks the terms-of-use gate through AndroidHost. A MainPlayer started with no stored e-mail and
 * no HIDE_CGU extra finishes at once and asks for CGUActivity, which firstStart reaches and
 * returns. The tests then fill its fields and tap accept, checking what lands in VogoTSharedPref
 * and which activity is started next. Each test gets a fresh AndroidHost, which resets ConfigApp's
 * static settings, and the @After hook stops any player service a test left running.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the terms of use gate the player on a first start. */
@RunWith(RobolectricTestRunner.class)
public class CguTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own host and defaults.
     */
    private final AndroidHost host = new AndroidHost();

    @After
    public void stop() {
        // stopPlayer does nothing when no service runs, so tests that never reach the player end
        // cleanly too.
        host.stopPlayer();
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
    }

    /**
     * Returns the terms screen after checking that the first MainPlayer gave way to it and passed
     * on its extras.
     */
    private CGUActivity firstStart() {
        host.connectWifi("VenueWiFi", "02:00:00:00:00:01", -50);
        // With no e-mail stored, MainPlayer finishes during onCreate, and host.start then destroys
        // it without starting it.
        MainPlayer player = host.start(MainPlayer.class, new Intent(host.app, MainPlayer.class).putExtra(Params.PLAYER_TITLE, "Final"));
        assertTrue(player.isFinishing());
        // Turns the CGUActivity intent queued by MainPlayer into a started activity, so last() can
        // find it.
        host.deliver();
        CGUActivity cgu = host.last(CGUActivity.class);
        assertEquals("Final", cgu.getIntent().getStringExtra(Params.PLAYER_TITLE));
        // NO_HISTORY is set on the intent that opens the terms screen.
        assertTrue((cgu.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        return cgu;
    }

    private static void fill(CGUActivity cgu, int id, String text) {
        ((EditText) cgu.findViewById(id)).setText(text);
    }

    @Test
    public void aFirstStartGoesThroughTheTermsToThePlayer() {
        CGUActivity cgu = firstStart();
        fill(cgu, R.id.cgu_email, "fan@example.com");
        fill(cgu, R.id.cgu_birthday, "2000-01-31");
        fill(cgu, R.id.cgu_zipcode, "75001");
        fill(cgu, R.id.cgu_sex, "F");
        // performClick runs onAccept synchronously, so the checks below see its effects without
        // turning the looper.
        cgu.findViewById(R.id.cgu_accept).performClick();

        assertTrue(cgu.isFinishing());
        assertEquals("fan@example.com", prefs().getString("email", null));
        assertEquals("2000-01-31", prefs().getString("birthday", null));
        assertEquals("75001", prefs().getString("zipcode", null));
        assertEquals("F", prefs().getString("sex", null));

        // onAccept queued a MainPlayer intent copying CGUActivity's extras; the e-mail is now
        // stored, so this player stays open.
        host.deliver();
        MainPlayer player = host.last(MainPlayer.class);
        assertFalse(player.isFinishing());
        assertEquals("Final", player.getIntent().getStringExtra(Params.PLAYER_TITLE));
        host.runUntil(() -> player.getPlayer() != null, 5000);
        // No events API runs in the tests (stubs/EventsApi.java stands in for it beside the start),
        // so nothing marks the user as posted.
        assertNull(prefs().getString("datasuccess", null));
    }

    @Test
    public void aRefusedEmailShowsTheErrorAndStoresNothing() {
        CGUActivity cgu = firstStart();
        // Both the empty string and an address without a domain must be refused by the same
        // dialog.
        for (String email : new String[] {"", "fan@"}) {
            fill(cgu, R.id.cgu_email, email);
            cgu.findViewById(R.id.cgu_accept).performClick();
            assertEquals(cgu.getString(R.string.cgu_invalid_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // Clears the latest dialog so the next pass reads its own message, not this one's.
            ShadowAlertDialog.reset();
        }
        assertFalse(cgu.isFinishing());
        assertNull(prefs().getString("email", null));
        // onAccept returns before startActivity on a refused address, so no intent is queued.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void theTermsAreSkippedWhenHiddenOnAJapaneseDeviceOrOnceAccepted() {
        // HIDE_CGU alone skips the terms.
        assertFalse(host.start(MainPlayer.class, new Intent(host.app, MainPlayer.class).putExtra(Params.HIDE_CGU, true)).isFinishing());

        Locale locale = Locale.getDefault();
        // The default locale is restored in finally so Japan does not leak into later tests in the
        // same JVM.
        Locale.setDefault(Locale.JAPAN);
        try {
            assertFalse(host.start(MainPlayer.class, new Intent(host.app, MainPlayer.class)).isFinishing());
        } finally {
            Locale.setDefault(locale);
        }

        // A stored e-mail counts as terms already accepted.
        prefs().edit().putString("email", "fan@example.com").commit();
        assertFalse(host.start(MainPlayer.class, new Intent(host.app, MainPlayer.class)).isFinishing());
        // None of the three starts queued an activity, so none went to CGUActivity.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // Each start connects to the service, which ends its wait for it.
        host.run(400);
    }
}
