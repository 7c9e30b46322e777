package com.braderel.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import com.braderel.playerlib.AndroidHost;
import com.braderel.playerlib.PlayerService;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part and no more. A Cordova app's activity loads the plugin and calls
 * "open"; Android (Robolectric) then starts what the program asks for, on a device connected to
 * the Wi-Fi network "VenueWiFi", for start.seconds (default 15), and the screen shown is saved as
 * target/start.png. start.qualifiers adds device qualifiers, e.g. "ja" for a Japanese device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PlayerStart {

    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers("+" + qualifiers);
        }
        AndroidHost host = new AndroidHost().connectWifi("VenueWiFi", "02:00:00:00:00:01", -50);
        host.loadCordovaPlugin().execute("open", new JSONArray(), new CallbackContext("open", null));
        host.run(Long.getLong("start.seconds", 15) * 1000);

        Activity shown = host.activities.get(host.activities.size() - 1).get();
        View root = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(shown.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen shown: " + shown.getClass().getSimpleName() + ", saved as " + png.getAbsolutePath());

        if (PlayerService.getPlayerService() != null) {
            PlayerService.stop(host.app);
            host.run(500);
        }
    }
}
