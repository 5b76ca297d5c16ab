package com.priritix.agent

import android.app.Presentation
import android.content.Context
import android.content.ContextWrapper
import android.content.MutableContextWrapper
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

internal class PririTixBrowserTab(base: Context) : ContextWrapper(base) {
    private lateinit var wrapper: MutableContextWrapper
    private val service = base as PririTixBrowserSessionService
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var generation = 0
    private val pending = LinkedHashMap<String, Action>()
    private var lastDocumentId: String? = null
    private var lastDocumentNonce: String? = null
    private var activity: PririTixBrowserActivity? = null
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    private val requestDeadlines = HashMap<String, Long>()
    private var captureRendering: CaptureRendering? = null
    @Volatile private var destroyed = false

    private fun prepareCaptureRendering(id: String) {
        val action = pending[id] ?: return
        val view = webView
        val originalParent = view.parent as? ViewGroup
        val rendering = CaptureRendering(
            id,
            action,
            view,
            client?.binder,
            lastDocumentId,
            lastDocumentNonce,
            view.url.orEmpty(),
            activity,
            originalParent,
            originalParent?.indexOfChild(view) ?: -1,
            view.layoutParams,
            wrapper.baseContext,
            view.width,
            view.height,
            view.settings.offscreenPreRaster
        )
        captureRendering = rendering
        try {
            // ImageReader and the virtual display both need positive dimensions, so a view not yet
            // measured cannot be captured.
            if (rendering.width <= 0 || rendering.height <= 0) error("browser_visual_capture_invalid")
            if (activity?.hasFullscreenVideo(view) == true) error("browser_fullscreen_capture_unavailable")
            if (
                view.isAttachedToWindow && view.isShown && view.windowVisibility == View.VISIBLE
            ) {
                // A pending layout may still change the size, so the DOM step waits for it.
                if (view.isLayoutRequested) awaitCaptureLayout(rendering) else dom(id)
                return
            }
            // The view is not on screen: render it on a private virtual display instead.
            val reader = ImageReader.newInstance(
                rendering.width, rendering.height, PixelFormat.RGBA_8888, 2
            )
            rendering.reader = reader
            // The reader holds at most two images, so each frame is acquired and closed at once;
            // otherwise the buffers fill and the display stops producing frames.
            reader.setOnImageAvailableListener({ source ->
                runCatching { source.acquireLatestImage()?.close() }
            }, handler)
            // OWN_CONTENT_ONLY keeps other screens from being mirrored onto this display;
            // PRESENTATION lets a Presentation window be placed on it.
            val display = (service.getSystemService(DISPLAY_SERVICE) as DisplayManager)
                .createVirtualDisplay(
                    "PririTix browser rendering", rendering.width, rendering.height,
                    resources.displayMetrics.densityDpi, reader.surface,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                        or DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION
                ) ?: error("browser_capture_failed")
            rendering.display = display
            val presentation = Presentation(
                service, display.display, android.R.style.Theme_Material_Light_NoActionBar
            )
            rendering.presentation = presentation
            presentation.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = presentation.window ?: error("browser_capture_failed")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val root = FrameLayout(presentation.context)
            rendering.root = root
            presentation.setContentView(
                root, ViewGroup.LayoutParams(rendering.width, rendering.height)
            )
            // A view can have only one parent, so it is detached before being added to root. The
            // reparented flag is set straight after, so release still restores it if addView
            // fails.
            originalParent?.removeView(view)
            rendering.reparented = true
            // Points the web view's context at the presentation so it uses the virtual display's
            // window and metrics; release puts back the saved base context.
            wrapper.baseContext = presentation.context
            // Keeps rasterizing while off the physical screen; the original value is kept in the
            // rendering and restored on release.
            view.settings.offscreenPreRaster = true
            root.addView(view, FrameLayout.LayoutParams(rendering.width, rendering.height))
            // Registered before show so the first layout at capture size is not missed.
            awaitCaptureLayout(rendering)
            presentation.show()
            window.setLayout(rendering.width, rendering.height)
            view.onResume()
            view.requestLayout()
            view.invalidate()
        } catch (throwable: Throwable) {
            // Errors other than OutOfMemoryError propagate. An OOM, for example while allocating
            // image buffers, is reported like any other failure.
            if (throwable !is Exception && throwable !is OutOfMemoryError) throw throwable
            respond(
                id, null,
                if (throwable.message == "browser_fullscreen_capture_unavailable") {
                    throwable.message
                } else {
                    "browser_capture_failed"
                }
            )
        }
    }

    private fun awaitCaptureLayout(rendering: CaptureRendering) {
        // Waits until the web view has been laid out at the capture size, then continues with the DOM step.
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!captureRenderingCurrent(rendering)) return
                if (
                    webView.isLayoutRequested ||
                    webView.width != rendering.width || webView.height != rendering.height
                ) return
                // Reparenting can leave the observer taken at registration dead, so the view's
                // current observer is used instead.
                val observer = rendering.layoutObserver?.takeIf { it.isAlive }
                    ?: webView.viewTreeObserver
                if (observer.isAlive) observer.removeOnGlobalLayoutListener(this)
                rendering.layoutListener = null
                dom(rendering.id)
            }
        }
        rendering.layoutListener = listener
        rendering.layoutObserver = webView.viewTreeObserver
        webView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private fun captureRenderingCurrent(rendering: CaptureRendering): Boolean {
        if (
            captureRendering !== rendering ||
            destroyed ||
            webView !== rendering.view ||
            pending[rendering.id] !== rendering.action ||
            rendering.id in cancelled ||
            generation != rendering.action.generation ||
            client?.binder != rendering.binder ||
            lastDocumentId != rendering.document ||
            lastDocumentNonce != rendering.nonce ||
            webView.url != rendering.url ||
            activity !== rendering.owner ||
            (rendering.root != null && webView.parent !== rendering.root)
        ) {
            return false
        }
        val deadline = requestDeadlines[rendering.id]
        // A request without a deadline never expires here.
        return deadline == null || SystemClock.elapsedRealtime() < deadline
    }

    private fun resumeCaptureRendering(rendering: CaptureRendering) {
        // Tears down the current rendering, then retries on a later loop turn. A retry is skipped
        // if another rendering has started, and answered as stale if the page or session changed.
        releaseCaptureRendering(rendering.id)
        handler.post {
            if (
                destroyed || pending[rendering.id] !== rendering.action ||
                rendering.id in cancelled || captureRendering != null
            ) {
                return@post
            }
            if (
                generation != rendering.action.generation || client?.binder != rendering.binder ||
                lastDocumentId != rendering.document || lastDocumentNonce != rendering.nonce ||
                webView !== rendering.view || webView.url != rendering.url
            ) {
                respond(rendering.id, null, "browser_visual_stale")
                return@post
            }
            prepareCaptureRendering(rendering.id)
        }
    }

    private fun releaseCaptureRendering(id: String) {
        val rendering = captureRendering ?: return
        // A release for another request must not tear down the active rendering.
        if (rendering.id != id) return
        captureRendering = null
        rendering.layoutListener?.let { listener ->
            runCatching {
                val observer = rendering.layoutObserver?.takeIf { it.isAlive }
                    ?: rendering.view.viewTreeObserver
                if (observer.isAlive) observer.removeOnGlobalLayoutListener(listener)
            }
        }
        rendering.root?.let { root ->
            val restore = rendering.parent
            // Restores only a view that is still in the capture root or was detached by it; a view
            // already moved elsewhere is left alone.
            if (
                rendering.view.parent === root ||
                (rendering.reparented && rendering.view.parent == null)
            ) {
                if (rendering.view.parent === root) {
                    runCatching { root.removeView(rendering.view) }
                }
                // If the tab is gone or the activity changed, the old context and parent are not
                // restored.
                if (!destroyed && activity === rendering.owner) {
                    wrapper.baseContext = rendering.context
                    val target = restore?.takeIf {
                        rendering.owner?.isDestroyed != true && rendering.owner?.isFinishing != true
                    }
                    if (target != null) {
                        runCatching {
                            target.addView(
                                rendering.view,
                                rendering.index.coerceIn(0, target.childCount),
                                rendering.layout
                            )
                        }
                    }
                }
            }
            runCatching { rendering.view.settings.offscreenPreRaster = rendering.preRaster }
        }
        // Each step is guarded separately so one failure does not skip the rest; the reader closes
        // last, after its display is released.
        runCatching { rendering.presentation?.dismiss() }
        runCatching { rendering.display?.release() }
        runCatching { rendering.reader?.setOnImageAvailableListener(null, null) }
        runCatching { rendering.reader?.close() }
    }

    private fun capture(id: String, policy: JSONObject) {
        val rendering = captureRendering ?: return
        if (rendering.id != id) return
        if (!captureRenderingCurrent(rendering)) {
            respond(id, null, "browser_visual_stale")
            return
        }
        try {
            // The action's start time serves as the request id; the callback runs once the content
            // current at posting time has been drawn.
            webView.postVisualStateCallback(
                rendering.action.startedAt,
                object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        if (
                            captureRendering !== rendering || pending[id] !== rendering.action ||
                            id in cancelled || destroyed
                        ) return
                        if (!captureRenderingCurrent(rendering)) {
                            respond(id, null, "browser_visual_stale")
                            return
                        }
                        if (
                            !webView.isAttachedToWindow || !webView.isShown ||
                            webView.windowVisibility != View.VISIBLE || webView.isLayoutRequested ||
                            webView.width != rendering.width || webView.height != rendering.height
                        ) {
                            // The view left the screen or changed size before drawing, so the
                            // capture is set up again.
                            resumeCaptureRendering(rendering)
                            return
                        }
                        drawCapture(id, policy, rendering)
                    }
                }
            )
            // Forces a draw so the visual state callback is delivered.
            webView.invalidate()
        } catch (_: Exception) {
            respond(id, null, "browser_capture_failed")
        }
    }

}
