/*
 * Exposes PririTixIntelligenceOverlayView to React Native under the name
 * "PririTixIntelligenceOverlay". Every child add, count, lookup and removal goes to the view's
 * reactChildren container rather than the overlay itself. Each prop batch ends with a scheduled
 * refresh, and a dropped view is disposed.
 */
package com.priritix.agent

import android.view.View
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class PririTixIntelligenceOverlayManager : ViewGroupManager<PririTixIntelligenceOverlayView>() {
  override fun getName(): String = NAME

  override fun createViewInstance(context: ThemedReactContext): PririTixIntelligenceOverlayView =
    PririTixIntelligenceOverlayView(context)

  /**
   * The overlay stays active when JavaScript omits the prop.
   */
  @ReactProp(name = "active", defaultBoolean = true)
  fun setActive(view: PririTixIntelligenceOverlayView, active: Boolean) {
    view.setOverlayActive(active)
  }

  /**
   * All five child methods must address reactChildren, or React's child indices would stop
   * matching the actual views.
   */
  override fun addView(parent: PririTixIntelligenceOverlayView, child: View, index: Int) {
    parent.reactChildren.addView(child, index)
  }

  override fun getChildCount(parent: PririTixIntelligenceOverlayView): Int = parent.reactChildren.childCount

  override fun getChildAt(parent: PririTixIntelligenceOverlayView, index: Int): View =
    parent.reactChildren.getChildAt(index)

  override fun removeViewAt(parent: PririTixIntelligenceOverlayView, index: Int) {
    parent.reactChildren.removeViewAt(index)
  }

  override fun removeAllViews(parent: PririTixIntelligenceOverlayView) {
    parent.reactChildren.removeAllViews()
  }

  /**
   * Refreshing once after the whole transaction avoids one refresh per changed prop.
   */
  override fun onAfterUpdateTransaction(view: PririTixIntelligenceOverlayView) {
    super.onAfterUpdateTransaction(view)
    view.scheduleRefresh()
  }

  override fun onDropViewInstance(view: PririTixIntelligenceOverlayView) {
    view.dispose()
    super.onDropViewInstance(view)
  }

  /**
   * Native "topViewportChange" events reach the JavaScript onViewportChange prop as direct events,
   * not bubbling ones.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    mutableMapOf(
      "topViewportChange" to mapOf("registrationName" to "onViewportChange"),
    )

  private companion object {
    const val NAME = "PririTixIntelligenceOverlay"
  }
}
