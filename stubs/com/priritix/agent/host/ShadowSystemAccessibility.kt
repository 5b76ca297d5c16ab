// Part of the host stand-in (see HostMain.kt): what Android's accessibility system does for a
// connected service, where Robolectric records the calls but does not carry them out. The active
// window is the topmost window the host shows (HostPhone.topWindow), read through the views' own
// accessibility nodes; dispatched gestures are replayed on it as touch events; a screenshot is that
// window drawn into a bitmap; events that the app's views send reach the connected service.
package com.priritix.agent.host

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.PathMeasure
import android.hardware.HardwareBuffer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityManager
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowAccessibilityService

@Implements(AccessibilityService::class)
class ShadowSystemAccessibilityService : ShadowAccessibilityService() {
  /** The root node of the topmost window, queried from the app's views as the system would. */
  @Implementation
  override fun getRootInActiveWindow(): AccessibilityNodeInfo? {
    val root = HostPhone.topWindow() ?: return null
    return root.createAccessibilityNodeInfo().apply { setQueryFromAppProcessEnabled(root, true) }
  }

  /** Replays each stroke on the topmost window as touch events, then reports it completed. */
  @Implementation
  override fun dispatchGesture(
    gesture: GestureDescription,
    callback: AccessibilityService.GestureResultCallback?,
    handler: Handler?,
  ): Boolean {
    val root = HostPhone.topWindow() ?: return false
    val down = SystemClock.uptimeMillis()
    for (index in 0 until gesture.strokeCount) {
      val stroke = gesture.getStroke(index)
      val measure = PathMeasure(stroke.path, false)
      val steps = (stroke.duration / FRAME_MS).toInt().coerceAtLeast(1)
      val point = FloatArray(2)
      for (step in 0..steps) {
        measure.getPosTan(measure.length * step / steps, point, null)
        val action = when (step) {
          0 -> MotionEvent.ACTION_DOWN
          steps -> MotionEvent.ACTION_UP
          else -> MotionEvent.ACTION_MOVE
        }
        val event = MotionEvent.obtain(down, down + stroke.startTime + step * FRAME_MS, action, point[0], point[1], 0)
        root.dispatchTouchEvent(event)
        event.recycle()
      }
    }
    (handler ?: Handler(Looper.getMainLooper())).post { callback?.onCompleted(gesture) }
    return true
  }

  /** The topmost window drawn into a bitmap, handed over as the system's hardware buffer. */
  @Implementation
  override fun takeScreenshot(displayId: Int, executor: Executor, callback: AccessibilityService.TakeScreenshotCallback) {
    val root = HostPhone.topWindow()
    if (root == null) {
      executor.execute { callback.onFailure(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR) }
      return
    }
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val buffer = HardwareBuffer.create(bitmap.width, bitmap.height, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_CPU_READ_OFTEN or HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)
    ShadowScreenBitmap.screens[buffer] = bitmap
    val result = AccessibilityService.ScreenshotResult::class.java
      .getDeclaredConstructor(HardwareBuffer::class.java, ColorSpace::class.java, Long::class.javaPrimitiveType)
      .apply { isAccessible = true }
      .newInstance(buffer, ColorSpace.get(ColorSpace.Named.SRGB), SystemClock.elapsedRealtimeNanos())
    executor.execute { callback.onSuccess(result) }
  }

  private companion object {
    const val FRAME_MS = 16L
  }
}

/** Sends what the app's views report to the connected service, with the view as its source. */
@Implements(AccessibilityManager::class)
class ShadowSystemAccessibilityManager : ShadowAccessibilityManager() {
  @Implementation
  override fun sendAccessibilityEvent(event: AccessibilityEvent) {
    super.sendAccessibilityEvent(event)
    val service = HostPhone.accessibility ?: return
    // Android stamps each event as it dispatches it.
    val copy = AccessibilityEvent(event).apply { eventTime = SystemClock.uptimeMillis() }
    Shadow.extract<ShadowAccessibilityRecord>(event).sourceRoot?.let { view ->
      val source = view.createAccessibilityNodeInfo()
      Shadow.extract<ShadowAccessibilityRecord>(copy).apply {
        setSourceNode(source)
        setWindowId(source.windowId)
      }
    }
    Handler(Looper.getMainLooper()).post { service.onAccessibilityEvent(copy) }
  }
}
