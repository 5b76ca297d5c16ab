/*
 * Locks each single-finger touch to one axis, so horizontal drags stay with the web view and
 * vertical drags go to the parent. ACTION_DOWN stores a copy of the event and enters PENDING. A
 * move past the touch slop then settles HORIZONTAL or VERTICAL, and the first horizontal event
 * reports a React native gesture start. finishTouch resets this state on up, cancel, unhandled
 * events, exceptions, detach and destroy.
 */
package com.priritix.agent

import android.view.MotionEvent
import android.view.ViewConfiguration
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.NativeGestureUtil
import com.reactnativecommunity.webview.RNCWebView
import kotlin.math.abs
import kotlin.math.max

class PririTixFormulaWebView(context: ThemedReactContext) : RNCWebView(context) {
  private enum class TouchAxis {
    IDLE,
    PENDING,
    HORIZONTAL,
    VERTICAL
  }

  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private var touchStart: MotionEvent? = null
  private var touchAxis = TouchAxis.IDLE
  private var nativeGestureStarted = false

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
      finishTouch()
      // The copy is owned here and recycled only in finishTouch, which runs just before so that a
      // gesture left open without an up event still releases its copy.
      touchStart = MotionEvent.obtain(event)
      touchAxis = TouchAxis.PENDING
    } else if (touchAxis == TouchAxis.PENDING) {
      val start = touchStart
      // A second pointer or a changed pointer id ends axis detection and hands the rest of the
      // gesture to the parent as vertical.
      if (start == null || event.pointerCount != 1 || event.getPointerId(0) != start.getPointerId(0)) {
        touchAxis = TouchAxis.VERTICAL
      } else if (event.actionMasked == MotionEvent.ACTION_MOVE) {
        val deltaX = abs(event.rawX - start.rawX)
        val deltaY = abs(event.rawY - start.rawY)
        // With a slop of 16, a move of dx 20 and dy 10 gives HORIZONTAL. A move of dx 10 and dy 10
        // stays PENDING. Equal deltas past the slop choose VERTICAL.
        if (max(deltaX, deltaY) > touchSlop) {
          touchAxis = if (deltaX > deltaY) TouchAxis.HORIZONTAL else TouchAxis.VERTICAL
        }
      }
    }

    return try {
      val allowHorizontalGesture = touchAxis == TouchAxis.PENDING || touchAxis == TouchAxis.HORIZONTAL
      if (touchAxis != TouchAxis.IDLE) {
        parent?.requestDisallowInterceptTouchEvent(allowHorizontalGesture)
      }
      if (touchAxis == TouchAxis.HORIZONTAL && !nativeGestureStarted) {
        nativeGestureStarted = true
        NativeGestureUtil.notifyNativeGestureStarted(this, event)
      }
      super.dispatchTouchEvent(event)
    } catch (exception: Throwable) {
      finishTouch(event)
      throw exception
    }.also { handled ->
      if (
        !handled ||
        event.actionMasked == MotionEvent.ACTION_UP ||
        event.actionMasked == MotionEvent.ACTION_CANCEL
      ) {
        finishTouch(event)
      }
    }
  }

  override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    // A child's request cannot override a settled or pending axis; only IDLE passes its value
    // through.
    val effectiveDisallowIntercept = when (touchAxis) {
      TouchAxis.PENDING,
      TouchAxis.HORIZONTAL -> true
      TouchAxis.VERTICAL -> false
      TouchAxis.IDLE -> disallowIntercept
    }
    super.requestDisallowInterceptTouchEvent(effectiveDisallowIntercept)
  }

  private fun finishTouch(event: MotionEvent? = null) {
    val start = touchStart
    if (touchAxis == TouchAxis.IDLE && start == null && !nativeGestureStarted) return

    val shouldNotifyEnded = nativeGestureStarted
    nativeGestureStarted = false
    touchStart = null
    touchAxis = TouchAxis.IDLE

    try {
      val notificationEvent = event
        ?: start?.also { it.action = MotionEvent.ACTION_CANCEL }
      if (shouldNotifyEnded && notificationEvent != null) {
        NativeGestureUtil.notifyNativeGestureEnded(this, notificationEvent)
      }
    } finally {
      start?.recycle()
      parent?.requestDisallowInterceptTouchEvent(false)
    }
  }

  override fun onDetachedFromWindow() {
    try {
      finishTouch()
    } finally {
      super.onDetachedFromWindow()
    }
  }

  override fun destroy() {
    try {
      finishTouch()
    } finally {
      super.destroy()
    }
  }
}
