// Robolectric shadow, part of the device stand-in (see DeviceAdbDaemon.kt): the shell user's
// UiAutomation. Android's accessibility manager accepts the helper's connection (Robolectric has
// none to register with); a screenshot draws the app's visible windows into a bitmap of the display
// (Robolectric's own needs a newer JDK than 17). The window query, injected input and screenshot
// are served on the UI thread, as the system serves a caller in another process (Robolectric's run
// on the calling thread).
package com.priritix.agent.host;

import android.app.UiAutomation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityNodeInfo;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowUiAutomation;

@Implements(UiAutomation.class)
public class ShadowShellUiAutomation extends ShadowUiAutomation {
  @Implementation
  protected void connect(int flags) {}

  @Implementation
  @Override
  protected AccessibilityNodeInfo getRootInActiveWindow() {
    return onMain(super::getRootInActiveWindow);
  }

  @Implementation
  @Override
  protected boolean injectInputEvent(InputEvent event, boolean sync) {
    return onMain(() -> super.injectInputEvent(event, sync));
  }

  private static <T> T onMain(Callable<T> call) {
    FutureTask<T> task = new FutureTask<>(call);
    if (Looper.myLooper() == Looper.getMainLooper()) task.run();
    else new Handler(Looper.getMainLooper()).post(task);
    try {
      return task.get();
    } catch (ExecutionException error) {
      if (error.getCause() instanceof RuntimeException) throw (RuntimeException) error.getCause();
      throw new IllegalStateException(error.getCause());
    } catch (InterruptedException error) {
      throw new IllegalStateException(error);
    }
  }

  @Implementation
  @Override
  protected Bitmap takeScreenshot() {
    return onMain(ShadowShellUiAutomation::drawWindows);
  }

  private static Bitmap drawWindows() {
    Point size = new Point();
    ShadowDisplay.getDefaultDisplay().getRealSize(size);
    Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.BLACK);
    WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
    for (String name : windows.getViewRootNames()) {
      View root = windows.getRootView(name);
      if (root == null || !root.isShown()) continue;
      int[] location = new int[2];
      root.getLocationOnScreen(location);
      canvas.save();
      canvas.translate(location[0], location[1]);
      root.draw(canvas);
      canvas.restore();
    }
    return bitmap;
  }
}
