package com.priritix.agent

import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject

internal const val MAX_ARTIFACT_BYTES = 15 * 1024 * 1024

class PririTixBrowserTab(internal val service: PririTixBrowserSessionService) : ContextWrapper(service) {
    internal var activity: PririTixBrowserActivity? = null
    private var webView: WebView? = null
    internal lateinit var identity: JSONObject
    internal val pending = LinkedHashMap<String, Action>()
    internal val cancelled = ConcurrentHashMap.newKeySet<String>()
    internal var captureRendering: CaptureRendering? = null
    @Volatile
    internal var destroyed = false

    private fun drawCapture(id: String, policy: JSONObject, rendering: CaptureRendering) {
        runCatching {
            if (activity?.hasFullscreenVideo(getWebView()) == true) error("browser_fullscreen_capture_unavailable")
            // Blocked or navigated-away pages get an explicit refusal with every outcome flag
            // false.
            if (policy.optBoolean("blocked") || policy.getString("url") != getWebView().url) {
                respond(id, JSONObject().put("ok", false).put("completed", false).put("verified", false)
                    .put("executed", false).put("dispatched", false).put("reason_code", "browser_sensitive_capture_blocked"))
                return
            }
            val policyWidth = policy.getDouble("width")
            val policyHeight = policy.getDouble("height")
            check(policyWidth.isFinite() && policyHeight.isFinite() && policyWidth in 100.0..100_000.0 &&
                policyHeight in 100.0..100_000.0 && getWebView().width >= 100 && getWebView().height >= 100)
            // The view and the policy must share an aspect ratio within 2%. For example, 1080x2400
            // (0.450) against 412x915 (0.4503) passes.
            check(abs(getWebView().width.toDouble() / getWebView().height / (policyWidth / policyHeight) - 1) <= 0.02) {
                "browser_visual_capture_invalid"
            }
            val screenshotId = policy.getString("screenshot_id")
            check(screenshotId.matches(Regex("^capture-[a-zA-Z0-9_-]{1,120}$"))) { "browser_visual_capture_invalid" }
            val rectangles = policy.getJSONArray("rectangles")
            // Downscale so the longer edge is at most 1280 pixels.
            val captureScale = minOf(
                1280.0 / max(getWebView().width, getWebView().height).toDouble(), 1.0
            )
            val bitmap = Bitmap.createBitmap(
                (getWebView().width * captureScale).toInt(),
                (getWebView().height * captureScale).toInt(), Bitmap.Config.ARGB_8888
            )
            try {
                val canvas = Canvas(bitmap).apply {
                    scale(captureScale.toFloat(), captureScale.toFloat()); getWebView().draw(this)
                }
                val pen = Paint().apply { color = Color.BLACK }
                for (index in 0 until rectangles.length()) {
                    val rectangle = rectangles.getJSONObject(index).let { source ->
                        listOf("x", "y", "width", "height").map { source.getDouble(it) }
                    }
                    // This bound keeps the later float conversions finite.
                    check(rectangle.all { value -> value.isFinite() && abs(value) <= 1e6 })
                    check(rectangle[2] >= 0 && rectangle[3] >= 0)
                    // Policy coordinates map to view pixels; the canvas scale then shrinks them.
                    // With x=206 on a 412-wide policy and a 1080-pixel view, the left edge is 540.
                    val pixelLeft = rectangle[0] * getWebView().width / policyWidth
                    val pixelTop = rectangle[1] * getWebView().height / policyHeight
                    val pixelRight = pixelLeft + rectangle[2] * getWebView().width / policyWidth
                    val pixelBottom = pixelTop + rectangle[3] * getWebView().height / policyHeight
                    // The margin is in view pixels, so it shrinks with captureScale (about 1.6
                    // bitmap pixels at 0.5333).
                    val margin = 3.0
                    canvas.drawRect(
                        (pixelLeft - margin).toFloat(), (pixelTop - margin).toFloat(),
                        (pixelRight + margin).toFloat(), (pixelBottom + margin).toFloat(), pen
                    )
                }
                val output = ByteArrayOutputStream()
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                val bytes = output.toByteArray()
                // Everything the callback needs is copied out here, because the finally block
                // recycles the bitmap before the script result arrives.
                val width = bitmap.width
                val height = bitmap.height
                val script = "(function(){try{return !!(window.__priritixAgentBrowser&&window." +
                    "__priritixAgentBrowser.validateCapture(${JSONObject.quote(screenshotId)}));" +
                    "}catch(_){return false;}})()"
                // The action may have been cancelled, replaced or torn down while the script ran.
                // Identity checks ensure only the exact rendering that started this capture
                // answers.
                getWebView().evaluateJavascript(script) { result ->
                    if (destroyed || pending[id] !== rendering.action || id in cancelled ||
                        captureRendering !== rendering) return@evaluateJavascript
                    if (!captureRenderingCurrent(rendering)) {
                        respond(id, reason = "browser_visual_stale"); return@evaluateJavascript
                    }
                    // A view that moved, hid or resized since rendering began gets a fresh
                    // rendering pass rather than a reply.
                    if (!getWebView().isAttachedToWindow || !getWebView().isShown ||
                        getWebView().windowVisibility != View.VISIBLE || getWebView().isLayoutRequested ||
                        getWebView().width != rendering.width || getWebView().height != rendering.height) {
                        resumeCaptureRendering(rendering)
                        return@evaluateJavascript
                    }
                    // The page must vouch for this screenshot id and still show the policy's URL,
                    // or the pixels may not match what was redacted.
                    if (result != "true" || getWebView().url != policy.getString("url")) {
                        respond(id, reason = "browser_visual_stale"); return@evaluateJavascript
                    }
                    try {
                        respond(id, artifact(bytes, "png").put("width", width).put("height", height)
                            .put("capture_policy", policy))
                    } catch (exception: Exception) {
                        respond(id, reason = "browser_capture_failed")
                    }
                }
            } finally { bitmap.recycle() }
        }.onFailure { error ->
            if (error is Exception || error is OutOfMemoryError) {
                // Only Exceptions and OutOfMemoryError are turned into replies; other Errors
                // propagate.
                respond(id, reason=if(error is OutOfMemoryError)"browser_capture_failed" else (error.message ?: "browser_capture_failed"))
            } else throw error
        }
    }

    private fun artifact(bytes: ByteArray, extension: String): JSONObject {
        check(bytes.isNotEmpty() && bytes.size <= MAX_ARTIFACT_BYTES)
        // Files are grouped per session, and random UUID names keep exports from overwriting each
        // other.
        val file = File(File(File(noBackupFilesDir, "browser-process/${identity.getString("session")}"), "exports")
            .also(File::mkdirs).canonicalFile, "${UUID.randomUUID()}.$extension")
        file.writeBytes(bytes)
        return JSONObject().put("uri", file.toURI().toString()).put("bytes", bytes.size)
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
    }

    private fun download(id: String, value: String, ordinary: Boolean = false, userAgent: String? = null) {
        val action = pending[id]
        // Ordinary downloads need no pending action. The action is captured now so later removal
        // doesn't affect the background task.
        if (!ordinary && action == null) return
        val uri = runCatching { URI(getWebView().url ?: "") }.getOrNull()
        service.downloadIo.execute { downloadInBackground(value, uri, ordinary, id, userAgent, action) }
    }

}
