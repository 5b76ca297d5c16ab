// Robolectric shadow, part of the device stand-in (see DeviceAdbDaemon.kt): the shell user's
// UiAutomation. Android's accessibility manager accepts the helper's connection (Robolectric has
// none to register with), and a screenshot draws the app's visible windows into a bitmap of the
// display (Robolectric's own needs a newer JDK than 17).
package com.priritix.agent.host;

import android.app.UiAutomation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManagerGlobal;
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
  protected Bitmap takeScreenshot() {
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
