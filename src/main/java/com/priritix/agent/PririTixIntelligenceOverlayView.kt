/*
 * Hosts React children in one full-size inner FrameLayout and reports that area's size to JS and
 * to PririTixIntelligencePresentation. Layout changes and callers of scheduleRefresh post one
 * coalesced refresh on the main looper. The refresh converts pixels to dp, sends a viewport event
 * only while active and only when the size differs from the last one sent, and records the
 * geometry on every run. setOverlayActive hides the children without removing them. dispose
 * cancels any pending refresh and records a final detached state, after which scheduleRefresh and
 * refresh do nothing.
 */
package com.priritix.agent

import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * The "PririTixIntelligenceOverlay" view: keeps its React children inline in reactChildren, tells
 * JS the viewport they have (onViewportChange) each time it changes, and records the settled
 * geometry through PririTixIntelligencePresentation.
 */
class PririTixIntelligenceOverlayView(private val reactContext: ThemedReactContext) : FrameLayout(reactContext) {
  val reactChildren = FrameLayout(reactContext)
  private val handler = Handler(Looper.getMainLooper())
  private val refreshTask = Runnable { refresh() }
  private var active = true
  private var disposed = false
  /**
   * Holds the last "W x H" dp string sent to JS; it is null until then, so the first active
   * refresh always emits.
   */
  private var emitted: String? = null

  init {
    addView(reactChildren, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  fun setOverlayActive(active: Boolean) {
    this.active = active
    // INVISIBLE rather than GONE keeps the children in layout while suspended.
    reactChildren.visibility = if (active) VISIBLE else INVISIBLE
  }

  /**
   * One refresh runs after the current batch of changes.
   */
  fun scheduleRefresh() {
    if (disposed) return
    // Removing before posting leaves at most one pending refresh, so many changes in one frame
    // cause a single refresh.
    handler.removeCallbacks(refreshTask)
    handler.post(refreshTask)
  }

  fun dispose() {
    disposed = true
    handler.removeCallbacks(refreshTask)
    PririTixIntelligencePresentation.record(context, geometry("detached", "disposed"), "detached")
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // The children always fill the whole view, in this view's own coordinates.
    reactChildren.layout(0, 0, right - left, bottom - top)
    if (changed) scheduleRefresh()
  }

  private fun refresh() {
    if (disposed) return
    val density = resources.displayMetrics.density
    // For example, 1080 px at density 2.75 is 392.7 and rounds to 393 dp.
    val width = (width / density).roundToInt()
    val height = (height / density).roundToInt()
    val viewport = "$width x $height"
    // While inactive nothing is sent and emitted is left unchanged, so becoming active again at
    // the same size sends no new event.
    val emit = active && viewport != emitted
    if (emit) {
      emitted = viewport
      val data = Arguments.createMap().apply {
        putInt("width", width)
        putInt("height", height)
        putBoolean("active", active)
      }
      UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
        ?.dispatchEvent(PririTixIntelligenceViewportEvent(UIManagerHelper.getSurfaceId(reactContext), id, data))
    }
    val state = if (active) "inline" else "suspended"
    // Runs on every refresh, whether or not an event was sent, with viewport_emitted telling
    // which.
    PririTixIntelligencePresentation.record(context, geometry(state, if (active) "none" else "idle").put("viewport_emitted", emit), state)
  }

  /**
   * Pixel sizes are raw, and the dp values here are unrounded floats, unlike the rounded ints sent
   * to JS.
   */
  private fun geometry(state: String, reason: String): JSONObject {
    val density = resources.displayMetrics.density
    return JSONObject()
      .put("schema", 1).put("platform", "android").put("state", state).put("reason", reason)
      .put("content_parent", "inline").put("overlay_active", active).put("inline_present", true)
      .put("content_attached", reactChildren.isAttachedToWindow)
      .put("viewport_width_px", width).put("viewport_height_px", height)
      .put("viewport_width_dp", width / density).put("viewport_height_dp", height / density)
  }
}
