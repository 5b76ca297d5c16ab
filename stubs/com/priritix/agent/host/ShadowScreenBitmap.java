// Part of the host stand-in (see HostMain.kt): Bitmap.wrapHardwareBuffer for the buffers of the
// host's screenshots (ShadowSystemAccessibilityService.takeScreenshot), which Robolectric's native
// graphics cannot read back.
package com.priritix.agent.host;

import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmap;

@Implements(value = Bitmap.class, minSdk = 26, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowScreenBitmap extends ShadowNativeBitmap {
    static final Map<HardwareBuffer, Bitmap> screens = new WeakHashMap<>();

    @Implementation
    protected static Bitmap nativeWrapHardwareBufferBitmap(HardwareBuffer buffer, long colorSpace) {
        Bitmap screen = screens.remove(buffer);
        return screen == null ? null : screen.copy(Bitmap.Config.ARGB_8888, false);
    }
}
