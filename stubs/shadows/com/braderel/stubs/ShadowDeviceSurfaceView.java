// Stands in for a device's SurfaceView compositor side: Robolectric's own holder gives a null Surface and
// never reports the surface. Here the holder always gives a Surface, and once the view is attached and laid
// out with a non-empty size it reports surfaceCreated (once) then surfaceChanged(RGBA_8888, w, h) after
// each layout that changed the size, and surfaceDestroyed when the view leaves its window.
package com.braderel.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class ShadowDeviceSurfaceView extends ShadowSurfaceView {
  @RealObject private SurfaceView surfaceView;
  private final DeviceHolder holder = new DeviceHolder();

  @Override
  @Implementation
  protected SurfaceHolder getHolder() { return holder; }

  public DeviceHolder getDeviceHolder() { return holder; }

  /** View.layout() calls setFrame on every layout pass, with the new bounds. */
  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    boolean changed = reflector(SurfaceViewReflector.class, surfaceView).setFrame(left, top, right, bottom);
    int w = right - left, h = bottom - top;
    if (w > 0 && h > 0 && surfaceView.isAttachedToWindow()) holder.report(w, h);
    return changed;
  }

  @Implementation
  protected void onDetachedFromWindow() {
    reflector(SurfaceViewReflector.class, surfaceView).onDetachedFromWindow();
    holder.destroy();
  }

  @ForType(SurfaceView.class)
  interface SurfaceViewReflector {
    @Direct boolean setFrame(int left, int top, int right, int bottom);
    @Direct void onDetachedFromWindow();
  }

  /** The holder of a device's SurfaceView: one Surface for the view's lifetime, callbacks kept in order. */
  public static class DeviceHolder implements SurfaceHolder {
    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
    private Surface surface;
    private boolean created, creating;
    private int width = -1, height = -1, format = PixelFormat.RGBA_8888, fixedW, fixedH;

    void report(int w, int h) {
      if (fixedW > 0 && fixedH > 0) { w = fixedW; h = fixedH; }
      if (created && w == width && h == height) return;
      width = w; height = h;
      creating = true;
      try {
        if (!created) { created = true; for (Callback c : callbacks) c.surfaceCreated(this); }
        for (Callback c : callbacks) c.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
      } finally { creating = false; }
    }

    void destroy() {
      if (!created) return;
      created = false; width = height = -1;
      for (Callback c : callbacks) c.surfaceDestroyed(this);
    }

    public boolean isCreated() { return created; }
    @Override public void addCallback(Callback c) { callbacks.addIfAbsent(c); }
    @Override public void removeCallback(Callback c) { callbacks.remove(c); }
    @Override public boolean isCreating() { return creating; }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int w, int h) { fixedW = w; fixedH = h; }
    @Override public void setSizeFromLayout() { fixedW = fixedH = 0; }
    @Override public void setFormat(int f) { format = f; }
    @Override public void setKeepScreenOn(boolean screenOn) { }
    @Override public Canvas lockCanvas() { return lockCanvas(null); }
    @Override public Canvas lockCanvas(Rect dirty) { return created ? getSurface().lockCanvas(dirty) : null; }
    @Override public void unlockCanvasAndPost(Canvas canvas) { getSurface().unlockCanvasAndPost(canvas); }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, Math.max(width, 0), Math.max(height, 0)); }
    public int getFormat() { return format; }

    @Override public synchronized Surface getSurface() {
      if (surface == null) surface = new Surface(new SurfaceTexture(false));
      return surface;
    }
  }
}
