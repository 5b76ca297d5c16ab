/*
 * Bridges React Native calls to an embedded browser: account and profile queries, commands sent
 * through a lazily created PririTixBrowserProcessSession, WebView screenshots with redaction
 * boxes, and downloads saved to a private cache. Process-session methods run on the UI thread and
 * answer through success and failure callbacks. requestProcess records a gate in processRequests,
 * so cancelProcess can stop a request that has not been dispatched yet. Capture and download share
 * the cancelled set and the calls map, both keyed by the caller's id, so cancel can stop work at
 * several checkpoints and finish clears that bookkeeping. Artifacts are cache files with random
 * UUID names, which cleanup and releaseFile later remove by name pattern, age and location.
 */
package com.priritix.agent

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.UIManagerHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PririTixBrowserModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = "PririTixBrowser"

    /**
     * Ties a process request id to the host and lease that issued it. cancelled is written under
     * the gate's monitor by cancelProcess and read under the same monitor before dispatch, so a
     * cancel that lands first stops the request from being sent.
     */
    internal class ProcessRequestGate(val hostId: String, val clientLease: String, var cancelled: Boolean = false)

    /**
     * Ids of capture or download jobs that cancel has asked to stop. Jobs poll this set at
     * checkpoints and remove their id when they end; finish also removes it.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    /**
     * The in-flight OkHttp call for each download id, so cancel can abort a blocking execute or
     * body read.
     */
    private val calls = ConcurrentHashMap<String, Call>()
    private val processSession by lazy { PririTixBrowserProcessSession(context) }
    /**
     * Keyed by the caller-supplied request id; putIfAbsent in requestProcess rejects a second
     * request with an id that is still pending.
     */
    internal val processRequests = ConcurrentHashMap<String, ProcessRequestGate>()

    @ReactMethod
    fun isolationCapabilities(promise: Promise) {
        UiThreadUtil.runOnUiThread { runCatching { PririTixBrowserProfiles.capabilities(context) }.fold(promise::resolve) { promise.reject("browser_isolation_unavailable", it) } }
    }

    @ReactMethod fun accountCapabilities(promise: Promise) {
        // Resolves a map whose reason is null when supported. A failed capability lookup rejects
        // instead of resolving false.
        UiThreadUtil.runOnUiThread { runCatching { PririTixBrowserProfiles.capabilities(context).getBoolean("process_directory_supported") }.fold({ promise.resolve(Arguments.createMap().apply { putBoolean("supported", it); putString("reason", if (it) null else "browser_accounts_unsupported") }) }) { promise.reject("browser_accounts_unsupported", it) } }
    }
    @ReactMethod fun listAccounts(promise: Promise) {
        // Account work runs on a fresh background thread rather than the UI thread; the failure
        // code here is fixed, while ensureDefault and create use the exception message as the code
        // when there is one.
        Thread { runCatching { PririTixBrowserAccounts.list(context) }.fold(promise::resolve) { promise.reject("browser_account_list_failed", it) } }.start()
    }
    @ReactMethod fun ensureDefaultAccount(promise: Promise) {
        Thread { runCatching { PririTixBrowserAccounts.ensureDefault(context) }.fold(promise::resolve) { promise.reject(it.message ?: "browser_account_create_failed", it) } }.start()
    }
    @ReactMethod fun commandNavigation(hostId: String, clientLease: String, viewTag: Int, action: String, url: String?, promise: Promise) {
        // The manual- id is random, so it cannot clash with caller ids in processRequests. The
        // promise resolves with the JSON text of the result's value object; a result without an
        // object value is rejected as invalid state.
        UiThreadUtil.runOnUiThread { processSession.request(hostId, clientLease, "manual-${UUID.randomUUID()}", "manual_navigation", JSONObject().put("action", action).put("url", url ?: JSONObject.NULL), { result -> result.optJSONObject("value")?.let { promise.resolve(it.toString()) } ?: promise.reject("browser_navigation_state_invalid", "browser_navigation_state_invalid") }, { code, diagnostic -> rejectProcessRequest(promise, code, diagnostic) }) }
    }
    @ReactMethod fun commandBrowser(hostId: String, clientLease: String, viewTag: Int, operation: String, paramsJson: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // Only these ten operation names are forwarded; any other is rejected before the
            // session is touched.
            if (operation !in listOf("interaction_state", "dialog_respond", "download_state", "download_cancel", "download_claim", "tabs", "action_start", "action_finish", "execution_progress", "ui_preferences")) { promise.reject("browser_method_denied", "browser_method_denied"); return@runOnUiThread }
            try {
                // JSONObject(paramsJson) throws on malformed text, and that is reported as
                // browser_params_invalid.
                processSession.request(hostId, clientLease, "browser-command-${UUID.randomUUID()}", "browser_command", JSONObject().put("operation", operation).put("params", JSONObject(paramsJson)), { promise.resolve(it.getJSONObject("value").toString()) }, { code, diagnostic -> rejectProcessRequest(promise, code, diagnostic) })
            } catch (_: Exception) { promise.reject("browser_params_invalid", "browser_params_invalid") }
        }
    }
    @ReactMethod fun setUIPreferences(hostId: String, clientLease: String, hapticsEnabled: Boolean, promise: Promise) {
        // The receipt must echo ok true and the same haptics flag: asking for true and getting
        // back haptics_enabled false rejects.
        UiThreadUtil.runOnUiThread { processSession.request(hostId, clientLease, "browser-preferences-${UUID.randomUUID()}", "browser_command", JSONObject().put("operation", "ui_preferences").put("params", JSONObject().put("haptics_enabled", hapticsEnabled)), { result -> result.optJSONObject("value")?.takeIf { it.opt("ok") == true && it.opt("haptics_enabled") == hapticsEnabled }?.let { promise.resolve(hapticsEnabled) } ?: promise.reject("browser_resource_receipt_invalid", "browser_resource_receipt_invalid") }, { code, diagnostic -> rejectProcessRequest(promise, code, diagnostic) }) }
    }
    @ReactMethod fun createAccount(name: String, promise: Promise) {
        UiThreadUtil.runOnUiThread {
            // Capability check runs on the UI thread, then the account is created on a background
            // thread.
            if (runCatching { PririTixBrowserProfiles.capabilities(context).getBoolean("process_directory_supported") }.getOrNull() != true) { promise.reject("browser_accounts_unsupported", "browser_accounts_unsupported"); return@runOnUiThread }
            Thread { runCatching { PririTixBrowserAccounts.create(context, name) }.fold(promise::resolve) { promise.reject(it.message ?: "browser_account_create_failed", it) } }.start()
        }
    }
    @ReactMethod fun deleteAccount(id: String, promise: Promise) {
        Thread { runCatching { PririTixBrowserAccounts.delete(context, id) }.fold({ promise.resolve(true) }) { promise.reject(it.message ?: "browser_account_delete_failed", it) } }.start()
    }
    @ReactMethod fun openProcessSession(hostId: String, clientLease: String, accountId: String?, promise: Promise) {
        // The failure callback's string is used both as the rejection code and as its message.
        UiThreadUtil.runOnUiThread { processSession.open(hostId, clientLease, accountId, { promise.resolve(true) }) { promise.reject(it, it) } }
    }
    @ReactMethod fun requestProcess(hostId: String, clientLease: String, id: String, method: String, params: String, budget: Dynamic, promise: Promise) {
        // A null budget means no deadline, and a number is a delta in milliseconds. Any other
        // type, or a read that throws, rejects. finally recycles the Dynamic on every path,
        // including the early returns.
        val deadlineDelta = try { when { budget.isNull -> null; budget.type == ReadableType.Number -> budget.asDouble(); else -> { promise.reject("browser_request_invalid", "browser_request_invalid"); return } } } catch (_: RuntimeException) { promise.reject("browser_request_invalid", "browser_request_invalid"); return } finally { budget.recycle() }
        // Id must be 1 to 160 characters. A budget must be a positive whole number no larger than
        // 9007199254740991: 1500.0 passes, while 1500.5, 0 and NaN reject.
        if (id.isEmpty() || id.length > 160 || deadlineDelta?.let { it.isInfinite() || it.isNaN() || it <= 0.0 || it > 9007199254740991.0 || it != kotlin.math.floor(it) } == true) { promise.reject("browser_request_invalid", "browser_request_invalid"); return }
        // Deadline on the elapsedRealtime clock: a budget of 1500 at an uptime of 100000 ms gives
        // 101500. No budget leaves it null.
        val deadline = deadlineDelta?.toLong()?.plus(SystemClock.elapsedRealtime())
        val gate = ProcessRequestGate(hostId, clientLease)
        // The gate is registered before the hop to the UI thread, so a cancelProcess that arrives
        // in between can still find and mark it.
        if (processRequests.putIfAbsent(id, gate) != null) { promise.reject("browser_request_invalid", "browser_request_invalid"); return }
        UiThreadUtil.runOnUiThread {
            // Holding the gate's monitor while dispatching means cancelProcess sets cancelled
            // either before this check or after the request is issued, never in between.
            synchronized(gate) {
                // remove(id, gate) drops only this gate, never a newer entry that reuses the same
                // id.
                if (gate.cancelled) { processRequests.remove(id, gate); promise.reject("browser_action_cancelled", "browser_action_cancelled"); return@runOnUiThread }
                // A malformed params string or an exception thrown by request removes the gate and
                // rejects as browser_request_invalid.
                try {
                    processSession.request(hostId, clientLease, id, method, JSONObject(params), {
                        // Every completion path removes the gate, so the id can be reused once the
                        // request has settled.
                        processRequests.remove(id, gate)
                        promise.resolve(it.toString())
                    }, { code, diagnostic ->
                        processRequests.remove(id, gate)
                        rejectProcessRequest(promise, code, diagnostic)
                    }, deadline)
                } catch (error: Exception) { processRequests.remove(id, gate); promise.reject("browser_request_invalid", error) }
            }
        }
    }
    /**
     * Turns a session failure into a rejection. With no diagnostic, the code is both code and
     * message. Otherwise only whitelisted fields are copied into a fresh map, and the raw object
     * is never passed on.
     */
    internal fun rejectProcessRequest(promise: Promise, code: String, diagnostic: JSONObject?) {
        if (diagnostic == null) { promise.reject(code, code); return }
        val safe = Arguments.createMap()
        safe.putString("schema", "priritix.browser-readiness-diagnostic/v1")
        safe.putString("phase", "native_readiness")
        (diagnostic.opt("stage") as? String)?.takeIf { it in listOf("navigation_started", "document_probe", "protocol_probe", "ready_accepted") }?.let { safe.putString("stage", it) }
        // Each listed flag is copied only when its value is a real Boolean; any other type is
        // dropped.
        listOf("started", "visual_commit_seen", "finished", "document_probe_started", "document_probe_returned", "document_proof_matched", "protocol_probe_started", "protocol_probe_returned", "ready_message_received").forEach { key -> (diagnostic.opt(key) as? Boolean)?.let { safe.putBoolean(key, it) } }
        // Counters are kept only when finite, non-negative, whole and at most 9007199254740991. An
        // elapsed_ms of 12.5 fails because 12.5 differs from 12.0, and -1 is dropped.
        listOf("generation", "elapsed_ms", "document_probe_count", "protocol_probe_count").forEach { key -> (diagnostic.opt(key) as? Number)?.let { value -> val finite = value.toDouble(); if (finite.isFinite() && finite >= 0 && finite <= 9007199254740991.0 && finite == value.toLong().toDouble()) safe.putDouble(key, finite) } }
        // The sanitized map travels under readiness_diagnostic in the rejection's user info.
        promise.reject(code, code, Arguments.createMap().apply { putMap("readiness_diagnostic", safe) })
    }
    @ReactMethod fun cancelProcess(hostId: String, clientLease: String, id: String, promise: Promise) {
        // The gate matches only when host and lease both match, so another host cannot mark it
        // cancelled.
        val gate = processRequests[id]?.takeIf { it.hostId == hostId && it.clientLease == clientLease }
        gate?.let { synchronized(it) { it.cancelled = true } }
        // The session decides the answer: false becomes browser_stale_host_lease. The matched gate
        // is removed either way in finally.
        UiThreadUtil.runOnUiThread { try { if (processSession.cancel(hostId, clientLease, id)) promise.resolve(true) else promise.reject("browser_stale_host_lease", "browser_stale_host_lease") } finally { gate?.let { processRequests.remove(id, it) } } }
    }
    @ReactMethod fun showProcess(hostId: String, clientLease: String, promise: Promise) {
        // Resolves with whether the presentation actually changed.
        UiThreadUtil.runOnUiThread { processSession.show(hostId, clientLease, currentActivity, { promise.resolve(Arguments.createMap().apply { putBoolean("presentation_changed", it) }) }) { promise.reject(it, it) } }
    }
    @ReactMethod fun setPanelVisible(hostId: String, clientLease: String, panelId: String, visible: Boolean, promise: Promise) {
        UiThreadUtil.runOnUiThread { promise.resolve(processSession.panelVisible(hostId, clientLease, panelId, visible)) }
    }
    @ReactMethod fun closeProcess(hostId: String, clientLease: String, promise: Promise) {
        UiThreadUtil.runOnUiThread { processSession.close(hostId, clientLease, { promise.resolve(true) }) { promise.reject(it, it) } }
    }
    /**
     * Depth-first search returning the first WebView at or below the view. Null input or a leaf
     * that is not a WebView yields null.
     */
    private fun browser(view: View?): WebView? = when (view) { is WebView -> view; is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { browser(view.getChildAt(it)) }; else -> null }

    private fun sameOrigin(current: URI?, target: URI): Boolean {
        if (current?.host == null || target.host == null) return false
        val currentPort = if (current.port >= 0) current.port else if (current.scheme.equals("https", true)) 443 else 80
        val targetPort = if (target.port >= 0) target.port else if (target.scheme.equals("https", true)) 443 else 80
        return current.scheme.equals(target.scheme, true) && current.host.equals(target.host, true) && currentPort == targetPort
    }

    /**
     * Called from a download thread. It reads cookies on the main thread and blocks for up to 5 s
     * before get throws a timeout. If it were called on the main thread, the posted task could not
     * run until that timeout.
     */
    private fun cookiesForHost(tag: Int, origin: URI, url: URI): String {
        val task = FutureTask {
            val view = browser(UIManagerHelper.getUIManagerForReactTag(context, tag)?.resolveView(tag)) ?: throw IllegalStateException("browser_host_closed")
            // Fails if the page has moved to another origin since the download began, so its
            // cookies are not used.
            if (!sameOrigin(view.url?.let { URI(it) }, origin)) throw IllegalStateException("browser_login_session_changed")
            PririTixBrowserProfiles.cookies(view, url.toString())
        }
        Handler(Looper.getMainLooper()).post(task)
        return task.get(5, TimeUnit.SECONDS)
    }

    private fun cleanupDirectory(directory: File, sandbox: Boolean) {
        // lstat does not follow symlinks, so a symlinked directory is skipped. A missing path just
        // returns.
        val mode = runCatching { Os.lstat(directory.path).st_mode }.getOrNull() ?: return
        if (!OsConstants.S_ISDIR(mode)) return
        // Sandbox names are artifact-<36 chars>.<1 to 8 alphanumerics>. Cache names are <36
        // chars>.png or .download, matching the names that artifact and downloadURL create.
        val pattern = if (sandbox) Regex("^artifact-[a-fA-F0-9-]{36}\\.[a-zA-Z0-9]{1,8}$") else Regex("^[a-fA-F0-9-]{36}\\.(png|download)$")
        val threshold = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24)
        // Deletes only regular files, not symlinks, modified more than 24 hours ago. A
        // lastModified of 0 falls outside the range that starts at 1, so it is kept.
        directory.listFiles().orEmpty().forEach { file -> file.takeIf { it.name.matches(pattern) }?.let { child -> runCatching { Os.lstat(child.path).st_mode }.getOrNull()?.takeIf(OsConstants::S_ISREG)?.let { if (child.lastModified() in 1..<threshold) child.delete() } } }
    }

    @ReactMethod fun cleanup(promise: Promise) {
        // Both directories are swept on a background thread; a failure in the first skips the
        // second and rejects.
        Thread { runCatching { cleanupDirectory(File(context.cacheDir, "priritix-browser"), false); cleanupDirectory(File(context.filesDir, "priritix-files/browser-temporary"), true) }.fold({ promise.resolve(true) }) { promise.reject("browser_cleanup_failed", it) } }.start()
    }

    private fun artifact(data: ByteArray, extension: String): com.facebook.react.bridge.WritableMap {
        // Allows 1 byte up to 15 MiB (15,728,640 bytes). require throws IllegalArgumentException
        // with this text as its message, which callers use as the code.
        require(data.isNotEmpty() && data.size <= 15 * 1024 * 1024) { "browser_artifact_size_invalid" }
        val directory = File(context.cacheDir, "priritix-browser").apply { mkdirs() }
        val file = File(directory, "${UUID.randomUUID()}.$extension")
        file.writeBytes(data)
        // Returns the file URI, the size as a double for JavaScript, and the lowercase hex SHA-256
        // of the bytes written.
        return Arguments.createMap().apply { putString("uri", file.toURI().toString()); putDouble("bytes", data.size.toDouble()); putString("sha256", MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }) }
    }

    /**
     * Locks the same set that downloadURL locks for its final check, so a cancel lands wholly
     * before or wholly after the download resolves. It also aborts any in-flight call. The id
     * stays marked until finish or the job's finally removes it.
     */
    @ReactMethod fun cancel(id: String, promise: Promise) { synchronized(cancelled) { cancelled.add(id); calls[id]?.cancel() }; promise.resolve(true) }
    /**
     * Clears both entries for the id; it cancels nothing.
     */
    @ReactMethod fun finish(id: String, promise: Promise) { cancelled.remove(id); calls.remove(id); promise.resolve(true) }

    // Deletes only files inside the private cache directory or an opaque per-process exports directory.
    @ReactMethod fun releaseFile(uri: String, promise: Promise) {
        // Any failure, such as a non-file URI, is swallowed, and the promise still resolves true.
        runCatching {
            val file = File(URI(uri))
            val privateRoot = File(context.cacheDir, "priritix-browser").canonicalFile
            val exportRoot = File(context.noBackupFilesDir, "browser-process").canonicalFile
            val exportDirectory = file.parentFile
            val sessionDirectory = exportDirectory?.parentFile
            // An export qualifies when its parent is named exports, the grandparent has a
            // 36-character lowercase hex-and-dash name directly under
            // noBackupFilesDir/browser-process, and its canonical path equals its absolute path,
            // so symlinks or relative parts disqualify it.
            val releasedOpaqueExport = exportDirectory?.name == "exports" && sessionDirectory?.name?.matches(Regex("^[a-f0-9-]{36}$")) == true &&
                sessionDirectory.canonicalFile.parentFile == exportRoot && file.canonicalPath == file.absolutePath
            // The separator suffix stops a sibling directory such as priritix-browser-x from
            // matching the cache root.
            if (file.canonicalPath.startsWith(privateRoot.path + File.separator) || releasedOpaqueExport) file.delete()
        }
        promise.resolve(true)
    }

    @ReactMethod fun captureWebView(id: String, tag: Int, policy: ReadableMap, promise: Promise) {
        // Drawing happens on the main thread; PNG encoding and file writing move to a background
        // thread.
        Handler(Looper.getMainLooper()).post {
            var bitmap: Bitmap? = null
            try {
                val view = browser(UIManagerHelper.getUIManagerForReactTag(context, tag)?.resolveView(tag)) ?: throw IllegalStateException("browser_host_unavailable")
                // Requires the view to be at least 100 px on each side, its URL unchanged from the
                // policy, the job not cancelled, and no blocked flag.
                check(view.width >= 100 && view.height >= 100 && view.url == policy.getString("url") && id !in cancelled && !(policy.hasKey("blocked") && policy.getBoolean("blocked"))) { "browser_capture_invalid" }
                val logicalWidth = policy.getDouble("width"); val logicalHeight = policy.getDouble("height")
                check(logicalWidth >= 100 && logicalHeight >= 100) { "browser_capture_invalid" }
                // Shrinks the longer side to 1280: a 2560x1440 view gives scale 0.5 and a 1280x720
                // bitmap, while smaller views keep scale 1.
                val scale = minOf(1.0, 1280.0 / maxOf(view.width, view.height))
                val output = Bitmap.createBitmap((view.width * scale).toInt(), (view.height * scale).toInt(), Bitmap.Config.ARGB_8888)
                // Tracked so the outer catch can recycle the bitmap if anything fails before the
                // background thread takes it over.
                bitmap = output
                val canvas = Canvas(output)
                // With the canvas scaled, the rectangle coordinates below are given in view
                // pixels.
                canvas.scale(scale.toFloat(), scale.toFloat())
                view.draw(canvas)
                val paint = Paint().apply { color = android.graphics.Color.BLACK }
                val rectangles = policy.getArray("rectangles") ?: throw IllegalStateException("browser_capture_invalid")
                for (index in 0 until rectangles.size()) {
                    val rectangle = rectangles.getMap(index)
                    // Maps logical policy units to view pixels: a logical width of 400 on a 1200
                    // px view multiplies x by 3.
                    val x = (rectangle.getDouble("x") * view.width / logicalWidth).toFloat(); val y = (rectangle.getDouble("y") * view.height / logicalHeight).toFloat()
                    // Each box is padded by 3 view pixels on every side before the canvas scale
                    // applies.
                    canvas.drawRect(x - 3, y - 3, x + (rectangle.getDouble("width") * view.width / logicalWidth).toFloat() + 3, y + (rectangle.getDouble("height") * view.height / logicalHeight).toFloat() + 3, paint)
                }
                // From here the thread owns output and recycles it in finally.
                Thread {
                    try {
                        if (id in cancelled) throw IllegalStateException("browser_action_cancelled")
                        val encoded = ByteArrayOutputStream().use { if (!output.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IllegalStateException("browser_capture_failed"); it.toByteArray() }
                        val result = artifact(encoded, "png"); result.putInt("width", output.width); result.putInt("height", output.height)
                        // Cancel is checked both before encoding and after writing; a late cancel
                        // deletes the written file and rejects.
                        if (id in cancelled) { File(URI(result.getString("uri")!!)).delete(); throw IllegalStateException("browser_action_cancelled") } else promise.resolve(result)
                    } catch (error: Throwable) { promise.reject(error.message ?: "browser_capture_failed", error) } finally { output.recycle(); cancelled.remove(id) }
                }.start()
            } catch (error: Throwable) { promise.reject(error.message ?: "browser_capture_failed", error); bitmap?.recycle(); cancelled.remove(id) }
        }
    }

    @ReactMethod fun downloadPublic(id: String, url: String, tag: Int, promise: Promise) {
        Handler(Looper.getMainLooper()).post {
            try {
                // A tag of zero or less means there is no view, so no origin is taken and no
                // cookies are sent.
                val view = if (tag > 0) browser(UIManagerHelper.getUIManagerForReactTag(context, tag)?.resolveView(tag)) else null
                // The origin is kept only when the page's current URL matches the download URL's
                // origin; otherwise it is null and cookies are never attached.
                val origin = view?.url?.let { URI(it) }?.takeIf { sameOrigin(it, URI(url)) }
                downloadURL(id, url, tag, origin, promise)
            } catch (error: Throwable) { promise.reject(error.message ?: "browser_download_failed", error) }
        }
    }

    // Redirects are followed manually so every hop is checked against the URL policy and cookies stay on the origin.
    private fun downloadURL(id: String, url: String, tag: Int, origin: URI?, promise: Promise) {
        Thread {
            var file: File? = null
            // Once any redirect leaves the origin, sameOriginSoFar stays false even if a later hop
            // returns, so cookies are never sent after leaving. attempts records each URL plus the
            // Cookie value sent.
            try { var sameOriginSoFar = origin != null; var current = URI(url); val attempts = mutableSetOf<String>(); while (true) {
                // Every hop, the first one included, must pass the URL policy. Cancel is checked
                // before connecting.
                check(PririTixBrowserUrlPolicy.allowed(current.toString())) { "browser_public_url_required" }; if (id in cancelled) throw IllegalStateException("browser_action_cancelled")
                // Automatic redirects are off so the loop sees each 3xx. callTimeout 0 disables
                // the overall limit, leaving a 20 s connect timeout and a 60 s read timeout.
                val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).callTimeout(0, TimeUnit.SECONDS).build()
                // Cookies are attached only while every hop so far stayed on the origin and this
                // one does too. CR or LF in the value is rejected to keep the header on one line,
                // and identity encoding keeps the counted bytes equal to the bytes sent.
                val request = Request.Builder().url(current.toString()).header("Accept-Encoding", "identity").get().apply { if (sameOriginSoFar && origin != null && sameOrigin(origin, current)) { val value = cookiesForHost(tag, origin, current); check(value.none { it == '\r' || it == '\n' }) { "browser_cookie_invalid" }; if (value.isNotEmpty()) header("Cookie", value) } }.build()
                // Seeing the same URL with the same Cookie value twice means a redirect loop.
                check(attempts.add("${request.url}\n${request.header("Cookie").orEmpty()}")) { "browser_redirect_loop" }
                // Storing the call before checking cancelled means either cancel finds the call or
                // this check finds the id.
                val call = client.newCall(request); calls[id] = call; if (id in cancelled) call.cancel()
                // Location is resolved against the current URI. An https to http hop is rejected,
                // and leaving the origin clears sameOriginSoFar for good.
                call.execute().use { response -> if (response.code in 300..399) { val next = current.resolve(response.header("Location") ?: throw IllegalStateException("browser_redirect_invalid")); check(!current.scheme.equals("https", true) || !next.scheme.equals("http", true)) { "browser_redirect_downgrade" }; if (!sameOrigin(origin, next)) sameOriginSoFar = false; current = next } else {
                    // Only a 2xx response with no Content-Encoding, or identity, is accepted.
                    // Space is checked against the declared length, which is -1 when unknown.
                    // Setting file lets finally delete a partial download.
                    check(response.code in 200..299) { "browser_http_error" }; check(response.header("Content-Encoding")?.let { it.equals("identity", true) } != false) { "browser_http_encoding_unsupported" }; val body = response.body ?: throw IllegalStateException("browser_download_invalid"); val directory = File(context.cacheDir, "priritix-browser").apply { mkdirs() }; val contentLength = body.contentLength(); check(directory.usableSpace > 0 && (contentLength < 0 || contentLength <= directory.usableSpace)) { "browser_download_storage_unavailable" }; val output = File(directory, "${UUID.randomUUID()}.download"); check(output.createNewFile()); file = output; val digest = MessageDigest.getInstance("SHA-256"); val buffer = ByteArray(65536); var bytes = 0L
                    // For each chunk it checks cancel, free space, and that the running total
                    // stays within the declared length and within 9007199254740991.
                    body.byteStream().use { input -> FileOutputStream(output).use { destination -> while (true) { if (id in cancelled) throw IllegalStateException("browser_action_cancelled"); val size = input.read(buffer); if (size < 0) break; check(directory.usableSpace >= size) { "browser_download_storage_unavailable" }; bytes += size; check(bytes <= 9007199254740991L && (contentLength < 0 || bytes <= contentLength)) { "browser_http_length_invalid" }; digest.update(buffer, 0, size); destination.write(buffer, 0, size) } } }
                    // An empty body, or a total that differs from the declared length, is
                    // rejected. It resolves under the cancelled lock, and clearing file keeps
                    // finally from deleting the finished download.
                    check(bytes > 0 && (contentLength < 0 || contentLength == bytes)) { "browser_http_length_invalid" }; synchronized(cancelled) { if (id in cancelled) throw IllegalStateException("browser_action_cancelled"); promise.resolve(Arguments.createMap().apply { putString("uri", output.toURI().toString()); putDouble("bytes", bytes.toDouble()); putString("sha256", digest.digest().joinToString("") { "%02x".format(it) }) }); file = null }; return@Thread
                } }
                // A redirect ends that hop's call, so its entry is dropped before the next hop
                // registers a new one.
                calls.remove(id)
            } } catch (error: Throwable) { promise.reject(error.message ?: "browser_download_failed", error) } finally { file?.delete(); calls.remove(id); cancelled.remove(id) }
        }.start()
    }
}
