package com.priritix.agent

import android.app.Presentation
import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import java.net.URI
import java.util.Locale

class PririTixBrowserTab(base: Context) : ContextWrapper(base) {
    companion object {
        private fun allowedUrl(value: String): Boolean {
            return PririTixBrowserUrlPolicy.allowed(value, true)
        }

        // Same scheme (http/https only), host and effective port; URIs with user info never match.
        private fun sameOrigin(left: URI?, right: URI?): Boolean {
            // A null URI, or one without a scheme such as a relative reference, never matches.
            val leftScheme = left?.scheme?.lowercase(Locale.ROOT) ?: return false
            val rightScheme = right?.scheme?.lowercase(Locale.ROOT) ?: return false
            if (leftScheme !in setOf("http", "https") || leftScheme != rightScheme || left.rawUserInfo != null || right.rawUserInfo != null) return false
            // A URI with no parsed host has a null host and never matches.
            val leftHost = left.host ?: return false
            val rightHost = right.host ?: return false
            val leftPort = if (left.port >= 0) left.port else if (leftScheme == "https") 443 else 80
            val rightPort = if (right.port >= 0) right.port else if (rightScheme == "https") 443 else 80
            // Host names are compared without regard to case.
            return leftHost.equals(rightHost, ignoreCase = true) && leftPort == rightPort
        }
    }

    var activity: PririTixBrowserActivity? = null
    /**
     * Volatile, so a change made on one thread is seen by readers on others without locking.
     */
    @Volatile var generation: Int = 0

    private data class DownloadRequest(val method: String, val generation: Int)

    private data class HistoryDestination(
        val sourceIndex: Int,
        val targetIndex: Int,
        val size: Int,
        val url: String,
        val originalUrl: String?,
    )

    internal data class CaptureRendering(
        val id: String,
        val action: Action,
        val view: WebView,
        val binder: android.os.IBinder?,
        val document: String,
        val nonce: String,
        val url: String,
        val owner: PririTixBrowserActivity?,
        val parent: ViewGroup?,
        val index: Int,
        val layout: ViewGroup.LayoutParams?,
        val context: Context,
        val width: Int,
        val height: Int,
        val preRaster: Boolean,
        var reader: ImageReader? = null,
        var display: VirtualDisplay? = null,
        var presentation: Presentation? = null,
        var root: FrameLayout? = null,
        var reparented: Boolean = false,
        var layoutObserver: ViewTreeObserver? = null,
        var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null,
    )

}
