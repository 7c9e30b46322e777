/*
 * Checks the venue content that reaches the player by datagrams on the config port: a subtitle's
 * text, colour, size and hiding delay, then logos and file buttons that appear once their files
 * exist under getFilesDir. Each test starts the player through AndroidHost, waits for a parsed
 * config, and then drives the main looper or waits with runUntil. Tapping a file button is checked
 * by the ACTION_VIEW intent it leaves in otherIntents and by the paused player.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12 and 13: subtitles, logos and files. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    private final AndroidHost host = new AndroidHost();

    @After
    public void stop() {
        host.stopPlayer();
    }

    @Test
    public void aSubtitleShowsWithItsColourAndSizeAndHidesAfterItsDelay() {
        MainPlayer activity = host.startPlayer(new Intent());
        host.sendConfig(AndroidHost.CONFIG);
        TextView subtitle = activity.findViewById(R.id.subtitle);

        // Sent on the same port as configs. The test expects colour 255 to show as Color.RED and
        // size 12 to give a text size of 20, and the delay is in seconds, as the 2-second idle
        // below shows.
        host.send("{\"subtitlesText\":\"Goal!\",\"subtitlesColor\":255,\"subtitlesSize\":12,\"subtitlesDelay\":2}");
        host.runUntil(() -> subtitle.getVisibility() == View.VISIBLE, 3000);
        assertEquals("Goal!", subtitle.getText().toString());
        assertEquals(Color.RED, subtitle.getCurrentTextColor());
        assertEquals(20f, subtitle.getTextSize(), 0f);

        // idleFor moves the looper clock forward 2 s without real waiting, which runs the posted
        // hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, subtitle.getVisibility());
    }

    @Test
    public void newContentShowsLogosAndFileButtonsAndAFileOpensAsPdfPausingTheVideo() throws IOException {
        MainPlayer activity = host.startPlayer(new Intent());
        // String.replace changes every "{", so img_logo is added to the top object and to each
        // stream and file object alike.
        host.sendConfig(AndroidHost.CONFIG.replace("{", "{\"img_logo\":\"event.png\","));
        ImageView eventLogo = activity.findViewById(R.id.logo_evenement);
        LinearLayout buttons = activity.findViewById(R.id.VignetteParent);
        // The logo file does not exist yet, so there is no drawable, and only the two stream
        // buttons are present.
        assertNull(eventLogo.getDrawable());
        assertEquals(2, buttons.getChildCount());

        File files = activity.getFilesDir();
        try (FileOutputStream out = new FileOutputStream(new File(files, "event.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(files, "program.pdf"))) {
            out.write("%PDF-1.4\n".getBytes());
        }
        // The files are written after the config was parsed, so the player has to pick them up
        // later; the third child is the file button.
        host.runUntil(() -> buttons.getChildCount() == 3, 3000);
        assertNotNull(eventLogo.getDrawable());
        // The logo file is not left open.
        String logo = new File(files, "event.png").getCanonicalPath();
        // /proc/self/fd lists this process's open descriptors as links; comparing canonical paths
        // shows none still points at the logo.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(logo, fd.getCanonicalPath());
        }
        GStreamerSurfaceView program = (GStreamerSurfaceView) buttons.getChildAt(2);
        assertEquals(100, program.getId());

        // A later config keeps the file buttons.
        host.sendConfig(AndroidHost.CONFIG.replace("Final", "Second half"));
        assertEquals(3, buttons.getChildCount());
        program = (GStreamerSurfaceView) buttons.getChildAt(2);

        long now = SystemClock.uptimeMillis();
        // A lone ACTION_DOWN, with no ACTION_UP, is enough to open the file.
        program.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // No class of the program answers the PDF viewer intent, so deliver files it under
        // otherIntents.
        host.deliver();
        Intent view = host.otherIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The PDF is shared through the app's content provider, not as a file path, hence the
        // read-permission flag checked next.
        assertEquals("content://com.braderel.playerlib.contentvogo/content/program.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Speed 0 shows the video was paused when the file opened.
        assertEquals(0, activity.getPlayer().getSpeed());
    }
}
