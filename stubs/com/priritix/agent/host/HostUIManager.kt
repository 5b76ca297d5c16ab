// Part of the host stand-in (see HostMain.kt): what React Native's UI manager does for the app's
// code, resolving a React tag to the view created under it, and an event dispatcher that prints
// each event sent to JS.
package com.priritix.agent.host

import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.UIManagerListener
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.annotations.UnstableReactNativeAPI
import com.facebook.react.uimanager.events.BatchEventDispatchedListener
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherListener
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import com.facebook.react.uimanager.events.TouchEvent

@OptIn(UnstableReactNativeAPI::class)
class HostUIManager(private val out: (String) -> Unit) : UIManager {
  val views = mutableMapOf<Int, View>()

  override val eventDispatcher: EventDispatcher = object : EventDispatcher {
    // React Native's dispatcher queues events and may coalesce them before they reach JS. This one
    // prints each event at once, so none is merged or delayed.
    override fun dispatchEvent(event: Event<*>) {
      val emitter = object : RCTModernEventEmitter {
        override fun receiveEvent(surfaceId: Int, targetTag: Int, eventName: String, params: WritableMap?) =
          out("event $eventName $targetTag ${toJson(params)}")

        override fun receiveEvent(
          surfaceId: Int,
          targetTag: Int,
          eventName: String,
          canCoalesceEvent: Boolean,
          customCoalesceKey: Int,
          params: WritableMap?,
          category: Int,
        ) = receiveEvent(surfaceId, targetTag, eventName, params)

        override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) =
          receiveEvent(-1, targetTag, eventName, params)

        // Touch events are dropped here rather than sent to JS.
        override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) = Unit

        override fun receiveTouches(event: TouchEvent) = Unit
      }
      @Suppress("DEPRECATION")
      event.dispatchModern(emitter)
    }

    override fun dispatchAllEvents() = Unit
    override fun addListener(listener: EventDispatcherListener) = Unit
    override fun removeListener(listener: EventDispatcherListener) = Unit
    override fun addBatchEventDispatchedListener(listener: BatchEventDispatchedListener) = Unit
    override fun removeBatchEventDispatchedListener(listener: BatchEventDispatchedListener) = Unit
    override fun registerEventEmitter(uiManagerType: Int, eventEmitter: RCTEventEmitter) = Unit
    override fun registerEventEmitter(uiManagerType: Int, eventEmitter: RCTModernEventEmitter) = Unit
    override fun unregisterEventEmitter(uiManagerType: Int) = Unit
    override fun onCatalystInstanceDestroyed() = Unit
  }

  override fun resolveView(reactTag: Int): View? = views[reactTag]

  /**
   * Root views and surfaces cannot be started with this stub; both calls throw where React Native
   * would create one.
   */
  override fun <T : View?> addRootView(rootView: T, initialProps: WritableMap?): Int =
    throw UnsupportedOperationException()

  override fun <T : View?> startSurface(
    rootView: T,
    moduleName: String,
    initialProps: WritableMap?,
    widthMeasureSpec: Int,
    heightMeasureSpec: Int,
  ): Int = throw UnsupportedOperationException()

  override fun stopSurface(surfaceId: Int) = Unit
  override fun updateRootLayoutSpecs(rootViewTag: Int, widthMeasureSpec: Int, heightMeasureSpec: Int, offsetX: Int, offsetY: Int) = Unit
  /**
   * Commands are ignored here, while React Native hands them to the view's manager.
   */
  override fun dispatchCommand(reactTag: Int, commandId: Int, commandArgs: ReadableArray?) = Unit
  override fun dispatchCommand(reactTag: Int, commandId: String, commandArgs: ReadableArray?) = Unit
  override fun synchronouslyUpdateViewOnUIThread(reactTag: Int, props: ReadableMap?) = Unit
  override fun sendAccessibilityEvent(reactTag: Int, eventType: Int) = Unit
  override fun addUIManagerEventListener(listener: UIManagerListener?) = Unit
  override fun removeUIManagerEventListener(listener: UIManagerListener?) = Unit
  override fun receiveEvent(reactTag: Int, eventName: String, event: WritableMap?) = Unit
  override fun receiveEvent(surfaceId: Int, reactTag: Int, eventName: String, event: WritableMap?) = Unit
  override fun resolveCustomDirectEventName(eventName: String): String? = eventName
  override fun initialize() = Unit
  override fun invalidate() = Unit
  override fun markActiveTouchForTag(surfaceId: Int, reactTag: Int) = Unit
  override fun sweepActiveTouchForTag(surfaceId: Int, reactTag: Int) = Unit
  override fun profileNextBatch() = Unit
  override val performanceCounters: Map<String, Long> = emptyMap()
}
