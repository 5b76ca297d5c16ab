/*
 * Waits, on each layout pass of the tab's WebView, until the view is visible and laid out at the
 * size the capture recorded. It then detaches itself and passes the request to the tab's dom step.
 * A size mismatch is an error only once a root exists.
 */
package com.priritix.agent

import android.view.View
import android.view.ViewTreeObserver

internal class CaptureLayoutListener(
    private val rendering: PririTixBrowserTab.CaptureRendering,
    private val tab: PririTixBrowserTab,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val requestId = rendering.id

        // Ignore passes for a request that was replaced, cancelled or no longer pending with this
        // action, or after the tab is destroyed.
        if (tab.captureRendering !== rendering ||
            tab.pending[requestId] !== rendering.action ||
            requestId in tab.cancelled ||
            tab.destroyed
        ) {
            return
        }
        if (!tab.captureRenderingCurrent(rendering)) {
            tab.respond(requestId, error = "browser_visual_stale")
            return
        }

        if (!tab.webView.isAttachedToWindow || !tab.webView.isShown ||
            tab.webView.windowVisibility != View.VISIBLE
        ) {
            if (rendering.root == null) {
                tab.resumeCaptureRendering(rendering)
            }

            return
        }
        // A pending layout or a zero size means another pass will follow, so wait for it.
        if (tab.webView.isLayoutRequested ||
            tab.webView.width <= 0 ||
            tab.webView.height <= 0
        ) {
            return
        }
        if (tab.webView.width != rendering.width || tab.webView.height != rendering.height) {
            if (rendering.root == null) {
                tab.resumeCaptureRendering(rendering)
            } else {
                tab.respond(requestId, error = "browser_visual_capture_invalid")
            }
        } else {
            // Prefer the observer recorded at registration, because the view's current observer
            // may be a different one.
            val observer = rendering.layoutObserver?.takeIf { it.isAlive } ?: tab.webView.viewTreeObserver

            if (observer.isAlive) {
                observer.removeOnGlobalLayoutListener(this)
            }

            rendering.layoutObserver = null
            rendering.layoutListener = null
            tab.dom(requestId)
        }
    }
}
