package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 9, 10 and 11: the transport buttons, time shift, and zoom and pan on the main view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TransportTest {
    private final AndroidHost host = new AndroidHost();
    private MainPlayer activity;
    private GStreamerSurfaceView video;
    private Player player;

    @Before
    public void startWithTwentySecondsOfVideo() {
        activity = host.startPlayer(new Intent());
        host.sendConfig(AndroidHost.CONFIG);
        video = activity.findViewById(R.id.surface_video);
        player = activity.getPlayer();
        host.runUntil(() -> video.m_bDisplayTransport, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        video.draw(new Canvas(Bitmap.createBitmap(video.getWidth(), video.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @After
    public void stop() {
        host.stopPlayer();
    }

    private void touch(int action, float x, float y, long downTime, long delay) {
        video.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + delay, action, x, y, 0));
    }

    private void tapButton(int x) {
        float y = video.iWndHeight - video.bmpPause.getHeight() / 2f - 15;
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x + 10, y, t, 0);
        touch(MotionEvent.ACTION_UP, x + 10, y, t, 50);
        host.run(400);
    }

    private String syncLabel() {
        return ((TextView) activity.findViewById(R.id.syncLabel)).getText().toString();
    }

    @Test
    public void transportButtonsJumpPauseSlowAndRecord() {
        assertEquals("LIVE", syncLabel());

        tapButton(video.iPosBmp1);
        assertEquals("-00:15", syncLabel());
        assertEquals(100 - 100 * 15000 / player.getTotalDuration(), activity.m_seekbar.getProgress(), 1);

        tapButton(video.iPosBmp4);
        assertEquals("LIVE", syncLabel());

        tapButton(video.iPosBmp2);
        assertEquals(0, player.getSpeed());
        assertTrue(syncLabel().startsWith("PAUSE -00:0"));
        tapButton(video.iPosBmp2);
        assertEquals(100, player.getSpeed());

        tapButton(video.iPosBmp3);
        assertEquals(40, player.getSpeed());
        assertTrue(syncLabel().startsWith("SLOW -00:0"));
        tapButton(video.iPosBmp3);
        assertEquals(100, player.getSpeed());

        tapButton(video.iPosBmpRec);
        assertTrue(player.isRecording());
        assertTrue(player.getDebugExtraInfos().contains("record=" + android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES) + "/vogo-"));
        tapButton(video.iPosBmpRec);
        assertFalse(player.isRecording());
    }

    @Test
    public void seekBarDragAndSwipeMoveBackInTime() {
        SeekBar seekBar = activity.m_seekbar;
        activity.onStartTrackingTouch(seekBar);
        assertTrue(player.isScrolling());
        activity.onProgressChanged(seekBar, 50, true);
        activity.onStopTrackingTouch(seekBar);
        assertFalse(player.isScrolling());
        host.run(400);
        assertEquals(50, seekBar.getProgress(), 3);
        int desync = player.getLiveDesync();

        // A swipe to the left, 80 px at 160 dpi, goes 3 s further back.
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 400, 100, t, 0);
        touch(MotionEvent.ACTION_MOVE, 380, 100, t, 20);
        assertTrue(player.isScrolling());
        touch(MotionEvent.ACTION_MOVE, 300, 100, t, 40);
        touch(MotionEvent.ACTION_UP, 300, 100, t, 60);
        assertFalse(player.isScrolling());
        assertEquals(desync + 3000, player.getLiveDesync(), 100);

        // Holding the finger down scrubs too.
        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 400, 100, t, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(player.isScrolling());
        assertEquals(0, player.getSpeed());
        touch(MotionEvent.ACTION_UP, 400, 100, t, 200);
        assertEquals(100, player.getSpeed());
    }

    private void pinch(int action, long downTime, long delay, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 330 + (i == 0 ? -span : span) / 2;
            coords[i].y = 180;
        }
        video.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + delay, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsPanMovesAndDoubleTapResets() {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 230, 180, t, 0);
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 10, 200);
        pinch(MotionEvent.ACTION_MOVE, t, 20, 300);
        pinch(MotionEvent.ACTION_MOVE, t, 30, 400);
        pinch(MotionEvent.ACTION_MOVE, t, 40, 600);
        assertEquals(2f, player.getScaleFactor(), 0.01f);
        pinch(MotionEvent.ACTION_MOVE, t, 50, 1200);
        assertEquals(3f, player.getScaleFactor(), 0.01f);
        pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 60, 1200);
        touch(MotionEvent.ACTION_UP, 330, 180, t, 70);
        assertTrue(player.getDebugExtraInfos().contains("zoom=3.0 pan=0,0"));

        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 330, 180, t, 0);
        touch(MotionEvent.ACTION_MOVE, 300, 160, t, 20);
        touch(MotionEvent.ACTION_UP, 300, 160, t, 40);
        assertFalse(player.getDebugExtraInfos().contains("pan=0,0"));

        t = SystemClock.uptimeMillis() + 1000;
        touch(MotionEvent.ACTION_DOWN, 330, 180, t, 0);
        touch(MotionEvent.ACTION_UP, 330, 180, t, 50);
        touch(MotionEvent.ACTION_DOWN, 330, 180, t + 150, 0);
        touch(MotionEvent.ACTION_UP, 330, 180, t + 150, 50);
        assertEquals(1f, player.getScaleFactor(), 0f);
        assertTrue(player.getDebugExtraInfos().contains("zoom=1.0"));
    }

    @Test
    public void tapsToggleFullScreenWhenAllowedAndTheTransportHidesAfterFiveSeconds() {
        host.sendConfig(AndroidHost.CONFIG.replace("\"FullScreen\":false", "\"FullScreen\":true"));
        long t = SystemClock.uptimeMillis() + 1000;
        touch(MotionEvent.ACTION_DOWN, 330, 100, t, 0);
        touch(MotionEvent.ACTION_UP, 330, 100, t, 50);
        host.run(600);
        assertTrue(activity.m_bFullScreen);
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.SideBarID).getVisibility());
        assertFalse(video.m_bDisplayTransport);

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        touch(MotionEvent.ACTION_DOWN, 330, 100, t + 1000, 0);
        touch(MotionEvent.ACTION_UP, 330, 100, t + 1000, 50);
        Set<Thread> countdown = Thread.getAllStackTraces().keySet();
        countdown.removeAll(before);
        assertFalse(countdown.isEmpty());
        host.run(600);
        assertFalse(activity.m_bFullScreen);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.HeaderAppID).getVisibility());
        assertTrue(video.m_bDisplayTransport);

        host.run(4500);
        assertFalse(video.m_bDisplayTransport);
        assertTrue(activity.m_bFullScreen);
        // The countdown's timer thread ends with it.
        host.runUntil(() -> countdown.stream().noneMatch(Thread::isAlive), 1000);
    }
}
