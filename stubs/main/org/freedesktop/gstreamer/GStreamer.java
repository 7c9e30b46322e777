/*
 * Stand-in for org.freedesktop.gstreamer.GStreamer, the class of GStreamer's Android SDK that
 * initializes GStreamer for an application. No registry serves that SDK, and the native engine it
 * prepares is stood in for by stubs/test/com/braderel/stubs/ShadowJNILoader, so there is nothing
 * to initialize here.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public class GStreamer {
    public static void init(Context context) throws Exception {
    }
}
