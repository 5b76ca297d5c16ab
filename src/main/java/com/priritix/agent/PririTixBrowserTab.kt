/*
 * Runs one browser tab as a WebView inside a background service and serves requests from a single
 * bound client that arrive as Messenger messages. receive() checks each message and binds the
 * client on "hello". It then sends each request to browserCommand, agentNavigation,
 * manualNavigation or execute, and every request ends in respond(), which clears the request's
 * timers and state and sends a Bundle back through the service. The generation counter goes up on
 * each page start and on each same-document navigation. Together with a document-start nonce and a
 * document id that the page reports, it ties readiness, DOM actions, screenshots, waits and link
 * verification to one exact document. Results that arrive for an older document are dropped or
 * answered with stale errors. Upload copies and downloads run on executors and post their results
 * back to the main-looper handler, where most state changes happen.
 */
package com.priritix.agent

import android.app.AlertDialog
import android.app.Presentation
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.security.MessageDigest
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Size cap for artifact(): 15 * 1024 * 1024 = 15,728,640 bytes. A screenshot PNG that is larger
 * fails the check, and drawCapture then answers browser_capture_failed.
 */
internal const val MAX_ARTIFACT_BYTES = 15 * 1024 * 1024

/**
 * A ContextWrapper over the service, so assets, filesDir, cacheDir, contentResolver and
 * packageName all resolve through the service. bootstrap decides whether initialize() loads
 * initialUrl and whether the first document is awaited as the initial document. restoredPending
 * changes how failStartup reacts and what tabMetadata reports before initialization.
 */
internal class PririTixBrowserTab(
    internal val service: PririTixBrowserSessionService,
    val tabId: String,
    private val initialUrl: String = "about:blank",
    private val bootstrap: Boolean = true,
    private val initialDesktopSite: Boolean = false,
    initialGeneration: Int = 0,
    private val restoredPending: Boolean = false
) : ContextWrapper(service) {
    /**
     * The WebView is created on this wrapper. Its base is switched between the application
     * context, the attached activity and a capture Presentation context, so the WebView's context
     * follows whichever window currently hosts it.
     */
    private lateinit var wrapper: MutableContextWrapper
    lateinit var webView: WebView
        private set
    /**
     * Runs on the main looper. Background upload, download and cookie work posts back here, and
     * every watchdog and poll in this class is scheduled on it.
     */
    internal val handler = Handler(Looper.getMainLooper())
    internal val hapticsEnabled: Boolean
        get() = service.hapticsEnabled
    /**
     * Backed by the service, so every tab sees the same client Messenger; clearing it in one tab
     * clears it for all.
     */
    internal var client: Messenger?
        get() = service.client
        set(value) { service.client = value }
    /**
     * This set is shared with the service, so a request id can be used only once across every tab
     * and every method, including surface_probe.
     */
    private val usedIds: HashSet<String>
        get() = service.usedIds
    private val uploadIo: ExecutorService
        get() = service.uploadIo
    /**
     * Upload snapshots and their running byte total are also service-wide. Copies add to the total
     * and discardUploadSnapshot subtracts from it.
     */
    private val uploadSnapshots: HashMap<String, UploadSnapshot>
        get() = service.uploadSnapshots
    private var uploadSnapshotBytes: Long
        get() = service.uploadSnapshotBytes
        set(value) { service.uploadSnapshotBytes = value }
    /**
     * Goes up on every page start, every same-document navigation and every failed startup. Each
     * Action records the value it began under, and any mismatch marks that action's later results
     * stale. It is volatile because upload workers read it off the main thread.
     */
    @Volatile
    internal var generation = initialGeneration
    /**
     * Volatile because download and upload workers poll it between chunks to stop work for a tab
     * that has been closed.
     */
    @Volatile
    internal var destroyed = false
    /**
     * A random value set by prepareReadiness. A "priritix.browser.ready" page message is accepted
     * only when it carries this exact token. It is reset to empty by invalidateReadiness.
     */
    internal var bridgeToken = ""
    /**
     * Set from PririTixBrowserProcessStartup.config in initialize(). Its session and token must
     * match on every inbound message and are copied into every outbound one. It is lateinit, so
     * reading it before initialize() throws.
     */
    internal lateinit var identity: JSONObject
    internal var activity: PririTixBrowserActivity? = null
    /**
     * The single screenshot in progress. It is keyed by request id, so releaseCaptureRendering(id)
     * does nothing for any other id.
     */
    internal var captureRendering: CaptureRendering? = null
    /**
     * The file-chooser callback the WebView is waiting on, and the request id it belongs to. That
     * is an upload decision id, or a generated human-file id when a person opened the chooser.
     */
    private var chooser: ValueCallback<Array<Uri>>? = null
    private var chooserId: String? = null
    /**
     * A random token for this chooser opening, mirrored in uploadSelections. Background copies
     * compare against it so they notice when the chooser has been replaced or cancelled.
     */
    private var chooserSelection: String? = null
    /**
     * True when the page opened the chooser with no agent upload pending. selectedFiles then takes
     * the multi-file human path instead of the receipt-checked agent path.
     */
    private var humanChooser = false
    /**
     * Set once the identity config has been read. startupProof and readiness both refuse to
     * proceed without it.
     */
    private var directoryConfigured = false
    private var initializationComplete = false
    internal var ready = false
    /**
     * The generation, URL and navigation id of the last visible commit or verified same-document
     * move. -1 means nothing is committed. prepareReadiness and the ready handshake both require
     * all three to match the current values.
     */
    internal var committedGeneration = -1
    internal var committedNavigationId: String? = null
    /**
     * The id of a takeover the user has accepted. Its response is held back until
     * completeTakeoverIfReady sees a ready, committed document.
     */
    private var completedTakeover: String? = null
    /**
     * The page status that navigationState and publishNavigationState report. pageNavigationUrl is
     * the URL the current main-frame load is for, and load errors are matched against it.
     */
    private var pageLoading = false
    private var pageError: JSONObject? = null
    private var pageNavigationUrl: String? = null
    // The open page dialog (alert, confirm or prompt), its pending result and its window.
    private var pageDialog: JSONObject? = null
    private var pageDialogResult: JsResult? = null
    private var pageDialogUi: AlertDialog? = null
    /**
     * The URL of the current committed document, or null after invalidateReadiness.
     */
    internal var committedUrl: String? = null
    @Volatile
    private var retainedForDownloads = false
    @Volatile
    internal var linkNavigation: LinkNavigation? = null
    /**
     * The request id of the navigation the tab is waiting on, either an agent request or a
     * human-<uuid> id. It is null when no navigation is pending.
     */
    internal var navigationId: String? = null
    /**
     * The navigation id paired with its timeout Runnable, so clearNavigationWatchdog can remove
     * the callback only for that id.
     */
    private var navigationWatchdog: Pair<String, Runnable>? = null
    /**
     * humanNavigationId marks a pending navigation that came from the user, and respond() sends no
     * client reply for it. The sequence counter is published in navigation events and stops at
     * 2^53 - 1.
     */
    private var humanNavigationId: String? = null
    private var humanNavigationSequence = 0L
    /**
     * Used for elapsed times in logs and diagnostics. navigationDeadline is the client-bounded
     * time by which the current navigation must reach readiness. Long.MAX_VALUE means no limit.
     */
    private var navigationStartedAt = SystemClock.elapsedRealtime()
    internal var navigationDeadline = Long.MAX_VALUE
    /**
     * A fragment or history move inside the same document that must be proven without a new page
     * load, and the poll that proves it.
     */
    private var sameDocumentNavigation: SameDocumentNavigation? = null
    private var sameDocumentPoll: Runnable? = null
    /**
     * Milestones of the current readiness attempt, reported with timeout errors. readinessPoll is
     * the ReadinessPoll that prepareReadiness posted.
     */
    private var readinessDiagnostic: ReadinessDiagnostic? = null
    internal var readinessPoll: Runnable? = null
    /**
     * The id of the document before the current navigation. A new document's proof must report a
     * different id, so the old page cannot pass as the destination.
     */
    internal var previousDocumentId = ""
    /**
     * True until the first document loaded by bootstrap becomes ready. Reads that arrive in that
     * window wait in initialReads instead of failing.
     */
    private var initialDocumentPending = bootstrap
    /**
     * The generation and nonce the initial document started with. currentInitialDocument and
     * awaitInitialRead compare against them to tell the initial document from later ones.
     */
    private var initialDocumentGeneration = -1
    private var initialDocumentNonce = ""
    /**
     * The identity (id, nonce, time origin) of the last document whose ready message was accepted.
     * Same-document checks and link verification compare against it.
     */
    private var lastDocumentId = ""
    private var lastDocumentNonce = ""
    /**
     * Survives invalidateReadiness, so tabMetadata can still report the last committed URL while a
     * new page is loading.
     */
    internal var lastCommittedRestoreUrl: String? = null
    private var lastDocumentOrigin = 0.0
    /**
     * An interactive action the client announced through action_start. While it is set, execute()
     * accepts only that exact request id, method and generation, and manual navigation and
     * find-in-page are refused.
     */
    private var registeredAction: JSONObject? = null
    /**
     * The pre-draw listener waiting for the attached activity to lay out the WebView, and whether
     * that has happened. isSurfaceShown and reportSurface require surfaceLayoutReady.
     */
    private var surfaceLayout: SurfaceLayout? = null
    private var surfaceLayoutReady = false
    /**
     * Active wait requests, keyed by request id.
     */
    private val nativeWaits = HashMap<String, NativeWait>()
    /**
     * Reads held until the initial document becomes ready.
     */
    private val initialReads = HashMap<String, InitialRead>()
    /**
     * Upload receipts (name, bytes, sha256) stored when the chosen file is delivered to the page.
     * The page's later upload response is compared against them.
     */
    private val selectedReceipts = HashMap<String, JSONObject>()
    /**
     * Concurrent because upload workers read it. It maps a chooser request id to its current
     * selection token.
     */
    private val uploadSelections = ConcurrentHashMap<String, String>()
    /**
     * Requests that have started and not yet been answered, in arrival order. Each Action is
     * compared by identity so a replaced action is treated as stale.
     */
    internal val pending = LinkedHashMap<String, Action>()
    /**
     * Client-supplied elapsed-realtime deadlines, and the watchdogs that enforce them, keyed by
     * request id.
     */
    private val requestDeadlines = HashMap<String, Long>()
    private val requestWatchdogs = HashMap<String, Runnable>()
    /**
     * Concurrent because download and upload workers check it. Ids stay here after cancellation,
     * so late callbacks for them are ignored.
     */
    internal val cancelled = ConcurrentHashMap.newKeySet<String>()
    /**
     * OkHttp calls in flight, keyed by request or page-download id, so cancel() and
     * ownedDownloadCommand can abort them.
     */
    private val downloads = java.util.concurrent.ConcurrentHashMap<String, Call>()
    /**
     * Page download state objects in insertion order, and the file receipts of completed page
     * downloads.
     */
    private val pageDownloads = LinkedHashMap<String, JSONObject>()
    private val pageDownloadArtifacts = HashMap<String, JSONObject>()
    /**
     * Expected size and hash of files that a later download_register must match. Keys are random
     * ids handed to the client.
     */
    private val pendingDownloadImports = HashMap<String, JSONObject>()
    /**
     * The last 128 request methods seen by shouldInterceptRequest, keyed by URL. beginPageDownload
     * uses them to require that a WebView download came from a GET in the current generation.
     */
    private val pageGetRequests = LinkedHashMap<String, DownloadRequest>()
    /**
     * Download id to the relative name under priritix-files, for imports registered from the app's
     * own storage.
     */
    private val importedDownloads = HashMap<String, String>()
    /**
     * The nonce baked into the current document-start script. It is empty when no script is armed,
     * and probes do nothing while it is empty.
     */
    internal var documentStartNonce = ""
    /**
     * Read once, on first access, from the app asset of that name.
     */
    internal val browserScript: String by lazy {
        assets.open("priritix-browser-protocol.js").bufferedReader().use { it.readText() }
    }
    /**
     * desktopSite is the current mode. mobileUserAgent is the WebView's default agent, captured in
     * initialize() and restored when desktop mode is turned off.
     */
    private var desktopSite = initialDesktopSite
    private var mobileUserAgent = ""
    /**
     * The generation when the chooser opened. selectedFile rejects a pick that comes back after
     * the page has changed.
     */
    private var chooserGeneration = -1
    /**
     * The handle for the injected document-start script, so it can be removed before a new one is
     * armed.
     */
    private var documentStartScript: ScriptHandler? = null
    /**
     * The URL and poll of the document probe currently running. These are cleared when readiness
     * starts or the page finishes on another URL.
     */
    internal var documentProofUrl: String? = null
    internal var documentProofToken: String? = null
    internal var documentProofPoll: Runnable? = null
    /**
     * Set to true when a page or same-document navigation starts, and set back to false by
     * invalidateReadiness. Commits, probes and ready messages are ignored while it is false.
     */
    internal var readinessAllowed = false
    /**
     * The request id of the upload or takeover whose decision is shown in the activity. Only one
     * can exist at a time.
     */
    internal var userDecision: String? = null
    /**
     * Caps a phase deadline at the client's deadline. For example, with a phase of Long.MAX_VALUE
     * and a client deadline of 5000, the result is 5000. With no client deadline, the phase value
     * is returned unchanged.
     */
    private fun boundedRequestDeadline(id: String, phaseDeadline: Long): Long {
        val processDeadline = requestDeadlines[id] ?: return phaseDeadline
        return minOf(phaseDeadline, processDeadline)
    }
    /**
     * Drops the client deadline and removes its watchdog callback from the handler.
     */
    private fun clearRequestDeadline(id: String) {
        requestDeadlines.remove(id)
        requestWatchdogs.remove(id)?.let(handler::removeCallbacks)
    }
    /**
     * Handles one protocol message. It checks the message, binds the client, applies duplicate-id
     * and method checks and any native deadline, then passes the request on. Exceptions from the
     * handlers become error replies.
     */
    fun receive(message: Message) {
        val value = message.data
        if (destroyed) return
        // Messages from another uid, another protocol version, or with a wrong session or token
        // are dropped without a reply.
        if (message.sendingUid != android.os.Process.myUid() ||
            value.getInt("protocol") != 1 ||
            value.getString("session") != identity.optString("session") ||
            value.getString("token") != identity.optString("token")
        ) return
        val id = value.getString("id") ?: return
        val method = value.getString("method") ?: return
        // Only the first hello binds a client. If that client's binder dies, the service shuts
        // down. If the tab is already ready, the startup proof is sent at once so the client does
        // not wait for the next ready event.
        if (method == "hello") {
            if (this.client != null) return
            this.client = message.replyTo ?: return
            runCatching {
                this.client!!.binder.linkToDeath({ handler.post(service::shutdown) }, 0)
            }
            if (ready) respond("ready", startupProof())
            return
        }
        // Every other method must come over the same binder that sent hello.
        if (this.client?.binder != message.replyTo?.binder) return
        if (method == "close") {
            service.shutdown()
            return
        }
        // cancel() itself sends no reply for this id; it only tears down the request.
        if (method == "cancel") {
            cancel(id)
            return
        }
        // A probe has its own duplicate-id check and needs a surface_id of 1 to 128 characters. It
        // answers whether that surface is shown right now.
        if (method == "surface_probe") {
            if (id in usedIds) {
                respond(id, error = "browser_method_denied")
                return
            }
            usedIds.add(id)
            service.bindRequest(id, this)
            val surfaceId = runCatching {
                JSONObject(value.getString("params") ?: "{}").opt("surface_id") as? String
            }.getOrNull()
            if (surfaceId.isNullOrEmpty() || surfaceId.length > 128) {
                respond(id, error = "browser_params_invalid")
                return
            }
            reply(id, JSONObject().put("shown", service.isSurfaceShown(surfaceId)).put("surface_id", surfaceId))
            return
        }
        // The method must be on the session's allow list, and the id must be new for this service.
        if (method !in PririTixBrowserProcessSession.METHODS || id in usedIds) {
            respond(id, error = "browser_method_denied")
            return
        }
        val params = value.getString("params") ?: "{}"
        usedIds.add(id)
        service.bindRequest(id, this)
        // A client deadline must be positive. The watchdog wakes at most every 100 ms. For a
        // deadline 250 ms away it runs at about 100, 200 and 250 ms, then times the request out.
        if (value.containsKey("native_deadline_elapsed_ms")) {
            val deadline = value.getLong("native_deadline_elapsed_ms")
            if (deadline <= 0L) {
                respond(id, error = "browser_params_invalid")
                return
            }
            requestDeadlines[id] = deadline
            // Re-checks until the native deadline passes, then times the request out.
            val watchdog = object : Runnable {
                override fun run() {
                    // Identity checks stop an old watchdog once respond() or clearRequestDeadline
                    // has removed or replaced it.
                    if (destroyed || requestWatchdogs[id] !== this) return
                    val remaining = deadline - SystemClock.elapsedRealtime()
                    if (remaining > 0L) {
                        handler.postDelayed(this, minOf(100L, remaining))
                    } else {
                        // A timed-out navigation or initial read is reported as
                        // browser_dom_ready_timeout together with a readiness diagnostic, taken
                        // before cancel() clears state. Any other request gets
                        // browser_request_timeout.
                        val navigation = navigationId == id
                        val initialRead = id in initialReads
                        val diagnostic = if (navigation || initialRead) readinessDiagnosticSnapshot() else null
                        cancel(id)
                        if (navigation) {
                            pageLoading = false
                            pageError = JSONObject().put("code", "browser_dom_ready_timeout")
                        }
                        respond(id, error = if (navigation || initialRead) "browser_dom_ready_timeout" else "browser_request_timeout", readiness = diagnostic)
                    }
                }
            }
            requestWatchdogs[id] = watchdog
            // If the deadline has already passed, the watchdog answers at once and the request is
            // never dispatched.
            if (SystemClock.elapsedRealtime() >= deadline) {
                watchdog.run()
                return
            }
            handler.postDelayed(watchdog, minOf(100L, deadline - SystemClock.elapsedRealtime()))
        }
        // Any exception thrown below becomes an error reply carrying the exception message, or
        // browser_action_failed when there is none.
        try {
            val action = JSONObject(params)
            // tab_id is stripped, so the request acts on this tab. For browser_command the nested
            // params.tab_id is also removed, but whether it was present is kept as trustedInternal.
            action.remove("tab_id")
            // The tabs operation is handled by the service with this tab as context.
            if (method == "browser_command" && action.optString("operation") == "tabs") {
                service.commandTabs(this, id, action.optJSONObject("params") ?: JSONObject())
            } else if (method == "browser_command") {
                val trustedInternal = action.optJSONObject("params")?.has("tab_id") == true
                action.optJSONObject("params")?.remove("tab_id")
                if (action.optString("operation") == "download_register") {
                    registerImportedDownload(id, action.optJSONObject("params") ?: JSONObject(), trustedInternal)
                } else {
                    respond(id, browserCommand(action, trustedInternal, id))
                }
            } else if (method == "navigation") {
                agentNavigation(id, action)
            } else if (method == "manual_navigation") {
                respond(id, manualNavigation(action))
            } else {
                execute(id, method, action)
            }
        } catch (e: Exception) {
            respond(id, error = e.message ?: "browser_action_failed")
        }
    }

    /**
     * Builds the WebView and its clients once. Each phase sets step, so failStartup can record
     * where it failed. Calling it on a tab that is already initialized does nothing, and calling
     * it on a destroyed tab throws.
     */
    fun initialize() {
        if (initialized()) return
        if (destroyed) throw IllegalStateException("browser_tab_not_found")
        var step = "service_create"
        try {
            // Without the startup config there is no session or token to check messages against,
            // so startup stops here.
            identity = PririTixBrowserProcessStartup.config
                ?: throw IllegalStateException("browser_process_unconfigured")
            directoryConfigured = true
        step = "webview_create"
        wrapper = MutableContextWrapper(applicationContext)
        webView = WebView(wrapper)
        step = "webview_settings"
        // File URL access is off, content URIs are allowed, mixed content is never loaded, and new
        // windows are routed through onCreateWindow rather than opened by scripts on their own.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = false
        }
        mobileUserAgent = webView.settings.userAgentString
        // Present a desktop Linux user agent so sites serve their desktop layout.
        if (desktopSite) {
            // Replaces the first parenthesised platform part of the agent with the X11 Linux
            // token, removes " Mobile" and removes the " Version/x.y" part. The rest of the
            // default agent string is kept.
            webView.settings.userAgentString = mobileUserAgent
                .replaceFirst(Regex("""\([^)]*\)"""), "(X11; Linux x86_64)")
                .replace(" Mobile", "")
                .replace(Regex(""" Version/[0-9.]+"""), "")
        }
        // Third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        step = "document_start_identity"
        // The script must be armed before the first load so the first document gets an identity.
        // Its nonce is remembered as the initial document's nonce.
        armDocumentStart()
        if (initialDocumentPending) initialDocumentNonce = documentStartNonce
        // JavascriptInterface methods run on a WebView thread, so each raw page message is moved
        // to the handler before it is parsed.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(raw: String) {
                handler.post { pageMessage(raw) }
            }
        }, "ReactNativeWebView")
        webView.webViewClient = object : WebViewClient() {
            // Called on the WebView's network thread. It never blocks and always returns null, so
            // the WebView loads the request itself.
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val navigation = linkNavigation
                // The first main-frame POST to the exact URL of a pending form navigation is
                // claimed with compareAndSet. Only one request can bind it, and the binding is
                // finished on the main thread.
                if (request.isForMainFrame && navigation != null && navigation.kind == "form" &&
                    navigation.method == "POST" && request.method == "POST" &&
                    request.url.toString() == navigation.url && !request.isRedirect &&
                    navigation.formRequest.compareAndSet(null, request.url.toString())
                ) handler.post { bindFormRequest(navigation) }
                // Keeps at most 128 entries by evicting the oldest. For example, the 129th new URL
                // removes the first key inserted.
                synchronized(pageGetRequests) {
                    if (pageGetRequests.size >= 128) pageGetRequests.remove(pageGetRequests.keys.first())
                    pageGetRequests[request.url.toString()] =
                        DownloadRequest(request.method, generation)
                }
                return null
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // Blocks URLs the policy refuses, and any about:blank load after the first page.
                // Returning true cancels the load.
                var block = !allowedUrl(url) || (url == "about:blank" && generation > 0)
                // Main-frame loads also go through link verification, which can only keep or add a
                // block.
                if (request.isForMainFrame) block = recordLinkPolicy(request, block)
                if (block && request.isForMainFrame) {
                    val target = activity
                    val expectedGeneration = generation
                    val scheme = request.url.scheme?.lowercase(Locale.ROOT).orEmpty()
                    // Only gesture-backed links with a well-formed non-web scheme are offered
                    // externally. OwnerStillCurrent drops the prompt if the tab was destroyed, the
                    // activity changed, a new page started or an action or decision is pending.
                    if (target != null && request.hasGesture() && scheme !in setOf(
                            "http", "https", "javascript", "data", "file", "about", "blob"
                        ) && Regex("""^[a-z][a-z0-9+.-]*$""").matches(scheme)
                    ) {
                        target.confirmExternalLink(request.url, OwnerStillCurrent(this@PririTixBrowserTab, target, expectedGeneration))
                    } else if ((scheme == "http" || scheme == "https") && target != null) {
                        target.showNavigationNotice(R.string.browser_web_only)
                    }
                }
                return block
            }

            // Starts a new document generation. Before the counters move, it decides whether this
            // start is the expected step of a pending link or form navigation, or a competing one
            // that invalidates it.
            override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) {
                linkNavigation?.let { current ->
                    if (!current.invalidated) {
                        val bound = navigationId == current.id &&
                            pending[current.id] === current.action &&
                            client?.binder == current.binder &&
                            documentStartNonce == current.destinationNonce
                        // The first start of a POST form at its own URL binds the navigation. If
                        // the request body was already seen, the policy is accepted as well.
                        if (current.kind == "form" && current.method == "POST" &&
                            current.startedGeneration < 0 && current.policyUrl == null &&
                            url == current.url && bound
                        ) {
                            // Uses generation + 1 because generation is incremented further down
                            // in this same callback.
                            current.startedGeneration = generation + 1
                            current.startedUrl = url
                            if (current.formRequest.get() == url) {
                                current.policyRequested = true
                                current.policyAccepted = true
                                current.policyUrl = url
                                current.policySequence = 1
                                current.startedPolicySequence = 1
                                current.navigationBound = true
                            }
                        } else if (url != null && url == current.policyUrl &&
                            current.policyAccepted && current.policySequence > current.startedPolicySequence &&
                            bound
                        ) {
                            current.startedPolicySequence = current.policySequence
                            current.startedGeneration = generation + 1
                            current.startedUrl = url
                            current.navigationBound = true
                        } else {
                            invalidateLinkNavigation("competing_navigation")
                        }
                    }
                }
                // A new page closes fullscreen video, find-in-page, any open JS dialog and the
                // registered action, all of which belonged to the old document.
                activity?.hideFullscreenVideo(webView)
                activity?.closeFindInPage(webView)
                closePageDialog(false, null)
                registeredAction = null
                pageLoading = true
                pageError = null
                pageNavigationUrl = url
                generation += 1
                // invalidateReadiness clears readinessAllowed, so it is set again afterward to let
                // this new page commit and probe.
                invalidateReadiness()
                readinessAllowed = true
                // The first page start of a bootstrap tab, with no navigation and no earlier
                // document, is recorded as the initial document's generation.
                if (initialDocumentPending && navigationId == null && lastDocumentId.isEmpty()) {
                    initialDocumentGeneration = generation
                }
                // A start that the client did not request, such as a user link or a script
                // redirect, gets fresh timing, no deadline, and the last document as its
                // predecessor.
                if (navigationId == null && !initialDocumentPending) {
                    navigationStartedAt = SystemClock.elapsedRealtime()
                    navigationDeadline = Long.MAX_VALUE
                    previousDocumentId = lastDocumentId
                }
                // Any pending action other than the active navigation, the link being verified or
                // a live takeover now targets a dead document and is answered with
                // stale_reference.
                retireDocumentActions()
                publishNavigationState()
                readinessDiagnostic = ReadinessDiagnostic()
                traceNavigation("started")
                // The document can be probed before a visible commit, so readiness does not depend
                // on that callback alone.
                probeCurrentDocument(view, url)
            }

            // Records the visible commit at most once per generation, and only for the URL the
            // WebView is currently showing. Then it starts the readiness handshake.
            override fun onPageCommitVisible(view: WebView, url: String?) {
                if (destroyed || !readinessAllowed || url == null || url != view.url) return
                readinessDiagnostic?.visualCommitSeen = true
                if (committedGeneration == generation) return
                // A proof token from a probe before the commit no longer applies.
                documentProofToken = null
                committedUrl = url
                committedGeneration = generation
                committedNavigationId = navigationId
                lastCommittedRestoreUrl = url
                service.publishTabs(this@PririTixBrowserTab)
                // A bound link navigation whose policy URL just committed in its own generation is
                // marked committed for completeLinkNavigation.
                linkNavigation?.takeIf {
                    !it.invalidated && it.navigationBound &&
                        it.startedGeneration == generation && it.policyUrl == url
                }?.committed = true
                traceNavigation("commit_visible")
                prepareReadiness(view, url)
            }

            // Marks load completion and starts readiness if the commit already happened. Otherwise
            // it probes the document, so pages that never report a visible commit can still be
            // proven.
            override fun onPageFinished(view: WebView, url: String?) {
                if (destroyed || url == null || url != view.url) return
                // The first about:blank load, with no navigation pending, is committed here so a
                // fresh tab can become ready.
                if (navigationId == null && generation <= 1 && url == "about:blank" &&
                    webView.url == url && readinessAllowed
                ) {
                    committedUrl = url
                    committedGeneration = generation
                    committedNavigationId = null
                    lastCommittedRestoreUrl = url
                    service.publishTabs(this@PririTixBrowserTab)
                }
                readinessDiagnostic?.finished = true
                pageLoading = false
                publishNavigationState()
                traceNavigation("finished")
                if (committedGeneration == generation) {
                    prepareReadiness(view, url)
                } else {
                    // A proof poll for a different URL is stopped before a new probe starts for
                    // this one.
                    if (documentProofUrl != url) {
                        documentProofPoll?.let(handler::removeCallbacks)
                        documentProofPoll = null
                        documentProofUrl = null
                        documentProofToken = null
                    }
                    probeCurrentDocument(view, url)
                }
            }

            // Confirms a pending back or forward move inside the same document. A reload, or a
            // history update that lands elsewhere after confirmation, fails the navigation.
            override fun doUpdateVisitedHistory(
                view: WebView,
                url: String?,
                isReload: Boolean
            ) {
                val pending = sameDocumentNavigation ?: return
                if (pending.history == null || !currentSameDocument(pending)) return
                if (isReload || (pending.historyCommitted && (
                        url != pending.url || !matchesHistoryDestination(pending)))) {
                    failNavigation("browser_navigation_unconfirmed")
                    return
                }
                if (url == pending.url && matchesHistoryDestination(pending)) pending.historyCommitted = true
            }

            // TLS errors are always cancelled. Only an error on the page's own navigation URL
            // fails the page and the pending navigation.
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                handler.cancel()
                if (error.url == pageNavigationUrl) {
                    pageLoading = false
                    pageError = JSONObject().put("code", "browser_tls_failed")
                    publishNavigationState()
                    failNavigation("browser_tls_failed")
                }
            }

            // Only a main-frame error for the page's navigation URL counts. Host lookup and
            // connect failures are reported as browser_network_failed, and every other error as
            // browser_navigation_failed.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                if (request.isForMainFrame && request.url.toString() == pageNavigationUrl) {
                    pageLoading = false
                    pageError = JSONObject().put(
                        "code",
                        if (error.errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                            error.errorCode == WebViewClient.ERROR_CONNECT
                        ) "browser_network_failed" else "browser_navigation_failed"
                    )
                    publishNavigationState()
                    failNavigation("browser_navigation_failed")
                }
            }

            // HTTP 400 and above on the link policy URL invalidates link verification. On the page
            // URL it records an error. That error fails only a pending human navigation; for
            // anything else the page keeps loading and the state is only published.
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) {
                val current = linkNavigation
                if (request.isForMainFrame && response.statusCode >= 400 && current != null &&
                    navigationId == current.id && pending[current.id] === current.action &&
                    request.url.toString() == current.policyUrl
                ) invalidateLinkNavigation("native_failure")
                if (request.isForMainFrame && request.url.toString() == pageNavigationUrl &&
                    response.statusCode >= 400
                ) {
                    pageError = JSONObject()
                        .put("code", "browser_http_error")
                        .put("httpStatus", response.statusCode)
                    val manualId = humanNavigationId
                    if (manualId != null && navigationId == manualId &&
                        pending[manualId]?.method == "manual_navigation"
                    ) {
                        pageLoading = false
                        failNavigation("browser_http_error")
                    } else {
                        publishNavigationState()
                    }
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Fullscreen video is allowed only for the service's current tab with an attached
            // activity that accepts it. Otherwise the page is told at once that the view is
            // hidden.
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                val target = activity
                if (destroyed || PririTixBrowserSessionService.current !== this@PririTixBrowserTab ||
                    target == null || !target.showFullscreenVideo(webView, view, callback)
                ) runCatching { callback.onCustomViewHidden() }
            }

            override fun onHideCustomView() {
                activity?.hideFullscreenVideo(webView)
            }

            // Any new-window request counts as a competing navigation for link verification. The
            // service decides whether the window opens.
            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                invalidateLinkNavigation("competing_navigation")
                return service.openWindow(
                    this@PririTixBrowserTab, isDialog, isUserGesture, resultMsg
                )
            }

            // All three JS dialog kinds go through openPageDialog, which returns true so the
            // WebView waits for this code to confirm or cancel.
            override fun onJsAlert(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ) = openPageDialog("alert", url, message, null, result)

            override fun onJsConfirm(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ) = openPageDialog("confirm", url, message, null, result)

            override fun onJsPrompt(
                view: WebView,
                url: String,
                message: String,
                defaultValue: String?,
                result: JsPromptResult
            ) = openPageDialog("prompt", url, message, defaultValue, result)

            // Progress and title changes only republish navigation state.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                publishNavigationState()
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                publishNavigationState()
            }

            // Opens the system picker for the page. An agent upload needs its pending upload
            // decision in the current generation. A human chooser needs nothing pending at all.
            // Only open and open-multiple modes are allowed, and only one chooser can be open at a
            // time.
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                val target = activity ?: return false
                if (chooser != null) return false
                val manual = userDecision
                val expectedChooserId = manual ?: "human-file-${UUID.randomUUID()}"
                if (manual != null) {
                    val action = pending[expectedChooserId] ?: return false
                    if (action.method != "upload" || action.generation != generation) return false
                } else if (pending.isNotEmpty()) return false
                if (params.mode != FileChooserParams.MODE_OPEN &&
                    params.mode != FileChooserParams.MODE_OPEN_MULTIPLE
                ) return false
                humanChooser = manual == null
                chooser?.onReceiveValue(null)
                chooser = callback
                chooserId = expectedChooserId
                chooserGeneration = generation
                // A fresh selection token. Results from an earlier opening carry a different token
                // and are discarded.
                chooserSelection = UUID.randomUUID().toString().also {
                    uploadSelections[expectedChooserId] = it
                }
                val mimeTypes = params.acceptTypes
                    .filter { it.matches(Regex("""^[a-zA-Z0-9!#$&^_.+*-]+/[a-zA-Z0-9!#$&^_.+*-]+$""")) }
                    .distinct()
                    .take(16)
                return try {
                    target.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = mimeTypes.singleOrNull() ?: "*/*"
                        if (mimeTypes.size > 1) putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                        // Multi-select is offered only to a human chooser. Agent uploads go
                        // through selectedFile, which takes a single URI.
                        putExtra(
                            Intent.EXTRA_ALLOW_MULTIPLE,
                            humanChooser && params.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                        )
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }, 701)
                    true
                } catch (_: Exception) {
                    chooser = null
                    chooserId = null
                    chooserSelection = null
                    uploadSelections.remove(expectedChooserId)
                    callback.onReceiveValue(null)
                    false
                }
            }

            // Camera, microphone and other page permission requests are always denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                request.deny()
            }
        }
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            beginPageDownload(
                url, userAgent, contentDisposition, mimeType, contentLength
            )
        }
        // A touch-down by the user invalidates link verification and fails any pending history
        // move inside the same document. Returning false lets the WebView handle the touch as
        // usual.
        webView.setOnTouchListener { _, event ->
            if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                invalidateLinkNavigation("competing_navigation")
                sameDocumentNavigation?.history?.let { failNavigation("browser_navigation_unconfirmed") }
            }
            false
        }
        // Gives the WebView the display size before it is attached to any window, so pages lay out
        // and capture works while it has no activity.
        val metrics = resources.displayMetrics
        webView.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY)
        )
        webView.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        step = "blank_load"
        // Bootstrap tabs start timing here with no deadline. The initial document then waits for
        // the ready handshake.
        if (bootstrap) {
            navigationStartedAt = SystemClock.elapsedRealtime()
            navigationDeadline = Long.MAX_VALUE
            webView.loadUrl(initialUrl)
        }
        initializationComplete = true
        } catch (error: Throwable) {
            failStartup(step, error)
        }
    }

  // A failing main tab takes the whole browser process down; other tabs are torn down in place.
  private fun failStartup(phase: String, error: Throwable): Nothing {
    // The main tab, unless it is a restored pending tab, records the failure and kills its own
    // process.
    if (tabId == "main" && !restoredPending) {
      PririTixBrowserProcessStartup.recordFailure(phase, error)
      Process.killProcess(Process.myPid())
      throw IllegalStateException("browser_process_startup_failed")
    }
    // Other tabs are torn down in place. The generation is bumped so callbacks captured before the
    // failure see a mismatch.
    initializationComplete = false
    generation++
    invalidateReadiness()
    clearNavigationWatchdog()
    // Each teardown step is wrapped on its own, because the WebView may be only partly built when
    // startup fails.
    runCatching { revokeDocumentStart() }
    if (this::webView.isInitialized) {
      runCatching {
        webView.setWebViewClient(WebViewClient())
        webView.setWebChromeClient(null)
      }
      runCatching {
        webView.removeJavascriptInterface("ReactNativeWebView")
        webView.stopLoading()
      }
      runCatching {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
      }
    }
    pageLoading = false
    pageNavigationUrl = null
    pageError = null
    // Resets the initial-document tracking, so a later initialize() starts from the same state as
    // a new tab.
    initialDocumentPending = bootstrap
    initialDocumentGeneration = -1
    initialDocumentNonce = ""
    lastDocumentId = ""
    lastDocumentNonce = ""
    lastDocumentOrigin = 0.0
    throw IllegalStateException("browser_tab_start_failed")
  }

  /**
   * Writes one JSON log line per navigation phase, with the generation, elapsed time and whether a
   * navigation is pending.
   */
  internal fun traceNavigation(phase: String) {
    Log.i(
      "PririTixBrowserNavigation",
      JSONObject()
        .put("phase", phase)
        .put("generation", generation)
        .put(
          "elapsedMs",
          SystemClock.elapsedRealtime() - navigationStartedAt
        )
        .put("navigationPending", navigationId != null)
        .toString()
    )
  }

  /**
   * Cancels every readiness, same-document and proof poll and forgets the committed document. It
   * leaves navigationId and pending untouched, so callers decide what happens to the request.
   */
  private fun invalidateReadiness() {
    readinessPoll?.let(handler::removeCallbacks)
    readinessPoll = null
    sameDocumentPoll?.let(handler::removeCallbacks)
    sameDocumentPoll = null
    sameDocumentNavigation = null
    documentProofPoll?.let(handler::removeCallbacks)
    documentProofPoll = null
    documentProofUrl = null
    documentProofToken = null
    readinessDiagnostic = null
    ready = false
    bridgeToken = ""
    committedUrl = null
    committedGeneration = -1
    committedNavigationId = null
    readinessAllowed = false
  }

  /**
   * Needs the DOCUMENT_START_SCRIPT WebView feature and throws without it. The old script is
   * removed first. documentStartNonce is set only after the new script is installed, so a failure
   * leaves it empty.
   */
  private fun armDocumentStart() {
    check(
      WebViewFeature.isFeatureSupported(
        WebViewFeature.DOCUMENT_START_SCRIPT
      )
    ) {
      "browser_document_start_unsupported"
    }
    documentStartScript?.remove()
    documentStartScript = null
    documentStartNonce = ""
    val nonce = UUID.randomUUID().toString()
    // The nonce is inserted as a quoted JSON string, and the "*" rule applies the script to every
    // origin.
    documentStartScript = WebViewCompat.addDocumentStartJavaScript(
      webView,
      DOCUMENT_START_IDENTITY_SCRIPT.replace(
        "__PRIRITIX_NAVIGATION_NONCE__",
        JSONObject.quote(nonce)
      ),
      setOf("*")
    )
    documentStartNonce = nonce
  }

  /**
   * After revocation no new document gets a nonce, and probes stop because documentStartNonce is
   * empty.
   */
  private fun revokeDocumentStart() {
    documentStartScript?.remove()
    documentStartScript = null
    documentStartNonce = ""
  }

  // Cancels every pending action except the active navigation, the active link and a still-valid takeover.
  private fun retireDocumentActions() {
    // cancel() runs before respond(), so page-side work stops first and each stale action then
    // gets a stale_reference error.
    pending
      .filterKeys {
        it != navigationId &&
          it != linkNavigation?.id &&
          (it != userDecision || pending[it]?.method != "takeover" || it in cancelled)
      }
      .keys
      .toList()
      .forEach {
        cancel(it)
        respond(it, error = "stale_reference")
      }
  }

  /**
   * The same-document move is still the live navigation for this client, generation and action,
   * and its deadline has not passed.
   */
  private fun currentSameDocument(navigation: SameDocumentNavigation) =
    !destroyed && navigationId == navigation.id &&
      pending[navigation.id] === navigation.action &&
      navigation.id !in cancelled &&
      generation == navigation.generation && client?.binder == navigation.binder &&
      SystemClock.elapsedRealtime() < navigationDeadline

  /**
   * Checks the back-forward list against the recorded move. For example, source 2, target 1, size
   * 4 needs the list to still have 4 entries, current index 1, and that item's url and originalUrl
   * equal to the recorded ones.
   */
  private fun matchesHistoryDestination(navigation: SameDocumentNavigation): Boolean {
    val expected = navigation.history ?: return true
    val list = webView.copyBackForwardList()
    if (
      expected.sourceIndex == expected.targetIndex ||
      list.size != expected.size ||
      list.currentIndex != expected.targetIndex ||
      expected.targetIndex !in 0..<list.size
    ) return false
    return list.getItemAtIndex(expected.targetIndex).let {
      webView.url == expected.url && it.url == expected.url && it.originalUrl == expected.originalUrl
    }
  }

  /**
   * Fills the proof script with what the page must report. sameDocumentId is null for a new
   * document, in which case the page's id must differ from previousDocumentId instead.
   */
  internal fun documentProofScript(url: String) = DOCUMENT_PROOF_SCRIPT.replace(
    "__PRIRITIX_DOCUMENT_EXPECTATION__",
    JSONObject()
      .put("url", url)
      .put("nonce", sameDocumentNavigation?.nonce ?: documentStartNonce)
      .put("previousDocumentId", previousDocumentId)
      .put("sameDocumentId", sameDocumentNavigation?.documentId ?: JSONObject.NULL)
      .put(
        "origin",
        sameDocumentNavigation?.origin
          ?: JSONObject.NULL
      )
      .toString()
  )

  // Accepts a page-reported document identity only if it fits the navigation currently expected.
  internal fun matchesDocumentProof(proof: JSONObject, url: String): Boolean {
    // The shape checks come first: same URL as the WebView, domReady, a non-empty id of at most
    // 128 characters, a nonce, and a finite non-negative origin.
    val id = proof.optString("documentId")
    val nonce = proof.optString("nonce")
    val origin = proof.optDouble(
      "origin",
      Double.NaN
    )
    if (
      url != webView.url ||
      proof.optString("url") != url ||
      !proof.optBoolean("domReady") ||
      id.isEmpty() ||
      id.length > 128 ||
      nonce.isEmpty() ||
      !origin.isFinite() ||
      origin < 0.0
    ) return false
    // A same-document move must keep the very same document, so id, nonce and origin must all
    // equal the recorded values.
    val navigation = sameDocumentNavigation
    if (navigation != null) {
      return currentSameDocument(navigation) &&
        (navigation.history == null ||
          (navigation.historyCommitted && matchesHistoryDestination(navigation))) &&
        url == navigation.url &&
        id == navigation.documentId &&
        nonce == navigation.nonce &&
        origin == navigation.origin
    }
    // A new document needs the current nonce, a new id and a positive time origin. The initial
    // about:blank may report origin 0.
    val blankStart = navigationId == null &&
      generation <= 1 && url == "about:blank"
    return nonce == documentStartNonce &&
      id != previousDocumentId &&
      (blankStart || origin > 0.0) &&
      (
        navigationId != null || blankStart || currentInitialDocument(url) ||
          previousDocumentId.isNotEmpty()
      )
  }

  /**
   * True only for the first bootstrap document while no navigation is pending, in the generation
   * and with the nonce recorded when it started, and before its deadline.
   */
  private fun currentInitialDocument(url: String) =
    initialDocumentPending && navigationId == null &&
      lastDocumentId.isEmpty() && previousDocumentId.isEmpty() &&
      generation > 0 && initialDocumentGeneration == generation &&
      documentStartNonce == initialDocumentNonce &&
      initialDocumentNonce.isNotEmpty() && pageNavigationUrl != null &&
      allowedUrl(url) && webView.url == url &&
      SystemClock.elapsedRealtime() < navigationDeadline

  // Polls every 100 ms until the same-document navigation is proven by the page, then commits it.
  private fun pollSameDocument(navigation: SameDocumentNavigation) {
    // On each tick it checks that the move is still current, then that history is confirmed, then
    // that the WebView shows the target URL, and only then asks the page for proof.
    val poll = object : Runnable {
      override fun run() {
        if (sameDocumentPoll !== this || sameDocumentNavigation !== navigation ||
          !currentSameDocument(navigation)
        ) return
        if (navigation.history != null &&
          (!navigation.historyCommitted || !matchesHistoryDestination(navigation))
        ) {
          handler.postDelayed(this, 100)
          return
        }
        if (webView.url != navigation.url) {
          handler.postDelayed(this, 100)
          return
        }
        // The callback checks the state again, because the navigation can change between the
        // script being sent and its result arriving.
        webView.evaluateJavascript(documentProofScript(navigation.url)) { raw ->
          if (sameDocumentPoll !== this || sameDocumentNavigation !== navigation ||
            !currentSameDocument(navigation)
          ) return@evaluateJavascript
          if (navigation.history != null &&
            (!navigation.historyCommitted || !matchesHistoryDestination(navigation))
          ) return@evaluateJavascript
          // The script returns a JSON string, so the callback value is decoded twice. A null
          // result fails the cast and the poll runs again in 100 ms.
          val proof = runCatching { JSONObject(JSONTokener(raw).nextValue() as String) }
            .getOrNull()
          if (proof == null || !matchesDocumentProof(proof, navigation.url)) {
            handler.postDelayed(this, 100)
            return@evaluateJavascript
          }
          // A proven move counts as a commit of the same URL in the new generation, and readiness
          // then runs as for a new page.
          sameDocumentPoll = null
          committedUrl = navigation.url
          committedGeneration = generation
          committedNavigationId = navigation.id
          lastCommittedRestoreUrl = navigation.url
          service.publishTabs(this@PririTixBrowserTab)
          traceNavigation("same_document_verified")
          prepareReadiness(webView, navigation.url)
        }
      }
    }
    sameDocumentPoll = poll
    handler.post(poll)
  }

  /**
   * With an id, only that navigation's watchdog is removed. For example, respond() for an
   * unrelated request leaves the navigation timer in place.
   */
  private fun clearNavigationWatchdog(expectedId: String? = null) {
    val active = navigationWatchdog ?: return
    if (expectedId != null && active.first != expectedId) return
    navigationWatchdog = null
    handler.removeCallbacks(active.second)
  }

  @Throws(JSONException::class)
  private fun startupProof(): JSONObject {
    check(!destroyed && ready && directoryConfigured) {
      "browser_ready_invalid"
    }
    return JSONObject()
      .put("ready", true)
      .put("directory_configured", true)
      .put("egress_pinning_supported", false)
      .put("network_transport", "system")
      .put("tab_id", tabId)
      .put("active_tab_id", service.activeTabId)
  }

  /**
   * Ends the current navigation with a reason. A link navigation gets an unverified link receipt
   * (ok true, verified false); any other navigation gets an error with a readiness diagnostic. A
   * takeover that was waiting for readiness gets the same error.
   */
  internal fun failNavigation(reason: String) {
    traceNavigation(reason)
    val id = navigationId
    val active = linkNavigation?.takeIf {
      it.id == id && pending[it.id] === it.action
    }
    active?.takeIf { !it.invalidated }?.let {
      it.invalidated = true
      // A readiness timeout becomes link reason "timeout"; any other reason becomes
      // "native_failure".
      it.reason = if (reason == "browser_dom_ready_timeout") {
        "timeout"
      } else "native_failure"
    }
    // The diagnostic is taken before invalidateReadiness clears it.
    val readiness = readinessDiagnosticSnapshot()
    pageLoading = false
    // An earlier, more specific error such as a TLS or HTTP failure is kept over the general
    // reason.
    pageError = pageError ?: JSONObject().put("code", reason)
    navigationId = null
    initialDocumentPending = false
    invalidateReadiness()
    // Revoking the script means documents loaded after the failure carry no nonce and cannot pass
    // a proof.
    revokeDocumentStart()
    active?.let {
      respond(
        it.id,
        linkReceipt(it, verified = false)
      )
    } ?: id?.let { respond(it, error = reason, readiness = readiness) }
    val decision = userDecision?.takeIf {
      it == completedTakeover &&
        pending[it]?.method == "takeover"
    }
    decision?.let { respond(it, error = reason) }
  }

    /**
     * Starts a proof poll for a document that loaded without a commit callback. It is skipped once
     * the tab is ready, while another poll runs, or during a same-document move.
     */
    private fun probeCurrentDocument(view: WebView, url: String?) {
        if (destroyed || ready || !readinessAllowed || url == null || !allowedUrl(url)) return
        if (documentProofPoll != null || sameDocumentNavigation != null) return
        val navigationId = navigationId
        val active = navigationId?.let(pending::get)
        // A navigation id whose action is gone means the request was already answered, so nothing
        // is probed.
        if (navigationId != null && active == null) return
        // With no navigation pending, only a page that follows a proven document, or the initial
        // document, is probed. Other pages get no readiness.
        if (navigationId == null && previousDocumentId.isEmpty() && !initialDocumentPending) return
        val generation = generation
        val nonce = documentStartNonce
        val previousDocument = previousDocumentId
        val currentClient = client?.binder
        val session = identity.getString("session")
        val token = identity.getString("token")
        val deadline = navigationDeadline
        val diagnostic = readinessDiagnostic
        // Without a document-start nonce there is nothing for the script to match.
        if (nonce.isEmpty()) return
        // PririTixBrowserTabProbePoll re-checks the state captured above on every step and ends
        // once a newer navigation, client, session or nonce took over.
        val poll = PririTixBrowserTabProbePoll(
            this, generation, navigationId, nonce, previousDocument, session, token, currentClient,
            active, deadline, view, url, diagnostic
        )
        // Remembering the URL lets onPageFinished stop this poll when the page finishes on a
        // different URL.
        documentProofPoll = poll
        documentProofUrl = url
        handler.post(poll)
    }

    /**
     * Returns null when no readiness attempt is running. Otherwise the stage flags, counts,
     * generation and elapsed time become a versioned diagnostic object.
     */
    private fun readinessDiagnosticSnapshot(): JSONObject? =
        readinessDiagnostic?.let { diagnostic ->
            JSONObject()
                .put("schema", "priritix.browser-readiness-diagnostic/v1")
                .put("phase", "native_readiness")
                .put("stage", diagnostic.stage)
                .put("started", diagnostic.started)
                .put("visual_commit_seen", diagnostic.visualCommitSeen)
                .put("finished", diagnostic.finished)
                .put("document_probe_started", diagnostic.documentProbeStarted)
                .put("document_probe_returned", diagnostic.documentProbeReturned)
                .put("document_proof_matched", diagnostic.documentProofMatched)
                .put("protocol_probe_started", diagnostic.protocolProbeStarted)
                .put("protocol_probe_returned", diagnostic.protocolProbeReturned)
                .put("ready_message_received", diagnostic.readyMessageReceived)
                .put("generation", generation)
                .put("elapsed_ms", max(0L, SystemClock.elapsedRealtime() - navigationStartedAt))
                .put("document_probe_count", diagnostic.documentProbeCount)
                .put("protocol_probe_count", diagnostic.protocolProbeCount)
        }

    /**
     * Starts the ready handshake for the committed document. The commit must match the current
     * generation, URL and navigation id, and only one handshake runs at a time.
     */
    fun prepareReadiness(view: WebView, url: String?) {
        if (destroyed || ready || !directoryConfigured || !readinessAllowed || url == null || url != view.url) return
        if (readinessPoll != null || committedGeneration != generation ||
            committedUrl != url || committedNavigationId != navigationId
        ) return
        // The document probe is no longer needed once the handshake takes over.
        documentProofPoll?.let(handler::removeCallbacks)
        documentProofPoll = null
        documentProofUrl = null
        documentProofToken = null
        val generation = generation
        val navigationId = navigationId
        val token = UUID.randomUUID().toString()
        val diagnostic = readinessDiagnostic
        bridgeToken = token
        val readyMessage = JSONObject()
            .put("type", "priritix.browser.ready")
            .put("token", token)
            .put("generation", generation)
            .put("url", url)
        // The poll carries the generation, navigation id and token it was started with.
        // pageMessage accepts the ready message only when those still match.
        val poll = ReadinessPoll(this, generation, navigationId, token, view, url, readyMessage, diagnostic, Ref.ObjectRef())
        readinessPoll = poll
        handler.post(poll)
    }

    /**
     * Removes the pending pre-draw listener. If the recorded observer has died, the WebView's
     * current one is used instead.
     */
    private fun clearSurfaceLayout(owner: PririTixBrowserActivity? = null) {
        val layout = surfaceLayout ?: return
        if (owner != null && layout.owner !== owner) return
        val observer = if (layout.observer.isAlive) layout.observer else webView.viewTreeObserver
        if (observer.isAlive) observer.removeOnPreDrawListener(layout.listener)
        surfaceLayout = null
    }

    /**
     * Moves the WebView into an activity of this session. Any screenshot in progress is released
     * first and restarted afterward. The view is moved only when the activity changed or the view
     * has no parent.
     */
    fun attach(owner: PririTixBrowserActivity): Boolean {
        if (destroyed || owner.intent.getStringExtra("session") != identity.getString("session")) return false
        val rendering = captureRendering
        rendering?.let { releaseCaptureRendering(it.id) }
        if (activity !== owner || webView.parent == null) {
            clearSurfaceLayout()
            surfaceLayoutReady = false
            activity = owner
            // The WebView's context now resolves to the activity.
            wrapper.baseContext = owner
            respond(
                "surface_attached",
                JSONObject().put("surface_id", owner.intent.getStringExtra("surface_id")),
            )
            webView.parent?.let { (it as? ViewGroup)?.removeView(webView) }
            owner.attachWebView(webView)
            owner.updateExecutionProgress(service.executionProgress ?: JSONObject())
            publishNavigationState()
            val observer = webView.viewTreeObserver
            // Waits until the attached view is shown, laid out and non-empty before marking the
            // surface ready and reporting it. A listener that is no longer registered is ignored.
            val listener = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    val registered = surfaceLayout?.listener === this
                    if (!registered) return true
                    if (
                        activity === owner &&
                        !destroyed &&
                        webView.isAttachedToWindow &&
                        webView.isShown &&
                        !webView.isLayoutRequested &&
                        webView.width > 0 &&
                        webView.height > 0
                    ) {
                        clearSurfaceLayout(owner)
                        surfaceLayoutReady = true
                        reportSurface(owner, owner.hasWindowFocus())
                    }
                    return true
                }
            }
            surfaceLayout = SurfaceLayout(owner, observer, listener)
            observer.addOnPreDrawListener(listener)
            webView.requestLayout()
            webView.invalidate()
        }
        // A pending decision is shown again in the new activity, except a takeover that has
        // already been accepted.
        userDecision?.let { id ->
            if (completedTakeover != id) {
                pauseDecision(id, true)
                val action = pending[id]
                owner.showDecision(action?.method ?: "", id)
            }
        }
        // A JS dialog that opened while no activity was attached is shown now.
        presentPageDialog(owner)
        webView.onResume()
        webView.post { reportSurface(owner, owner.hasWindowFocus()) }
        rendering?.let(::resumeCaptureRendering)
        return true
    }

    /**
     * Tells the client whether this activity's surface is visible, focused and laid out.
     */
    fun reportSurface(owner: PririTixBrowserActivity, focused: Boolean) {
        if (activity !== owner || destroyed) return
        val shown = focused &&
            !owner.isFinishing &&
            surfaceLayoutReady &&
            webView.isAttachedToWindow &&
            webView.isShown &&
            webView.width > 0 &&
            webView.height > 0
        respond(
            "surface",
            JSONObject()
                .put("shown", shown)
                .put("surface_id", owner.intent.getStringExtra("surface_id")),
        )
    }

    /**
     * Like reportSurface's check, but for a given surface id, and it reads the window focus
     * itself.
     */
    fun isSurfaceShown(surfaceId: String?): Boolean {
        val owner = activity ?: return false
        return !surfaceId.isNullOrEmpty() &&
            owner.intent.getStringExtra("surface_id") == surfaceId &&
            !owner.isFinishing &&
            surfaceLayoutReady &&
            owner.hasWindowFocus() &&
            webView.isAttachedToWindow &&
            webView.isShown &&
            webView.width > 0 &&
            webView.height > 0
    }

    /**
     * A destroyed surface that is not the attached one is only reported as detached.
     */
    fun surfaceDestroyed(owner: PririTixBrowserActivity) {
        if (destroyed || owner.intent.getStringExtra("session") != identity.getString("session")) return
        if (activity === owner) detach(owner) else respond(
            "surface_detached",
            JSONObject().put("surface_id", owner.intent.getStringExtra("surface_id")),
        )
    }

    /**
     * Unhooks the WebView from the activity. The JS dialog window is dismissed, but pageDialog
     * stays pending so attach() can show it again. A screenshot in progress resumes without a
     * window, on a virtual display.
     */
    fun detach(owner: PririTixBrowserActivity) {
        if (activity !== owner) return
        val rendering = captureRendering
        rendering?.let { releaseCaptureRendering(it.id) }
        owner.hideFullscreenVideo(webView)
        owner.closeFindInPage(webView)
        clearSurfaceLayout(owner)
        surfaceLayoutReady = false
        pageDialogUi?.dismiss()
        pageDialogUi = null
        userDecision?.let { pauseDecision(it, false) }
        (webView.parent as? ViewGroup)?.removeView(webView)
        activity = null
        // The WebView's context goes back to the application context, so it does not keep the
        // activity alive.
        wrapper.baseContext = applicationContext
        respond(
            "surface",
            JSONObject()
                .put("shown", false)
                .put("surface_id", owner.intent.getStringExtra("surface_id")),
        )
        respond(
            "surface_detached",
            JSONObject().put("surface_id", owner.intent.getStringExtra("surface_id")),
        )
        rendering?.let(::resumeCaptureRendering)
    }

    /**
     * Runs one browser_command operation and returns its reply, or throws an error code that
     * receive() turns into an error reply.
     */
    private fun browserCommand(envelope: JSONObject, trustedInternal: Boolean, requestId: String): JSONObject {
        val params = envelope.optJSONObject("params") ?: JSONObject()
        return when (envelope.optString("operation")) {
            "interaction_state" -> JSONObject().put("tab_id", tabId).put("active_tab_id", service.activeTabId).put("generation", generation).put("dialog", pageDialog ?: JSONObject.NULL)
            "dialog_respond" -> {
                // The reply must name the current dialog's id and generation. "accept" confirms
                // and "dismiss" cancels. text is passed only to prompts.
                val dialog = pageDialog ?: throw IllegalStateException("browser_dialog_not_found")
                val dialogGeneration = params.optInt("generation", -1)
                if (params.optString("id") != dialog.getString("id") || dialogGeneration != generation || dialog.getInt("generation") != generation) throw IllegalStateException("browser_dialog_stale")
                val answer = params.optString("response")
                if (answer !in listOf("accept", "dismiss")) throw IllegalStateException("browser_params_invalid")
                val promptText = if (params.has("text")) params.getString("text") else null
                if (!closePageDialog(answer == "accept", promptText)) throw IllegalStateException("browser_dialog_consumption_unknown")
                JSONObject().put("ok", true).put("id", dialog.getString("id")).put("generation", dialog.getInt("generation")).put("consumed", true).also { response -> dialog.optJSONObject("owner_action")?.let { response.put("owner_action", JSONObject(it.toString())) } }
            }
            "execution_progress" -> {
                // Limits: 16 KiB of JSON, a task id of up to 160 characters, a label of 512, a
                // summary of 1024 and at most 32 steps.
                val bytes = params.toString().toByteArray(Charsets.UTF_8)
                val steps = params.optJSONArray("steps")
                if (bytes.size > 16 * 1024 || params.optString("task_id").length > 160 || params.optString("label").length > 512 || params.optString("summary").length > 1024 || (steps?.length() ?: 0) > 32) throw IllegalStateException("browser_params_invalid")
                val rawTaskId = params.opt("task_id") as? String ?: throw IllegalStateException("browser_params_invalid")
                val epochNumber = (params.opt("epoch") as? Number)?.toDouble() ?: Double.NaN
                // The epoch must be a whole number within the exactly representable integer range of a double.
                if (!epochNumber.isFinite() || epochNumber < 0.0 || epochNumber > 9_007_199_254_740_991.0 || epochNumber % 1.0 != 0.0) throw IllegalStateException("browser_params_invalid")
                // An empty task id is only accepted as a fully reset idle state.
                val validProgress = if (rawTaskId.isEmpty()) {
                    epochNumber == 0.0 &&
                        params.optString("phase") == "idle" &&
                        (params.opt("completed") as? Number)?.toDouble() == 0.0 &&
                        (params.opt("observed") as? Number)?.toDouble() == 0.0 &&
                        params.optJSONArray("steps")?.length() == 0 &&
                        params.opt("can_stop") == false
                } else {
                    epochNumber > 0.0
                }
                if (!validProgress) throw IllegalStateException("browser_params_invalid")
                // An empty task id clears the stored progress. Otherwise a copy is stored and
                // shown in the current tab's activity.
                service.executionProgress = if (rawTaskId.isEmpty()) null else JSONObject(params.toString())
                PririTixBrowserSessionService.current?.attachedActivity()?.updateExecutionProgress(service.executionProgress ?: JSONObject())
                JSONObject().put("ok", true).put("task_id", rawTaskId).put("epoch", epochNumber.toLong())
            }
            "download_prepare" -> {
                // bytes must be a positive whole number no larger than 2^53 - 1; for example 4096
                // passes and 4096.5 fails. sha256 must be 64 lowercase hex digits.
                val bytes = params.opt("bytes") as? Number
                val sha256 = params.optString("sha256")
                val downloadRequestId = params.optString("request_id")
                if (bytes == null || bytes.toDouble() <= 0.0 ||
                    bytes.toDouble() > 9_007_199_254_740_991.0 ||
                    bytes.toDouble() != bytes.toLong().toDouble() ||
                    !Regex("[a-f0-9]{64}").matches(sha256) ||
                    !Regex("[a-zA-Z0-9_-]{1,160}").matches(downloadRequestId)
                ) throw IllegalStateException("browser_download_registration_invalid")
                val id = UUID.randomUUID().toString()
                // The transport request id is kept so cancelling that request also drops this
                // registration.
                pendingDownloadImports[id] = JSONObject()
                    .put("bytes", bytes.toLong())
                    .put("sha256", sha256)
                    .put("request_id", downloadRequestId)
                    .put("transport_request_id", requestId)
                JSONObject().put("ok", true).put("id", id)
            }
            "download_discard" -> {
                // Drops one registration by id, plus every registration that names the same
                // request_id.
                pendingDownloadImports.remove(params.optString("id"))
                val requestId = params.optString("request_id")
                if (requestId.isNotEmpty()) pendingDownloadImports.entries.removeAll { it.value.optString("request_id") == requestId }
                JSONObject().put("ok", true).put("id", params.optString("id"))
            }
            "ui_preferences" -> {
                // Exactly one key, a boolean haptics_enabled, is accepted.
                val enabled = params.opt("haptics_enabled") as? Boolean ?: throw IllegalStateException("browser_params_invalid")
                if (params.length() != 1) throw IllegalStateException("browser_params_invalid")
                service.hapticsEnabled = enabled
                JSONObject().put("ok", true).put("haptics_enabled", enabled)
            }
            "download_claim", "download_state", "download_cancel" -> service.downloadCommand(envelope.optString("operation"), params, if (trustedInternal) this else null)
            "action_start", "action_finish" -> {
                // Lets the client reserve the tab for one click, type, select or key on the
                // current ready document. A start is accepted only when the tab is idle. Repeating
                // the same start is allowed, and a finish clears the reservation only on an exact
                // match.
                val actionRequestId = params.optString("request_id")
                val method = params.optString("method")
                if (activity?.isFindingInPage(webView) == true) throw IllegalStateException("browser_session_busy")
                if (actionRequestId.isEmpty() || actionRequestId.length > 160 || method !in listOf("click", "type", "select", "key") || params.optInt("generation", -1) != generation || !ready) throw IllegalStateException("browser_action_stale")
                val current = JSONObject()
                    .put("request_id", actionRequestId)
                    .put("method", method)
                    .put("generation", generation)
                if (envelope.optString("operation") == "action_start") {
                    val existing = registeredAction
                    if (existing == null || existing.toString() == current.toString()) {
                        if (!(pending.isEmpty() && initialReads.isEmpty() && chooser == null && userDecision == null)) throw IllegalStateException("browser_session_busy")
                        registeredAction = current
                    } else {
                        throw IllegalStateException("browser_session_busy")
                    }
                } else if (registeredAction?.toString() == current.toString()) {
                    registeredAction = null
                }
                JSONObject(current.toString()).put("ok", true)
            }
            else -> throw IllegalStateException("browser_method_denied")
        }
    }

    /**
     * Cancels a running page download, or returns the receipt of a completed one. Imported
     * downloads return their sandbox name instead of a file URI.
     */
    fun ownedDownloadCommand(operation: String, value: JSONObject): JSONObject {
        val id = value.optString("id")
        val item = pageDownloads[id] ?: throw IllegalStateException("browser_download_not_found")
        if (operation == "download_cancel") {
            if (item.optString("state") != "downloading") throw IllegalStateException("browser_download_not_running")
            cancelled.add(id)
            downloads[id]?.cancel()
            item.put("state", "cancelled")
            publishPageDownload(item)
            return JSONObject().put("ok", true).put("id", id)
        }
        if (operation != "download_claim" || item.optString("state") != "completed") throw IllegalStateException("browser_download_not_completed")
        importedDownloads[id]?.let { name ->
            return JSONObject().put("sandbox_name", name).put("bytes", item.getLong("bytes")).put("sha256", item.getString("sha256"))
        }
        return pageDownloadArtifacts[id] ?: throw IllegalStateException("browser_download_not_completed")
    }

    /**
     * Registers a file in the app's own storage as a download. It must match a prepared
     * registration in size and hash, and the command must have carried a tab id. Hashing runs on
     * the download executor, and the reply is posted back to the main thread.
     */
    private fun registerImportedDownload(callbackId: String, result: JSONObject, trustedInternal: Boolean) {
        val id = result.optString("id")
        val registration = pendingDownloadImports[id]
        val name = result.optString("name")
        val mime = result.optString("mime_type")
        if (!trustedInternal || registration == null || result.optLong("bytes", -1) != registration.getLong("bytes") || result.optString("sha256") != registration.getString("sha256") || name.isEmpty() || name.length > 1024 || mime.length > 128) throw IllegalStateException("browser_download_registration_invalid")
        val root = File(filesDir, "priritix-files").canonicalFile
        val file = File(URI(result.getString("uri")))
        // Only plain relative names that resolve inside the app's priritix-files directory are accepted.
        if (file.absolutePath != File(File(filesDir, "priritix-files"), name).absolutePath || name.split('/').any { it.isEmpty() || it == "." || it == ".." } || !file.canonicalPath.startsWith(root.path + File.separator)) throw IllegalStateException("browser_download_registration_invalid")
        service.downloadIo.execute {
            val checked = runCatching {
                if (!file.isFile || file.length() != registration.getLong("bytes")) throw IllegalStateException("browser_download_file_unavailable")
                val digest = MessageDigest.getInstance("SHA-256")
                var size = 0L
                file.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        digest.update(buffer, 0, read)
                    }
                }
                // Re-reads the whole file so the size and SHA-256 are checked on the actual bytes
                // on disk. The hash is formatted as lowercase hex.
                if (size != registration.getLong("bytes") || file.length() != size || digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) } != registration.getString("sha256")) throw IllegalStateException("browser_download_file_unavailable")
            }
            handler.post {
                // The registration must still be the same object. If it was discarded or
                // re-prepared meanwhile, the request is answered as cancelled.
                if (destroyed || cancelled.contains(callbackId) || pendingDownloadImports[id] !== registration) return@post respond(callbackId, error = "browser_action_cancelled")
                checked.onFailure { return@post respond(callbackId, error = "browser_download_file_unavailable") }
                val item = JSONObject().put("id", id).put("state", "completed").put("received_bytes", registration.getLong("bytes")).put("bytes", registration.getLong("bytes")).put("sha256", registration.getString("sha256")).put("suggested_name", file.name).put("mime_type", mime).put("completed_at", System.currentTimeMillis())
                importedDownloads[id] = name
                pendingDownloadImports.remove(id)
                pageDownloads[id] = item
                publishPageDownload(item)
                respond(callbackId, JSONObject().put("ok", true).put("id", id))
            }
        }
    }

    /**
     * Returns copies, so callers cannot change the stored state objects.
     */
    fun downloadStates(): List<JSONObject> =
        pageDownloads.values.map { JSONObject(it.toString()) }
    /**
     * Removes the oldest failed or cancelled download that has no call still running, and reports
     * whether one was removed.
     */
    fun discardTerminalDownload(): Boolean = pageDownloads.entries.firstOrNull {
        it.value.optString("state") in setOf("failed", "cancelled") &&
            !downloads.containsKey(it.key)
    }?.let { pageDownloads.remove(it.key); true } ?: false
    fun hasDownload(id: String) = pageDownloads.containsKey(id)
    fun emitTabs(state: JSONObject) = respond("browser_tabs_event", state)
    /**
     * A stop request is passed on only from the attached activity, for the current task and epoch,
     * and only when the stored progress allows stopping.
     */
    fun requestExecutionStop(owner: PririTixBrowserActivity, taskId: String, epoch: Long) = try {
        val progress = service.executionProgress
        if (destroyed || activity !== owner || epoch <= 0L || progress == null ||
            progress.optString("task_id") != taskId || progress.optLong("epoch", 0L) != epoch ||
            progress.opt("can_stop") != true) false else {
            respond("browser_stop_requested", JSONObject()
                .put("task_id", taskId).put("epoch", epoch))
            true
        }
    } catch (error: Throwable) { throw rethrow(error) }
    /**
     * The page-dialog calls below run inside try blocks whose catch hands any failure on as it is.
     */
    private fun rethrow(error: Throwable): Throwable = error
    /**
     * Holds one JS dialog at a time. A second dialog, or one on a destroyed tab, is cancelled at
     * once. Either way it returns true, so the WebView shows none of its own.
     */
    private fun openPageDialog(type: String, url: String, message: String, defaultText: String?,
                               result: JsResult): Boolean = try {
            if (!destroyed && pageDialog == null) {
                val origin = runCatching {
                    val parsed = URI(url)
                    URI(parsed.scheme, null, parsed.host, parsed.port, null, null, null).toString()
                }.getOrDefault("")
                val dialog = JSONObject().put("tab_id", tabId).put("id", UUID.randomUUID().toString())
                    .put("type", type).put("message", message).put("origin", origin)
                    .put("generation", generation).apply {
                        defaultText?.let { put("default_text", it) }
                    }
                // The owner is the single pending interactive action of this generation. If there
                // is none, a registered action of this generation is named instead.
                val candidates = pending.entries.filter {
                    it.value.generation == generation && it.value.method in
                        setOf("click", "type", "select", "key", "upload")
                }
                val owner = candidates.singleOrNull()
                if (owner == null) registeredAction?.takeIf {
                    it.optInt("generation", -1) == generation }?.let{
                    dialog.put("owner_action", JSONObject(it.toString()))
                }
                if (owner != null) dialog.put("owner_action", JSONObject()
                    .put("request_id", owner.key).put("method", owner.value.method)
                    .put("generation", owner.value.generation))
                pageDialog = dialog
                pageDialogResult = result; activity?.let(::presentPageDialog)
                respond("browser_interaction_event", JSONObject()
                    .put("tab_id", tabId).put("active_tab_id", service.activeTabId)
                    .put("generation", generation).put("dialog", dialog))
                // The still pending owning action reports that the page now needs user interaction.
                if (owner != null && pending[owner.key] === owner.value) respond(owner.key,
                    JSONObject().put("ok", true).put("needs_interaction", true)
                        .put("dialog", JSONObject(dialog.toString())).put("dispatched", true)
                        .put("verified", false).put("requires_inspection", true))
                true
            } else { result.cancel(); true }
        } catch (error: Throwable) { throw rethrow(error) }
    /**
     * Shows the pending dialog once, in the attached activity, for the current generation. Each
     * button acts only while that same dialog is still pending.
     */
    private fun presentPageDialog(owner: PririTixBrowserActivity) {
        val dialog = pageDialog ?: return
        if (pageDialogUi != null || dialog.optInt("generation", -1) != generation || activity !== owner ||
            owner.isFinishing) return
        val type = dialog.getString("type")
        val field = if (type == "prompt") EditText(owner).apply { setText(dialog.optString("default_text")) } else null
        pageDialogUi = with(android.app.AlertDialog.Builder(owner).setTitle(dialog.optString("origin"))
            .setMessage(dialog.getString("message"))) {
            field?.let { setView(it) }
            setPositiveButton(android.R.string.ok) { _, _ ->
                if (pageDialog === dialog) closePageDialog(true, field?.text?.toString()) }
            if (type != "alert") setNegativeButton(android.R.string.cancel) { _, _ ->
                if (pageDialog === dialog) closePageDialog(false, null) }
            setOnCancelListener { if (pageDialog === dialog) closePageDialog(false, null) }
            create()
        }.also { it.show() }
    }
    // Resolves the pending page dialog result and reports that the dialog is gone.
    private fun closePageDialog(accepted: Boolean, text: String?): Boolean = try {
        // Returns false when no dialog result is pending. The fields are cleared before the result
        // is resolved, so a dismiss listener that fires next finds nothing to close.
        val result = pageDialogResult ?: return false
        val ui = pageDialogUi; pageDialog = null; pageDialogResult = null; pageDialogUi = null; ui?.dismiss()
        runCatching {
            // An accepted prompt gets its text, or "" when none. The return value says whether
            // confirm or cancel succeeded.
            if (accepted && result is JsPromptResult) result.confirm(text.orEmpty())
            else if (accepted) result.confirm() else result.cancel()
        }.isSuccess.also { if (!destroyed) respond("browser_interaction_event", JSONObject()
            .put("tab_id", tabId).put("active_tab_id", service.activeTabId).put("generation", generation)
            .put("dialog", JSONObject.NULL)) }
    } catch (error: Throwable) { throw rethrow(error) }
    /**
     * An agent chooser takes one URI, and a multi-file result reaches selectedFile as null. A
     * human chooser's files are copied on the upload executor.
     */
    fun selectedFiles(uris: Array<Uri>?) {
        if (!humanChooser) return selectedFile(uris?.singleOrNull())
        humanChooser = false
        val callback = chooser; val id = chooserId; val selection = chooserSelection; val generation = chooserGeneration
        chooser = null
        chooserId = null
        chooserSelection = null
        if (callback == null || id == null || selection == null) return
        if (uris.isNullOrEmpty()) {
            uploadSelections.remove(id); runCatching { callback.onReceiveValue(null) }; return
        }
        uploadIo.execute { selectedFilesResult(uris, this, id, generation, selection, callback) }
    }

  /**
   * Copies each picked document into its own snapshot directory. Between chunks it checks that the
   * tab, generation and selection are unchanged. The page gets the provider URIs only if the
   * selection is still current when the result is posted.
   */
  private fun selectedFilesResult(uris: Array<Uri>, tab: PririTixBrowserTab, id: String, expected: Int, selection: String, callback: ValueCallback<Array<Uri>>) {
    val snapshots = ArrayList<UploadSnapshot>()
    try {
      val values = ArrayList<Uri>(uris.size)
      for (uri in uris) {
        // Only content URIs are accepted, and any failed check abandons the whole selection.
        check(!tab.destroyed && tab.generation == expected && tab.uploadSelections[id] == selection && uri.scheme == ContentResolver.SCHEME_CONTENT)
        var name = "file"
        tab.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
          if (cursor.moveToFirst()) cursor.getString(0)?.let { name = it }
        }
        check(name.length in 1..255 && !name.contains('\u0000'))
        val mime = tab.contentResolver.getType(uri) ?: "application/octet-stream"
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
        check(Regex("^[a-zA-Z0-9]{1,16}$").matches(extension))
        // Snapshots are grouped under a directory named after the session.
        val root = File(tab.cacheDir.canonicalFile, "priritix-browser-uploads/" + tab.identity.getString("session"))
        // The session directory must not resolve through links.
        check(root.canonicalFile == root.absoluteFile)
        val directory = File(root, UUID.randomUUID().toString())
        check(directory.mkdirs())
        val snapshot = UploadSnapshot(directory.name, directory, File(directory, "payload.$extension"))
        tab.uploadSnapshots[snapshot.id] = snapshot
        snapshots += snapshot
        check(snapshot.file.createNewFile())
        val copied = tab.contentResolver.openInputStream(uri)?.use { input ->
          FileOutputStream(snapshot.file).use { output ->
            val buffer = ByteArray(16384)
            while (true) {
              check(!tab.destroyed && tab.generation == expected && tab.uploadSelections[id] == selection)
              val read = input.read(buffer)
              if (read < 0) break
              // Sizes stay within the integer range a double holds exactly.
              check(snapshot.bytes + read <= (1L shl 53) - 1 && (snapshot.file.parentFile?.usableSpace ?: 0L) >= read) { "browser_upload_storage_unavailable" }
              snapshot.bytes += read
              tab.uploadSnapshotBytes += read
              output.write(buffer, 0, read)
            }
            output.fd.sync()
          }
        }
        check(copied != null) { "browser_upload_read_failed" }
        // The provider URI carries the original display name.
        values += FileProvider.getUriForFile(tab, "${tab.packageName}.FileSystemFileProvider", snapshot.file, name)
      }
      val result = values.toTypedArray()
      tab.handler.post {
        // Removing the selection token both claims it and checks it. A second result for the same
        // chooser finds it gone.
        val accepted = !tab.destroyed && tab.generation == expected && tab.uploadSelections.remove(id) == selection
        val delivered = runCatching { callback.onReceiveValue(if (accepted) result else null) }
        // Snapshots the page never received are deleted on the upload executor.
        if (delivered.isFailure || !accepted) tab.uploadIo.execute { snapshots.forEach(tab::discardUploadSnapshot) }
      }
    } catch (e: Exception) {
      // On any failure every snapshot already made is deleted and the page gets an empty result.
      snapshots.forEach(tab::discardUploadSnapshot)
      tab.uploadSelections.remove(id)
      tab.handler.post { runCatching { callback.onReceiveValue(null) } }
    }
  }

  /**
   * tab_id is always added to the stored state. Events are not sent after destruction unless
   * downloads were retained.
   */
  private fun publishPageDownload(state: JSONObject) {
    state.put("tab_id", tabId)
    if (destroyed && !retainedForDownloads) return
    respond("browser_download_event", JSONObject(state.toString()))
  }

  /**
   * Records a WebView download and starts it only if shouldInterceptRequest saw the URL as a GET
   * in this same generation, and the URL passes policy and starts with http.
   */
  private fun beginPageDownload(url: String, userAgent: String, disposition: String?, mime: String?, length: Long) {
    if (destroyed) return
    val id = UUID.randomUUID().toString()
    // The suggested name loses control characters, turns slashes and backslashes into underscores,
    // is cut to 255 characters and falls back to "download"; for example "a/b.pdf" becomes
    // "a_b.pdf".
    val state = JSONObject()
      .put("id", id)
      .put("state", "downloading")
      .put("received_bytes", 0)
      .put("suggested_name", URLUtil.guessFileName(url, disposition, mime).filterNot(Char::isISOControl).replace('/', '_').replace('\\', '_').take(255).ifEmpty { "download" })
      .put("mime_type", (mime ?: "application/octet-stream").take(127))
      .put("generation", generation)
    if (length >= 0) state.put("total_bytes", length)
    pageDownloads[id] = state
    val request = synchronized(pageGetRequests) { pageGetRequests.remove(url) }
    if (request == null || request.method != "GET" || request.generation != generation || !Companion.allowedUrl(url) || !url.startsWith("http")) {
      state.put("state", "failed").put("error", "browser_download_method_unsupported")
      publishPageDownload(state)
      return
    }
    publishPageDownload(state); download(id, url, true, userAgent)
  }

  /**
   * Handles the pick for an agent upload. The chooser state is cleared first. A pick from another
   * generation, or with no pending upload, is given back to the page as empty.
   */
  fun selectedFile(uri: Uri?) {
    val callback = chooser
    val id = chooserId
    val selection = chooserSelection
    chooser = null
    chooserId = null
    chooserSelection = null
    if (id == null || selection == null || chooserGeneration != generation || pending[id]?.method != "upload") {
      callback?.onReceiveValue(null)
      return
    }
    if (uri == null) {
      // If no file was delivered yet, cancelling counts as a pre-dispatch cancellation with a
      // structured result. Otherwise it is reported as browser_user_cancelled.
      val cancellation = if (selectedReceipts.containsKey(id)) null else preDispatchCancellation("upload")
      cancel(id)
      callback?.onReceiveValue(null)
      if (cancellation != null) respond(id, cancellation) else respond(id, error = "browser_user_cancelled"); return
    }
    val action = pending[id] ?: return
    val session = identity.getString("session")
    uploadIo.execute { copySelectedFile(id, action, selection, uri, session, callback) }
  }

    // Copies the picked file into the private upload cache while hashing it, checks the copy
    // through the file provider and posts a receipt or an error reason to the handler.
    private fun copySelectedFile(id: String, action: Action, selection: String, uri: Uri, session: String?, callback: ValueCallback<Array<Uri>>?) {
        // Any message outside the listed reasons becomes browser_upload_read_failed. The copy is
        // written as payload.pending and renamed to payload.<extension> only when complete.
        var snapshot: UploadSnapshot? = null
        try {
            if (!uploadSelectionActive(id, action, selection)) throw IllegalStateException("browser_user_cancelled")
            var displayName = "file"
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) displayName = it.getString(0) }
            if (displayName.isEmpty() || displayName.length > 255 || displayName.any { it == '\u0000' }) throw IllegalStateException("browser_upload_name_invalid")
            val mimeType = contentResolver.getType(uri)?.lowercase(Locale.ROOT) ?: "application/octet-stream"
            // The type must be a plain lowercase type/subtype of at most 127 characters. Types
            // without a known extension are refused, except application/octet-stream, which gets
            // "bin".
            if (mimeType.length > 127 || !Regex("^[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+$").matches(mimeType)) throw IllegalStateException("browser_upload_type_unsupported")
            val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: if (mimeType == "application/octet-stream") "bin" else throw IllegalStateException("browser_upload_type_unsupported")
            if (!Regex("^[a-z0-9]{1,16}$").matches(extension)) throw IllegalStateException("browser_upload_type_unsupported")
            // The session id becomes a directory name, so it must be exactly 36 hex digits or
            // dashes, which excludes separators and "..". A null session throws here and is
            // reported as read_failed.
            if (!Regex("^[a-f0-9-]{36}$").matches(session!!)) throw IllegalStateException("browser_upload_read_failed")
            val cacheRoot = cacheDir.canonicalFile
            val snapshotsRoot = File(cacheRoot, "priritix-browser-uploads")
            val selectionRoot = File(snapshotsRoot, session)
            // The cache root, the uploads directory and the session directory must not resolve
            // through links, and the uploads directory must sit directly in the cache root.
            if (snapshotsRoot.canonicalFile != snapshotsRoot.absoluteFile || snapshotsRoot.parentFile != cacheRoot || selectionRoot.canonicalFile != selectionRoot.absoluteFile) throw IllegalStateException("browser_upload_read_failed")
            val directory = File(selectionRoot, UUID.randomUUID().toString())
            // The snapshot is registered before its directory exists, so discardUploadSnapshot can
            // clean up after any later failure.
            snapshot = UploadSnapshot(directory.name, directory, File(directory, "payload.$extension")).also { uploadSnapshots[it.id] = it }
            if (!uploadSelectionActive(id, action, selection)) throw IllegalStateException("browser_user_cancelled")
            if (!directory.mkdirs()) throw IllegalStateException("browser_upload_read_failed")
            val temporary = File(directory, "payload.pending"); if (!temporary.createNewFile()) throw IllegalStateException("browser_upload_read_failed")
            val digest = MessageDigest.getInstance("SHA-256")
            contentResolver.openInputStream(uri).use { input ->
                if (input == null) throw IllegalStateException("browser_upload_read_failed")
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(16384)
                    while (true) {
                        if (!uploadSelectionActive(id, action, selection)) throw IllegalStateException("browser_user_cancelled")
                        val read = input.read(buffer); if (read < 0) break
                        if (!uploadSelectionActive(id, action, selection)) throw IllegalStateException("browser_user_cancelled")
                        // Stops when the total would pass 2^53 - 1 or the next chunk would not fit
                        // in the usable space.
                        if (snapshot.bytes + read.toLong() > (1L shl 53) - 1 || (temporary.parentFile?.usableSpace ?: 0L) < read.toLong()) throw IllegalStateException("browser_upload_storage_unavailable")
                        snapshot.bytes += read
                        uploadSnapshotBytes += read
                        output.write(buffer, 0, read); digest.update(buffer, 0, read) }
                    output.fd.sync() } }
            if (!uploadSelectionActive(id, action, selection)) throw IllegalStateException("browser_user_cancelled")
            if (!temporary.renameTo(snapshot.file)) throw IllegalStateException("browser_upload_read_failed")
            val contentUri = FileProvider.getUriForFile(this, "$packageName.FileSystemFileProvider", snapshot.file, displayName)
            // Reading the file back through the provider must give the same type, display name and
            // size, so the page gets exactly what was hashed.
            if (contentResolver.getType(contentUri) != mimeType) throw IllegalStateException("browser_upload_type_unsupported")
            contentResolver.query(contentUri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { row ->
                if (!row.moveToFirst() || row.getString(0) != displayName || row.getLong(1) != snapshot.bytes) throw IllegalStateException("browser_upload_read_failed")
            } ?: throw IllegalStateException("browser_upload_read_failed")
            contentResolver.openFileDescriptor(contentUri, "r")?.use { descriptor ->
                if (descriptor.statSize != snapshot.bytes) throw IllegalStateException("browser_upload_read_failed")
            } ?: throw IllegalStateException("browser_upload_read_failed")
            val receipt = JSONObject().put("name", displayName).put("bytes", snapshot.bytes).put("sha256", digest.digest().joinToString("") { "%02x".format(it) })
            // If the post is refused, completeUpload never runs, so the copy is discarded at
            // once.
            if (!handler.post(UploadCompletionRunnable(this, id, action, selection, receipt, callback, snapshot, contentUri))) discardUploadSnapshot(snapshot)
        } catch (error: Exception) {
            val reason = error.message.takeIf { it in setOf("browser_upload_size_invalid", "browser_upload_cache_limit", "browser_upload_type_unsupported", "browser_upload_name_invalid", "browser_user_cancelled") } ?: "browser_upload_read_failed"
            handler.post { abandonSelectedFile(id, action, selection, reason, callback) }
            snapshot?.let(::discardUploadSnapshot)
        } catch (error: Throwable) { snapshot?.let(::discardUploadSnapshot); throw error }
    }

    // Hands the chosen file to the page while the selection is still current;
    // otherwise the chooser is closed empty and the reserved snapshot dropped.
    private fun deliverSelectedFile(
        id: String,
        action: Action,
        selection: String,
        receipt: JSONObject?,
        callback: ValueCallback<Array<Uri>>?,
        reserved: UploadSnapshot,
        cachedUri: Uri,
    ) {
        // The receipt is stored before delivery so the page's later upload response can be
        // compared against it. If delivery throws, the request is cancelled with
        // browser_upload_delivery_failed.
        if (uploadSelectionActive(id, action, selection) && pending[id] === action) {
            selectedReceipts[id] = receipt!!
            val delivered = runCatching { callback?.onReceiveValue(arrayOf(cachedUri)) }
            if (delivered.exceptionOrNull() != null && pending[id] === action) {
                cancel(id)
                respond(id, error = "browser_upload_delivery_failed")
            }
            return
        }
        // A selection that is no longer current is given back to the page as empty, and its copy
        // is deleted.
        runCatching { callback?.onReceiveValue(null) }
        uploadIo.execute { discardUploadSnapshot(reserved) }
    }

    /**
     * UploadCompletionRunnable's entry: hands its captured values to deliverSelectedFile.
     */
    internal fun completeUpload(id: String?, action: Action?, selection: String?, receipt: JSONObject?, callback: ValueCallback<Array<Uri>>?, reserved: UploadSnapshot?, cachedUri: Uri?) =
        deliverSelectedFile(id!!, action!!, selection!!, receipt, callback, reserved!!, cachedUri!!)

    /**
     * Always closes the chooser empty. It answers the request with the reason only if the same
     * action and selection are still current.
     */
    private fun abandonSelectedFile(
        id: String,
        action: Action,
        selection: String,
        reason: String,
        callback: ValueCallback<Array<Uri>>?,
    ) {
        runCatching { callback?.onReceiveValue(null) }
        if (!destroyed && pending[id] === action && uploadSelections[id] == selection) {
            cancel(id)
            respond(id, error = reason)
        }
    }

    /**
     * Called from the upload executor between chunks, so it reads only volatile or concurrent
     * fields.
     */
    private fun uploadSelectionActive(
        id: String,
        action: Action,
        selection: String,
    ): Boolean =
        !destroyed && generation == action.generation && id !in cancelled &&
            uploadSelections[id] == selection

    /**
     * Acts only on the registered instance of the snapshot. It deletes both possible payload names
     * and then the directory. If any step fails, the entry and its bytes stay counted.
     */
    private fun discardUploadSnapshot(snapshot: UploadSnapshot) {
        if (uploadSnapshots[snapshot.id] !== snapshot) return
        val removed = runCatching {
            for (file in listOf(File(snapshot.directory, "payload.pending"), snapshot.file)) {
                // Only delete plain files that sit directly inside the snapshot directory.
                check(
                    file.canonicalFile == file.absoluteFile &&
                        file.canonicalFile.parentFile == snapshot.directory.canonicalFile,
                )
                check(file.delete() || !file.exists())
            }
            check(snapshot.directory.delete() || !snapshot.directory.exists())
        }
        if (removed.isSuccess) {
            uploadSnapshots.remove(snapshot.id)
            uploadSnapshotBytes -= snapshot.bytes
        } else {
            Log.e("PririTixBrowserUpload", "snapshot_cleanup_pending")
        }
    }

    /**
     * Handles the user's answer. An accepted takeover fails if the page is neither loading nor
     * ready but has an error; otherwise it waits for readiness. An accepted upload only closes the
     * decision while the chooser continues. A refusal cancels the request.
     */
    fun decision(
        owner: PririTixBrowserActivity,
        id: String,
        accepted: Boolean,
    ) {
        if (destroyed || owner !== activity || id != userDecision ||
            completedTakeover == id || id in cancelled
        ) return
        val action = pending[id] ?: return
        if (accepted && action.method == "takeover") {
            if (!ready && !pageLoading && pageError != null) {
                respond(
                    id,
                    error = pageError?.optString("code") ?: "browser_navigation_failed",
                )
                return
            }
            completedTakeover = id
            pauseDecision(id, false)
            owner.clearDecision(id)
            completeTakeoverIfReady()
            return
        }
        pauseDecision(id, false)
        userDecision = null
        activity?.clearDecision(id)
        if (!accepted) {
            // A refused upload with no file delivered gets the structured pre-dispatch
            // cancellation rather than an error.
            val confirmedCancellation = if (
                action.method == "upload" && id !in selectedReceipts
            ) {
                preDispatchCancellation(action.method)
            } else {
                null
            }
            cancel(id)
            if (confirmedCancellation != null) {
                respond(id, confirmedCancellation)
            } else {
                respond(id, error = "browser_user_cancelled")
            }
        }
    }

    /**
     * Answers an accepted takeover once no human navigation is pending and the current committed
     * document is ready with a known id.
     */
    private fun completeTakeoverIfReady() {
        val id = completedTakeover ?: return
        if (destroyed || id != userDecision || id in cancelled ||
            pending[id]?.method != "takeover" || humanNavigationId != null ||
            !ready || committedGeneration != generation ||
            committedUrl != webView.url || lastDocumentId.isEmpty()
        ) return
        respond(
            id,
            JSONObject()
                .put("ok", true)
                .put("user_completed", true)
                .put("requires_snapshot", true),
        )
    }

    /**
     * Builds a result showing nothing was executed or dispatched, with the user named as the
     * source. Only upload is accepted.
     */
    private fun preDispatchCancellation(method: String): JSONObject {
        require(method == "upload")
        return JSONObject()
            .put("ok", false)
            .put("completed", false)
            .put("verified", false)
            .put("executed", false)
            .put("dispatched", false)
            .put("reason_code", "browser_user_cancelled")
            .put("cancellation_source", "native_user")
            .put("cancellation_scope", "file_selection")
    }

    /**
     * Asks the client to open profile management, but only from the attached activity while the
     * tab is idle.
     */
    fun requestProfileManagement(owner: PririTixBrowserActivity): Boolean {
        if (destroyed || activity !== owner || pending.isNotEmpty() || userDecision != null) return false
        respond("manage_profiles", JSONObject())
        return true
    }

    @Throws(JSONException::class)
    fun requestSessionEnd(owner: PririTixBrowserActivity): Boolean {
        if (destroyed || activity !== owner || !service.canEndSession(this)) return false
        val surface = owner.intent.getStringExtra("surface_id") ?: return false
        respond(
            "end_session",
            JSONObject().put("surface_id", surface),
        )
        return true
    }

    /**
     * Asks the client to open a library section. add_page_to_draft also needs the active tab to be
     * ready, not loading, without an error, and on a URL the policy allows.
     */
    fun requestLibrary(
        owner: PririTixBrowserActivity,
        section: String,
    ): Boolean {
        if (destroyed || activity !== owner || chooser != null ||
            pageDialog != null || section !in setOf(
                "bookmarks",
                "history",
                "downloads",
                "add_bookmark",
                "tabs",
                "add_page_to_draft",
            )
        ) return false
        val current = navigationState()
        val url = current.optString("url")
        val result = JSONObject()
            .put("section", section)
            .put("url", url)
            .put("title", current.optString("title"))
            .put("generation", generation)
        if (section == "add_page_to_draft") {
            if (service.activeTabId != tabId || !isReady() ||
                current.optBoolean("loading") || pageError != null ||
                !PririTixBrowserUrlPolicy.allowed(url)
            ) return false
            result.put(
                "surface_id",
                owner.intent.getStringExtra("surface_id") ?: return false,
            )
        }
        respond(
            "open_library",
            result,
        )
        return true
    }

    fun requestPanelHide(owner: PririTixBrowserActivity) {
        if (destroyed || activity !== owner) return
        respond(
            "panel_hidden",
            JSONObject().put("surface_id", owner.intent.getStringExtra("surface_id")),
        )
    }

    /**
     * True while an unaccepted, uncancelled takeover is the pending user decision.
     */
    private fun hasHumanTakeover(): Boolean {
        val id = userDecision ?: return false
        return pending[id]?.method == "takeover" &&
            id != completedTakeover && id !in cancelled
    }

    /**
     * Builds the state shown in the activity and sent to the client. The title is empty while
     * loading, and the URL prefers the one being loaded.
     */
    private fun navigationState(): JSONObject {
        // A human navigation counts as loading only while nothing but it and an
        // open takeover is pending.
        val humanLoading = humanNavigationId?.let { pending.containsKey(it) && pending.keys.all { id ->
            id == it || (id == userDecision && hasHumanTakeover())
        } } == true
        return JSONObject()
            .put("tab_id", tabId)
            .put("active_tab_id", service.activeTabId)
            .put("url", pageNavigationUrl ?: webView.url.orEmpty())
            .put("title", if (pageLoading) "" else webView.title.orEmpty())
            .put("canGoBack", webView.canGoBack())
            .put("canGoForward", webView.canGoForward())
            .put("loading", pageLoading || humanLoading)
            .put("generation", generation)
            .put("busy", pending.isNotEmpty() || userDecision != null)
            .put("humanLoading", humanLoading)
            .put("userNavigable", hasHumanTakeover())
            .put("error", pageError ?: JSONObject.NULL)
            .put("desktop_site", desktopSite)
    }
    /**
     * Opens find-in-page only for the current tab's attached activity, and only when it is idle
     * and ready.
     */
    fun showFindInPage(owner: PririTixBrowserActivity): Boolean {
        if (destroyed || owner !== activity || PririTixBrowserSessionService.current !== this || isBusy() || !isReady()) {
            return false
        }
        return owner.showFindInPage(this, webView, generation)
    }

    /**
     * A null query moves to the next or previous match, an empty query clears matches, and any
     * other text starts a new search. Every check must pass or nothing happens.
     */
    fun findInPage(
        owner: PririTixBrowserActivity,
        expectedView: WebView,
        expectedGeneration: Int,
        query: String?,
        forward: Boolean,
    ): Boolean {
        if (destroyed || owner !== activity || PririTixBrowserSessionService.current !== this ||
            expectedView !== webView || expectedGeneration != generation ||
            pending.isNotEmpty() || initialReads.isNotEmpty() ||
            registeredAction != null || chooser != null || pageDialog != null ||
            userDecision != null || !isReady()
        ) return false
        when {
            query == null -> webView.findNext(forward)
            query.isEmpty() -> webView.clearMatches()
            else -> webView.findAllAsync(query)
        }
        return true
    }

    /**
     * Switches the user agent by going through manualNavigation as a human reload with the
     * desktop_site flag. A busy or loading tab returns false.
     */
    fun setDesktopSite(owner: PririTixBrowserActivity, enabled: Boolean): Boolean {
        if (destroyed || owner !== activity || PririTixBrowserSessionService.current !== this ||
            desktopSite == enabled || pageLoading) return false
        owner.closeFindInPage(webView)
        return runCatching {
            manualNavigation(
                JSONObject()
                    .put("action", "reload")
                    .put("desktop_site", enabled),
            )
        }.isSuccess
    }

    /**
     * Always updates the activity. The client gets an event only for a committed current page, a
     * page that is loading, or a page with an error. For example, an idle page that never
     * committed updates only the activity.
     */
    internal fun publishNavigationState() {
        if (destroyed || !this::webView.isInitialized) return
        val state = navigationState()
        activity?.updateNavigation(state)
        val current = webView.url
        val committedCurrent = committedGeneration == generation &&
            committedUrl == current && pageNavigationUrl == current
        if (!committedCurrent && !pageLoading && pageError == null) return
        val requestState = JSONObject()
            .put("tab_id", tabId)
            .put("active_tab_id", service.activeTabId)
            .put("url", state.optString("url"))
            .put("title", state.optString("title").take(512))
            .put("loading", pageLoading)
            .put("canGoBack", webView.canGoBack())
            .put("canGoForward", webView.canGoForward())
            .put("generation", generation)
            .put("human_navigation_sequence", humanNavigationSequence)
        pageError?.let { requestState.put("error", it) }
        val protocol = Message.obtain()
        protocol.data = Bundle().apply {
            putString("session", identity.getString("session"))
            putString("token", identity.getString("token"))
            putInt("protocol", 1)
            putString("id", "browser_navigation_event")
            putString("tab_id", tabId)
            putString("result", JSONObject().put("value", requestState).toString())
        }
        service.deliver(this, protocol)
    }

    fun manualNavigation(params: JSONObject, agentId: String? = null): JSONObject {
        // A stop while a human navigation or a history move is pending fails that navigation as
        // user-cancelled. An agent can do this only when no user decision is open.
        val action = params.getString("action"); if (action == "stop" && (agentId == null || userDecision == null) && (humanNavigationId != null || sameDocumentNavigation?.history != null)) { if (agentId == null && humanNavigationSequence < 9007199254740991L) humanNavigationSequence++; failNavigation("browser_user_cancelled"); webView.stopLoading(); pageLoading = false; publishNavigationState(); return navigationState() }
        // While a human takes over, only the pending user decision and the human navigation itself may be outstanding.
        if (agentId == null) activity?.closeFindInPage(webView); val humanWaitingBehindAgentInput = agentId == null && hasHumanTakeover(); if (destroyed || registeredAction != null || initialReads.isNotEmpty() || chooser != null || pageDialog != null || activity?.isFindingInPage(webView) == true || (if (humanWaitingBehindAgentInput) pending.keys.any { it != userDecision && it != humanNavigationId } else pending.isNotEmpty() || userDecision != null)) throw IllegalStateException("browser_session_busy")
        // Find-in-page is closed for human requests. Apart from the human navigation itself and a
        // takeover the human is completing, any pending work makes this throw
        // browser_session_busy. desktop_site is accepted only on a human reload. For navigate the
        // URL must be public http or https. Back and forward read the history entry next to the
        // current one, for example current index 3 and back gives index 2.
        if (params.has("desktop_site") && (agentId != null || action != "reload" || params.opt("desktop_site") !is Boolean || pageLoading)) throw IllegalStateException("browser_method_denied"); val list = webView.copyBackForwardList(); val offset = if (action == "back") -1 else 1; val targetIndex = list.currentIndex + offset; val targetUrl = when (action) { "navigate" -> params.getString("url").also { require(Uri.parse(it).scheme in listOf("http", "https") && Companion.allowedUrl(it)) { "browser_public_url_required" } }; "back", "forward" -> if (targetIndex in 0 until list.size) list.getItemAtIndex(targetIndex).url else null; else -> null }; val willNavigate = action == "navigate" || action == "reload" || action == "back" && webView.canGoBack() || action == "forward" && webView.canGoForward()
        // A new human navigation during a takeover replaces the earlier human navigation, which is
        // cancelled.
        if (humanWaitingBehindAgentInput && willNavigate) humanNavigationId?.let { cancel(it); respond(it, error = "browser_user_cancelled") }
        // Every human navigation or stop moves the sequence on, up to 2^53 - 1.
        if (agentId == null && (willNavigate || action == "stop")) { if (humanNavigationSequence < 9007199254740991L) humanNavigationSequence++ }

        val currentUrl = webView.url; val currentDocumentHasIdentity = ready && committedGeneration == generation && committedUrl == currentUrl && lastDocumentId.isNotEmpty() && lastDocumentNonce.isNotEmpty() && lastDocumentOrigin.isFinite() && lastDocumentOrigin > 0; val fragmentOnly = willNavigate && action != "reload" && currentDocumentHasIdentity && currentUrl != null && targetUrl != currentUrl && currentUrl.substringBefore('#') == targetUrl?.substringBefore('#'); val historyDestination = if (willNavigate && action in listOf("back", "forward") && currentDocumentHasIdentity && targetUrl != null) { if (list.currentIndex in 0 until list.size && list.getItemAtIndex(list.currentIndex).url == currentUrl && Companion.allowedUrl(targetUrl)) HistoryDestination(list.currentIndex, targetIndex, list.size, targetUrl, list.getItemAtIndex(targetIndex).originalUrl) else null } else null
        if (willNavigate) {
            // Human navigations get a generated id. The action records the target URL, or the
            // current URL for a reload.
            val actionId = agentId ?: "human-${UUID.randomUUID()}"
            val pendingAction = Action(if (agentId == null) "manual_navigation" else "navigation", generation, UUID.randomUUID().toString(), JSONObject().put("url", targetUrl ?: currentUrl))
            initialDocumentPending = false
            // The order matters. Old readiness is cleared, the last document becomes the
            // predecessor, and a new nonce is armed before the action is registered and loading
            // starts.
            invalidateReadiness(); previousDocumentId = lastDocumentId; armDocumentStart(); pending[actionId] = pendingAction; navigationId = actionId
            if (agentId == null) humanNavigationId = actionId
            navigationStartedAt = SystemClock.elapsedRealtime(); navigationDeadline = boundedRequestDeadline(actionId, Long.MAX_VALUE); readinessDiagnostic = ReadinessDiagnostic()
            // Fragment and history moves within the same document are tracked without waiting for a new page load.
            if (fragmentOnly || historyDestination != null) { val sameDocumentSequence = ++generation; readinessAllowed = true; sameDocumentNavigation = SameDocumentNavigation(actionId, pendingAction, sameDocumentSequence, client?.binder, requireNotNull(targetUrl), lastDocumentId, lastDocumentNonce, lastDocumentOrigin, historyDestination) }
            // Wakes at most every 100 ms. When the deadline passes, it records the timeout and
            // fails the navigation while it is still the same action.
            val deadline = navigationDeadline; val watchdog = object : Runnable { override fun run() {
                if (destroyed || navigationId != actionId || pending[actionId] !== pendingAction) return
                val remaining = deadline - SystemClock.elapsedRealtime(); if (remaining > 0) { handler.postDelayed(this, minOf(100L, remaining)); return }
                pageLoading = false; pageError = JSONObject().put("code", "browser_dom_ready_timeout"); failNavigation("browser_dom_ready_timeout"); webView.stopLoading() } }
            if (deadline != Long.MAX_VALUE) { navigationWatchdog = actionId to watchdog; handler.postDelayed(watchdog, 100) }
            pageLoading = true; pageNavigationUrl = targetUrl; pageError = null
        }
        try {
        // Reload with desktop_site changes the user agent first, then reloads. If dispatch throws,
        // the navigation is failed and the exception goes to the caller. On success, tabs and
        // navigation state are published.
        when (action) { "back" -> if (webView.canGoBack()) webView.goBack(); "forward" -> if (webView.canGoForward()) webView.goForward(); "reload" -> { if (params.has("desktop_site")) { desktopSite = params.getBoolean("desktop_site"); webView.settings.userAgentString = if (desktopSite) mobileUserAgent.replaceFirst(Regex("""\([^)]*\)"""), "(X11; Linux x86_64)").replace(" Mobile", "").replace(Regex(""" Version/[0-9.]+"""), "") else mobileUserAgent }; webView.reload() }; "stop" -> { webView.stopLoading(); pageLoading = false }; "navigate" -> webView.loadUrl(requireNotNull(targetUrl)); else -> throw IllegalStateException("browser_method_denied") }; sameDocumentNavigation?.let(::pollSameDocument) } catch (error: Exception) { if (willNavigate) failNavigation("browser_navigation_failed"); throw error }; pageError = null; service.publishTabs(this); publishNavigationState(); return navigationState()
    }

    /**
     * Runs back, forward, reload or stop for the client. Anything that starts a navigation is
     * answered later by the ready handshake. Otherwise a receipt is returned at once; for example,
     * back with no history on a ready page reports document_unchanged and navigation_confirmed.
     */
    private fun agentNavigation(id: String, params: JSONObject) {
        val action = params.optString("action")
        if (action !in listOf("back", "forward", "reload", "stop")) throw IllegalStateException("browser_method_denied")
        val sourceGeneration = generation
        val wasLoading = pageLoading
        val historyUnavailable = action == "back" && !webView.canGoBack() || action == "forward" && !webView.canGoForward()
        if (historyUnavailable && (!ready || committedGeneration != generation || committedUrl != webView.url)) throw IllegalStateException("browser_host_not_ready")
        val result = manualNavigation(params, agentId = id)
        if (pending[id]?.method == "navigation") return
        respond(id, JSONObject().put("ok", true).put("source_generation", sourceGeneration).put("destination_generation", generation).put("tab_id", tabId).put("active_tab_id", service.activeTabId).put("document_unchanged", historyUnavailable && ready).put("url", result.optString("url")).put("loading", pageLoading).put("dispatched", !historyUnavailable).put("verified", false).put("navigation_confirmed", historyUnavailable && ready).put("stopped_loading", action == "stop").put("was_loading", wasLoading))
    }

    /**
     * Checks that the tab is free before starting an agent action: the generation the client
     * expects, find-in-page, pending work, a registered action, an open dialog, a human
     * navigation, then readiness. Reads may instead wait for the initial document.
     */
    private fun execute(id: String, method: String, params: JSONObject) {
        if (params.has("expected_native_generation")) {
            val expected = params.optInt("expected_native_generation", -1)
            if (expected != generation) {
                respond(id, error = "browser_verification_stale")
                return
            }
        }
        if (method != "screenshot" && activity?.isFindingInPage(webView) == true) {
            respond(id, error = "browser_session_busy")
            return
        }
        if (pending.isNotEmpty() || initialReads.isNotEmpty() || chooser != null || userDecision != null) {
            respond(id, error = "browser_session_busy")
            return
        }
        val registered = registeredAction
        if (registered != null && (registered.optString("request_id") != id ||
                registered.optString("method") != method ||
                registered.optInt("generation", -1) != generation)) {
            respond(id, error = "browser_session_busy")
            return
        }
        if (pageDialog != null) {
            respond(id, error = "browser_user_action_pending")
            return
        }
        if (humanNavigationId?.let { it in pending } == true) {
            respond(id, error = "browser_session_busy")
            return
        }
        if (method != "navigate" && !ready) {
            if (method in listOf("snapshot", "read", "find", "assert") &&
                initialDocumentPending && documentStartNonce.isNotEmpty()
            ) {
                awaitInitialRead(id, method, params)
                return
            }
            respond(id, error = "browser_host_not_ready")
            return
        }
        // The action's random token must come back in the page's response context.
        val action = Action(method, generation, UUID.randomUUID().toString(), params)
        pending[id] = action
        publishNavigationState()
        when (method) {
            "navigate" -> {
                val destination = params.getString("url")
                if (!allowedUrl(destination)) throw IllegalArgumentException("browser_public_url_required")
                val beforeUrl = webView.url
                val currentOriginTime = lastDocumentOrigin
                // A navigate that differs only after '#' on a ready, identified document is
                // tracked as a same-document move.
                val sameDocument = ready && committedGeneration == generation &&
                    committedUrl == beforeUrl && beforeUrl != null && beforeUrl != destination &&
                    beforeUrl.substringBefore('#') == destination.substringBefore('#') &&
                    lastDocumentId.isNotEmpty() && lastDocumentNonce.isNotEmpty() &&
                    currentOriginTime.isFinite() && currentOriginTime > 0.0
                navigationId?.let { respond(it, error = "stale_reference") }
                // A new navigation supersedes any pending initial-document read.
                initialDocumentPending = false
                invalidateReadiness()
                navigationId = id
                navigationStartedAt = SystemClock.elapsedRealtime()
                navigationDeadline = boundedRequestDeadline(id, Long.MAX_VALUE)
                pageLoading = true
                pageNavigationUrl = destination
                pageError = null
                readinessDiagnostic = ReadinessDiagnostic()
                publishNavigationState()
                clearNavigationWatchdog()
                val watchdogAction = action
                val watchdogSession = identity.getString("session")
                val watchdogToken = identity.getString("token")
                val watchdogClient = client?.binder
                val watchdogDeadline = navigationDeadline
                // Captures the session, token and client, and stops silently if any of them
                // changes. Otherwise it fails the navigation once the deadline passes.
                val watchdog = object : Runnable {
                    override fun run() {
                        if (navigationWatchdog?.second !== this) return
                        if (destroyed || navigationId != id || pending[id] !== watchdogAction ||
                            id in cancelled || identity.optString("session") != watchdogSession ||
                            identity.optString("token") != watchdogToken ||
                            client?.binder != watchdogClient
                        ) {
                            clearNavigationWatchdog(id)
                            return
                        }
                        val remainingMs = watchdogDeadline - SystemClock.elapsedRealtime()
                        if (remainingMs > 0L) {
                            handler.postDelayed(this, minOf(100L, remainingMs))
                            return
                        }
                        failNavigation("browser_dom_ready_timeout")
                        webView.stopLoading()
                    }
                }
                if (watchdogDeadline != Long.MAX_VALUE) {
                    navigationWatchdog = id to watchdog
                    handler.postDelayed(watchdog, 100L)
                }
                previousDocumentId = lastDocumentId
                try {
                    // Each navigation gets a new nonce, so the destination document can be told
                    // apart from the one it replaces.
                    armDocumentStart()
                    // A same-document navigate bumps the generation and retires actions on the old
                    // generation, because no page start will do it.
                    if (sameDocument) {
                        generation++
                        readinessAllowed = true
                        sameDocumentNavigation = SameDocumentNavigation(
                            id,
                            action,
                            generation,
                            watchdogClient,
                            destination,
                            lastDocumentId,
                            lastDocumentNonce,
                            lastDocumentOrigin,
                        )
                        retireDocumentActions()
                    }
                    webView.loadUrl(destination)
                    traceNavigation("load_dispatched")
                    sameDocumentNavigation?.let(::pollSameDocument)
                } catch (e: Exception) {
                    failNavigation("browser_navigation_failed")
                    webView.stopLoading()
                }
            }
            "screenshot" -> prepareCaptureRendering(id)
            "upload", "takeover" -> {
                if (activity == null) {
                    respond(id, error = "browser_needs_user_foreground")
                    return
                }
                if (userDecision != null) {
                    respond(id, error = "browser_user_action_pending")
                    return
                }
                userDecision = id
                pauseDecision(id, true)
                activity!!.showDecision(method, id)
                if (method == "upload") dom(id)
            }
            "download" -> download(id, params.getString("url"))
            "wait" -> startWait(id)
            else -> dom(id)
        }
    }

    /**
     * Dispatches a pending action to the page bridge, unless its client deadline has already
     * passed. The context carries the session as host, the action's generation and its token.
     */
    fun dom(id: String, ) {
        val action = pending[id] ?: return
        requestDeadlines[id]?.let { deadline ->
            if (SystemClock.elapsedRealtime() >= deadline) {
                cancel(id)
                respond(id, error = "browser_request_timeout")
                return
            }
        }
        val context = JSONObject()
            .put("host", identity.getString("session"))
            .put("generation", action.generation).put("token", action.token)
        val encodedParams = action.params.toString()
        dispatchDomPayload(id, action, context, encodedParams, 0, 0)
    }

    /** Sends the request to the page bridge; payloads over 16384 chars are staged in chunks first. */
    private fun dispatchDomPayload(
        id: String,
        action: Action,
        context: JSONObject,
        payload: String,
        start: Int,
        index: Int,
    ) {
        // Each step ends quietly once the action is stale, so a chunk chain stops when the page or
        // request changes.
        if (destroyed || pending[id] !== action || id in cancelled ||
            action.generation != generation) return
        requestDeadlines[id]?.let { deadline ->
            if (SystemClock.elapsedRealtime() >= deadline) {
                cancel(id)
                respond(id, error = "browser_request_timeout")
                return
            }
        }
        // Payloads over 16384 characters are sent in slices. For example, 40000 characters go as
        // slices 0, 1 and 2 (16384, 16384 and 7232 characters), then runStaged. Each slice waits
        // for the previous one's marker, so they arrive in order.
        val oversized = payload.length > 16_384
        val staged = oversized && start < payload.length
        val end = if (staged) minOf(start + 16_384, payload.length) else start
        // A slice never ends between the two halves of a surrogate pair; the end moves back by one
        // so the pair stays together.
        val safeEnd = if (
            end < payload.length && end > start &&
            Character.isHighSurrogate(payload[end - 1]) &&
            Character.isLowSurrogate(payload[end])
        ) end - 1 else end
        val call = if (staged) {
            "bridge.stage(${JSONObject.quote(id)},$index," +
                "${JSONObject.quote(payload.substring(start, safeEnd))},$context)"
        } else if (oversized) {
            "bridge.runStaged(${JSONObject.quote(id)},${JSONObject.quote(action.method)},$context)"
        } else "bridge.run(${JSONObject.quote(id)},${JSONObject.quote(action.method)},$payload,$context)"
        val nextStatus = if (staged) "staged" else "dispatched"
        val script = "(function(){try{var bridge=window.__priritixAgentBrowser;" +
            "if(!bridge||typeof bridge.run!=='function')return 'browser_protocol_unavailable';" +
            "$call;return '$nextStatus';}catch(_){return 'browser_protocol_dispatch_failed';}})()"
        try {
            webView.evaluateJavascript(script) { marker ->
                if (destroyed || pending[id] !== action || id in cancelled ||
                    action.generation != generation) return@evaluateJavascript
                // The marker is decoded from JSON. Anything other than the expected status is
                // reported as unavailable or as a failed dispatch.
                val status = runCatching { JSONTokener(marker).nextValue() as? String }.getOrNull()
                if (status != nextStatus) {
                    respond(
                        id,
                        error = if (status == "browser_protocol_unavailable") status
                        else "browser_protocol_dispatch_failed",
                    )
                    return@evaluateJavascript
                }
                if (staged) dispatchDomPayload(id, action, context, payload, safeEnd, index + 1)
            }
        } catch (e: Exception) {
            if (pending[id] === action && !destroyed) {
                respond(id, error = "browser_protocol_dispatch_failed")
            }
        }
    }

    /** Holds a read until the initial document is ready, then dispatches it. */
    private fun awaitInitialRead(id: String, method: String, params: JSONObject) {
        // The read captures the nonce, client and deadline in force when it arrived, so any later
        // change to them makes it stale.
        val read = InitialRead(
            Action(method, generation, UUID.randomUUID().toString(), params),
            documentStartNonce,
            client?.binder,
            boundedRequestDeadline(id, navigationDeadline),
        )
        val poll = object : Runnable {
            override fun run() {
                if (initialReads[id] !== read) return
                // A later generation is allowed only while it is still the initial document's. A
                // navigation, a new nonce or a client change answers stale_reference.
                if (destroyed || id in cancelled || client?.binder != read.binder ||
                    documentStartNonce != read.nonce || navigationId != null ||
                    read.nonce != initialDocumentNonce ||
                    generation < read.action.generation ||
                    (generation > read.action.generation &&
                        initialDocumentGeneration != generation)
                ) {
                    respond(id, error = "stale_reference")
                    return
                }
                val remainingMs = read.deadline - SystemClock.elapsedRealtime()
                if (remainingMs <= 0L) {
                    traceNavigation("initial_read_ready_timeout")
                    respond(id, error = "browser_dom_ready_timeout", readiness = readinessDiagnosticSnapshot())
                    return
                }
                // Once ready, the read moves into pending under the current generation and is
                // dispatched as usual.
                if (isReady()) {
                    if (lastDocumentNonce != read.nonce ||
                        committedGeneration != generation ||
                        committedUrl != webView.url
                    ) {
                        respond(id, error = "stale_reference")
                        return
                    }
                    initialReads.remove(id)
                    pending[id] = read.action.copy(generation = generation)
                    dom(id)
                    return
                }
                when {
                    // The initial document stopped being awaited without becoming ready, so the
                    // read fails.
                    !initialDocumentPending -> respond(id, error = "browser_host_not_ready")
                    else -> {
                        handler.postDelayed(this, minOf(100L, remainingMs))
                    }
                }
            }
        }
        read.poll = poll
        initialReads[id] = read
        poll.run()
    }

    /**
     * Waits for a time, or until text appears on the page. A timeout outside 0 to 2^53 - 1 or with
     * a fraction is rejected, and the default is 1000 ms.
     */
    private fun startWait(id: String) {
        val action = pending[id] ?: return
        val timeout = action.params.optDouble("timeout_ms", 1000.0)
        // Only whole, non-negative millisecond counts within JavaScript's safe integer range are accepted.
        if (timeout.isInfinite() || timeout.isNaN() || timeout < 0 || timeout > 9_007_199_254_740_991.0 || timeout != floor(timeout)) {
            respond(id, error = "browser_wait_arguments_invalid")
            return
        }
        val waitMs = timeout.toLong()
        // Trims whitespace including no-break and zero-width no-break spaces.
        val text = action.params.optString("text", "").trim {
            it in "\t\n\u000B\u000C\r \u00A0\u1680\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF"
        }
        // The wait ends at the action's start plus waitMs, capped by the client deadline. For
        // example, waitMs 3000 with a client deadline 1000 ms after the start ends at 1000 ms as
        // browser_request_timeout.
        val wait = NativeWait(action, boundedRequestDeadline(id, action.startedAt + waitMs), text)
        val poll = object : Runnable {
            override fun run() {
                if (nativeWaits[id] !== wait) return
                if (destroyed || pending[id] !== action || action.generation != generation || cancelled.contains(id)) {
                    clearWait(id)
                    return
                }
                val remaining = wait.deadline - SystemClock.elapsedRealtime()
                // With no text, reaching the deadline counts as success. With text, it means the
                // text was not found.
                if (remaining <= 0) {
                    if (wait.deadline < action.startedAt + waitMs) {
                        respond(id, error = "browser_request_timeout")
                    } else if (wait.text.isEmpty()) {
                        respond(id, JSONObject().put("ok", true).put("waited_ms", waitMs))
                    } else {
                        respond(id, error = "wait_timeout")
                    }
                    return
                }
                // The next tick is scheduled before probing, so the deadline is enforced even if
                // the probe never answers.
                handler.postDelayed(this, minOf(100L, remaining))
                // Only one probe is outstanding at a time. pageMessage clears probeToken when the
                // page answers.
                if (wait.text.isEmpty() || wait.probeToken != null) return
                val probeToken = UUID.randomUUID().toString()
                wait.probeToken = probeToken
                val context =
                    JSONObject()
                        .put("host", identity.getString("session"))
                        .put("generation", action.generation)
                        .put("token", probeToken)
                val params = JSONObject().put("text", wait.text)
                // The probe runs the page's assert with a fresh token, and pageMessage matches the
                // response against that token instead of the action token.
                val script =
                    "(function(){if(!window.__priritixAgentBrowser||!window.__priritixAgentBrowser.run)return false;" +
                        "window.__priritixAgentBrowser.run(${JSONObject.quote(id)},\"assert\",$params,$context);return true;})()"
                try {
                    webView.evaluateJavascript(script) { probeDispatched ->
                        if (!destroyed && nativeWaits[id] === wait && pending[id] === action &&
                            action.generation == generation && !cancelled.contains(id) &&
                            wait.probeToken == probeToken && probeDispatched != "true"
                        ) {
                            respond(id, error = "browser_host_not_ready")
                        }
                    }
                } catch (_: Exception) {
                    if (nativeWaits[id] === wait && pending[id] === action) {
                        respond(id, error = "browser_action_failed")
                    }
                }
            }
        }
        wait.poll = poll
        nativeWaits[id] = wait
        poll.run()
    }

    /**
     * Removes the wait and its scheduled poll. Clearing probeToken makes any late probe response
     * be ignored.
     */
    private fun clearWait(id: String) {
        val wait = nativeWaits.remove(id) ?: return
        wait.poll?.let(handler::removeCallbacks)
        wait.probeToken = null
    }

    /**
     * Handles the page's ready handshake, link-dispatch notices and action responses. Messages
     * that cannot be parsed or have no matching state are dropped without a reply.
     */
    private fun pageMessage(raw: String) {
        try {
            val envelope = JSONObject(raw)
            if (envelope.optString("type") == "priritix.browser.ready") {
                // The ready message must match the handshake token, generation, committed URL and
                // navigation id exactly. Any other message is ignored.
                if (destroyed || ready || !directoryConfigured || !readinessAllowed ||
                    bridgeToken.isEmpty() ||
                    envelope.optString("token") != bridgeToken ||
                    envelope.optInt("generation", -1) != generation ||
                    committedGeneration != generation ||
                    committedNavigationId != navigationId ||
                    envelope.optString("url") != committedUrl ||
                    committedUrl != webView.url
                ) {
                    return
                }
                readinessDiagnostic?.readyMessageReceived = true
                if (SystemClock.elapsedRealtime() >= navigationDeadline) {
                    failNavigation("browser_dom_ready_timeout")
                    webView.stopLoading()
                    return
                }
                // The message doubles as the document proof, and its identity becomes the last
                // known document.
                if (!matchesDocumentProof(envelope, committedUrl ?: return)) return
                lastDocumentId = envelope.getString("documentId")
                lastDocumentNonce = envelope.getString("nonce")
                lastDocumentOrigin = envelope.getDouble("origin")
                readinessPoll?.let(handler::removeCallbacks)
                readinessPoll = null
                readinessDiagnostic?.stage = "ready_accepted"
                traceNavigation("ready_accepted")
                ready = true
                initialDocumentPending = false
                if (client != null) respond("ready", startupProof())
                // A link navigation is finished by completeLinkNavigation. A plain navigation gets
                // its receipt here, marked unverified and in need of an assertion.
                if (linkNavigation != null) {
                    completeLinkNavigation()
                } else {
                    navigationId?.let { navigationId ->
                        val action = pending[navigationId]
                        if (action != null && navigationId !in cancelled) {
                            val response =
                                JSONObject()
                                    .put("ok", true)
                                    .put("url", webView.url)
                                    .put("dispatched", true)
                                    .put("verified", false)
                                    .put("requires_assertion", true)
                                    .put("requested_url", action.params.optString("url"))
                                    .put("final_url", committedUrl)
                                    .put("tab_id", tabId)
                                    .put("active_tab_id", service.activeTabId)
                                    .put("loading", pageLoading)
                                    .put("document_ready", true)
                            respond(navigationId, response
                                .put("document_unchanged", sameDocumentNavigation?.id == navigationId)
                                .put("source_generation", action.generation)
                                .put("destination_generation", generation)
                                .put("navigation_confirmed", true))
                        }
                    }
                    navigationId = null
                }
                completeTakeoverIfReady()
                return
            }
            // The page reports a committed link or form click once it has dispatched it.
            if (envelope.optString("type") == "priritix.link.dispatched") {
                linkNavigation?.let { onLinkDispatched(it, it.id, it.action, it.url, it.kind, it.method, raw) }
                return
            }
            if (envelope.optString("type") != "priritix.browser.response") return
            val requestId = envelope.getString("id")
            val action = pending[requestId] ?: return
            // A response after the client deadline becomes browser_request_timeout instead of a
            // result.
            if (requestDeadlines[requestId]?.let(SystemClock.elapsedRealtime()::compareTo)?.let { it >= 0 } == true) {
                cancel(requestId)
                respond(requestId, error = "browser_request_timeout")
                return
            }
            // A takeover is answered by the user's decision, not by the page.
            if (action.method == "takeover") return
            val context = envelope.optJSONObject("context") ?: return
            val wait = nativeWaits[requestId]
            // A wait with no probe outstanding ignores the response. The host, generation and
            // token in the context must all match.
            val expectedToken =
                if (action.method == "wait") wait?.probeToken ?: return else action.token
            if (destroyed || requestId in cancelled || context.optString("host") != identity.getString("session") ||
                context.optInt("generation", -1) != action.generation || action.generation != generation ||
                context.optString("token") != expectedToken
            ) {
                return
            }
            // An assertion_failed answer is ignored, so the wait keeps probing until its deadline.
            if (action.method == "wait" && wait != null) {
                wait.probeToken = null
                if (SystemClock.elapsedRealtime() >= wait.deadline) {
                    respond(requestId, error = "wait_timeout")
                } else if (!envelope.optBoolean("ok")) {
                    val error = envelope.optString("error", "browser_action_failed")
                    if (error != "assertion_failed") respond(requestId, error = error)
                } else {
                    val result = envelope.optJSONObject("value")
                    if (result?.optBoolean("verified") == true && envelope.optJSONObject("value")?.optBoolean("ok") == true) {
                        respond(requestId, JSONObject().put("ok", true).put("found", true).put("verified", true))
                    } else respond(requestId, error = "browser_action_failed")
                }
                return
            }
            if (!envelope.optBoolean("ok")) {
                respond(
                    requestId,
                    error = envelope.optString("error", "browser_action_failed"),
                )
                return
            }
            val responseValue = envelope.optJSONObject("value")
            // A click that asked for link or form verification comes back prepared but not
            // dispatched. Native code then checks it, takes over as the navigation and tells the
            // page to commit the click.
            if (action.method == "click" &&
                (action.params.optBoolean("verify_link_navigation") || action.params.optBoolean("verify_form_navigation")) &&
                responseValue != null
            ) {
                if (responseValue.optBoolean("prepared_link")) {
                    val navigationUrl = responseValue.optString("url")
                    val frameId = responseValue.optString("frame_id")
                    val kind = responseValue.optString("navigation_kind", "link")
                    val method = responseValue.optString("request_method", "GET")
                    // Links must use GET, and forms are accepted only when the request asked for
                    // form verification.
                    if (kind !in listOf("link", "form") || method !in listOf("GET", "POST") ||
                        kind == "link" && method != "GET" ||
                        kind == "form" && !action.params.optBoolean("verify_form_navigation")
                    ) {
                        respond(requestId, error = "browser_link_unverified")
                        return
                    }
                    val sourceUrl = committedUrl
                    // Only a prepared, undispatched click on the requested ref and frame, to an
                    // allowed URL, from a ready and identified document with no navigation
                    // pending, can proceed.
                    if (!responseValue.optBoolean("ok") || responseValue.optBoolean("dispatched") ||
                        !allowedUrl(navigationUrl) ||
                        responseValue.optString("target_ref") != action.params.optString("ref") ||
                        frameId != action.params.optString("frame_id") ||
                        navigationId != null ||
                        lastDocumentId.isEmpty() || sourceUrl == null ||
                        sourceUrl != webView.url || committedGeneration != generation ||
                        lastDocumentNonce.isEmpty()
                    ) {
                        respond(requestId, error = "browser_link_unverified")
                        return
                    }
                    try {
                        // A new nonce marks the destination document before the click is
                        // committed.
                        armDocumentStart()
                    } catch (_: Exception) {
                        respond(requestId, error = "browser_navigation_failed")
                        return
                    }
                    val navigation = LinkNavigation(
                        requestId,
                        action,
                        navigationUrl,
                        frameId,
                        lastDocumentId,
                        sourceUrl,
                        lastDocumentNonce,
                        documentStartNonce,
                        client?.binder,
                        kind,
                        method,
                    )
                    linkNavigation = navigation
                    navigationId = requestId
                    navigationStartedAt = action.startedAt
                    navigationDeadline =
                        boundedRequestDeadline(requestId, Long.MAX_VALUE)
                    previousDocumentId = lastDocumentId
                    // When the deadline passes, loading stops, an unverified receipt is sent, and
                    // the page is told to revoke the prepared link.
                    val timeout = Runnable {
                        if (linkNavigation === navigation) {
                            webView.stopLoading()
                            onLinkNavigationTimeout(navigation, requestId, action)
                            traceNavigation("post_commit_timeout")
                            try { webView.evaluateJavascript("window.__priritixAgentBrowser.revokeLink(${JSONObject.quote(requestId)});", null) } catch (_: Exception) { }
                        }
                    }
                    navigation.timeout = timeout
                    val timeoutMs = navigationDeadline - SystemClock.elapsedRealtime()
                    // An action that is already past its deadline gets an unverified timeout
                    // receipt without committing the click.
                    if (timeoutMs <= 0) {
                        navigation.invalidated = true
                        navigation.reason = "timeout"
                        respond(requestId, linkReceipt(navigation, verified = false))
                        return
                    }
                    if (navigationDeadline != Long.MAX_VALUE) {
                        handler.postDelayed(timeout, timeoutMs)
                    }
                    val script =
                        "window.__priritixAgentBrowser.commitPreparedLinkClick(${JSONObject.quote(requestId)},${JSONObject.quote(action.token)},${JSONObject.quote(navigationUrl)},${JSONObject.quote(kind)},${JSONObject.quote(method)});"
                    try {
                        // A page answer other than "true" means the commit was refused. Success
                        // records "committed" unless a reason was already set.
                        webView.evaluateJavascript(script) { committed ->
                            if (linkNavigation !== navigation) return@evaluateJavascript
                            if (committed != "true") {
                                navigation.invalidated = true
                                navigation.reason = "commit_rejected"
                                respond(requestId, linkReceipt(navigation, verified = false))
                            } else if (navigation.reason.isEmpty()) navigation.reason = "committed"
                        }
                    } catch (_: Exception) {
                        navigation.invalidated = true
                        navigation.reason = "native_failure"
                        respond(requestId, linkReceipt(navigation, verified = false))
                    }
                    return
                }
            }
            // A screenshot response carries the capture policy. An upload response must match the
            // stored receipt's name and size, and its hash when present. Any other method returns
            // the page's value as it is.
            if (action.method == "screenshot") capture(requestId, envelope.getJSONObject("value"))
            else if (action.method == "upload") {
                val selected = selectedReceipts[requestId] ?: return
                val result = envelope.optJSONObject("value") ?: return
                if (!result.optBoolean("selected") || result.optBoolean("submitted") ||
                    result.optString("name") != selected.getString("name") ||
                    result.optLong("bytes", -1) != selected.getLong("bytes") ||
                    (result.has("sha256") && result.optString("sha256") != selected.getString("sha256"))
                ) {
                    respond(requestId, error = "browser_upload_receipt_mismatch")
                    return
                }
                respond(requestId, selected.put("ok", true).put("selected", true).put("submitted", false).put("requires_assertion", true))
            } else respond(requestId, envelope.opt("value") ?: JSONObject.NULL)
        } catch (_: Exception) { }
    }

    // Runs when a dispatched link navigation did not finish in time.
    private fun onLinkNavigationTimeout(navigation: LinkNavigation, id: String, action: Action) {
        // Only the navigation and action that set this timeout can be answered by it.
        if (linkNavigation !== navigation || pending[id] !== action) return
        if (!navigation.invalidated) {
            navigation.invalidated = true
            navigation.reason = "timeout"
        }
        respond(id, linkReceipt(navigation, verified = false))
    }

    // Handles the page's answer to a dispatched link or form navigation.
    private fun onLinkDispatched(
        navigation: LinkNavigation, id: String, action: Action, url: String, kind: String, method: String,
        rawMessage: String?
    ) {
        // The page's dispatch notice must repeat the id, token, URL, kind and method. A mismatch
        // invalidates the navigation with native_failure.
        if (destroyed || linkNavigation !== navigation || pending[id] !== action || id in cancelled) return
        val proof = runCatching { JSONObject(rawMessage) }.getOrNull()
        if (proof == null || proof.optString("type") != "priritix.link.dispatched" || proof.optString("id") != id ||
            proof.optString("token") != action.token || proof.optString("url") != url ||
            proof.optString("navigation_kind", "link") != kind || proof.optString("request_method", "GET") != method
        ) {
            navigation.invalidated = true
            navigation.reason = "native_failure"
            respond(id, linkReceipt(navigation, verified = false))
            return
        }
        navigation.dispatched = true
        // If the default action was prevented, verification fails. For forms, a notice that shows
        // neither click nor submit prevented is reported as submission_not_started.
        if (proof.opt("default_allowed") != true) invalidateLinkNavigation(
            if (kind == "form" && !proof.optBoolean("click_prevented") && !proof.optBoolean("submit_prevented")) "submission_not_started"
            else "default_prevented"
        )
        completeLinkNavigation()
    }

    /**
     * Runs on the main thread once the POST body has been seen. If the page already started at the
     * form URL, the navigation is bound and the policy accepted.
     */
    private fun bindFormRequest(navigation: LinkNavigation) {
        if (linkNavigation !== navigation || navigation.invalidated || navigation.kind != "form" ||
            navigation.method != "POST" || navigation.formRequest.get() != navigation.url
        ) return
        if (navigationId != navigation.id || pending[navigation.id] !== navigation.action || navigation.id in cancelled)
            return invalidateLinkNavigation("lease_retired")
        val client = client
        if (client?.binder != navigation.binder || documentStartNonce != navigation.destinationNonce)
            return invalidateLinkNavigation("lease_retired")
        if (navigation.startedGeneration >= 0 && !navigation.navigationBound) {
            if (navigation.startedGeneration != generation || navigation.startedUrl != navigation.url)
                return invalidateLinkNavigation("competing_navigation")
            navigation.policyRequested = true; navigation.policyAccepted = true; navigation.policyUrl = navigation.url
            navigation.policySequence = 1; navigation.startedPolicySequence = 1; navigation.navigationBound = true
            if (committedGeneration == generation && committedUrl == navigation.url && committedNavigationId == navigation.id)
                navigation.committed = true
            completeLinkNavigation()
        }
    }

    /**
     * Records one main-frame policy decision for a pending link navigation and returns the block
     * flag. The flag is never cleared here, and is set on an https-to-http downgrade. The first
     * decision must repeat the exact prepared request from the unchanged source document. Later
     * ones must be server redirects without a gesture.
     */
    private fun recordLinkPolicy(request: WebResourceRequest, blocked: Boolean): Boolean {
        val navigation = linkNavigation ?: return blocked
        if (navigation.invalidated) return blocked
        if (navigation.kind == "form" && navigation.method == "POST" && !navigation.navigationBound) bindFormRequest(navigation)
        // bindFormRequest may have invalidated or replaced this navigation.
        if (linkNavigation !== navigation || navigation.invalidated) return blocked
        navigation.policyRequested = true
        val requestedUrl = request.url.toString()
        val retainedUrl = navigation.policyUrl ?: navigation.url
        val downgrade = android.net.Uri.parse(retainedUrl).scheme.equals("https", true) &&
            request.url.scheme.equals("http", true)
        // Only GETs, or POST redirects of a POST form, can take part.
        if (blocked || downgrade || !(
            request.method == "GET" ||
            navigation.kind == "form" && navigation.method == "POST" &&
                request.method == "POST" && request.isRedirect
        )) {
            invalidateLinkNavigation("policy_denied")
            return blocked || downgrade
        }
        if (navigationId != navigation.id || pending[navigation.id] !== navigation.action || navigation.id in cancelled)
            return invalidateLinkNavigation("lease_retired").let { blocked }
        val client = client
        if (client?.binder != navigation.binder || documentStartNonce != navigation.destinationNonce)
            return invalidateLinkNavigation("lease_retired").let { blocked }
        if (request.isRedirect) navigation.redirectPolicies += 1
        if (navigation.policyUrl == null) {
            // For a GET form the query and fragment are dropped before comparing, since the
            // prepared URL was recorded without them.
            val destination = if (navigation.kind == "form" && navigation.method == "GET")
                request.url.buildUpon().clearQuery().fragment(null).build().toString() else requestedUrl
            val exactRevalidation = !request.isRedirect && destination == navigation.url && navigation.method == "GET" &&
                generation == navigation.action.generation && ready && committedGeneration == generation &&
                committedUrl == navigation.sourceUrl && webView.url == navigation.sourceUrl &&
                lastDocumentId == navigation.sourceDocument && lastDocumentNonce == navigation.sourceNonce
            if (!exactRevalidation)
                return invalidateLinkNavigation("competing_navigation").let { blocked }
            navigation.policyAccepted = true; navigation.policyUrl = requestedUrl; navigation.policySequence = 1
            return blocked
        }
        if (!request.isRedirect || request.hasGesture())
            return invalidateLinkNavigation("competing_navigation").let { blocked }
        // More than 32 redirect decisions end verification as proof_budget_exceeded.
        if (navigation.redirectPolicies > 32)
            return invalidateLinkNavigation("proof_budget_exceeded").let { blocked }
        navigation.acceptedRedirectPolicies += 1
        navigation.policySequence += 1
        navigation.policyUrl = requestedUrl
        return blocked
    }

    /**
     * Marks the navigation invalid, keeping its first reason. A receipt is sent only after the
     * page confirmed dispatch; before that the dispatch notice or timeout sends it.
     */
    private fun invalidateLinkNavigation(reason: String) {
        val navigation = linkNavigation ?: return
        if (!navigation.invalidated) { navigation.invalidated = true; navigation.reason = reason }
        if (navigation.dispatched && pending[navigation.id] === navigation.action)
            respond(navigation.id, linkReceipt(navigation, verified = false))
    }

    /**
     * ok is always true; verified says whether the destination was proven. elapsed_ms is clamped
     * to 0 to 300000. policy_resolved repeats policy_requested.
     */
    private fun linkReceipt(navigation: LinkNavigation, verified: Boolean) = JSONObject()
        .put("ok", true).put("dispatched", navigation.dispatched).put("verified", verified)
        .put(
            if (navigation.kind == "form") "form_navigation_verified" else "link_navigation_verified",
            verified
        ).put("navigation_kind", navigation.kind).put("server_submission_verified", false)
        .put("requires_inspection", !verified).put("target_ref", navigation.action.params.optString("ref"))
        .put("frame_id", navigation.frame).put("source_generation", navigation.action.generation)
        .put("destination_generation", generation)
        .put("browser_diagnostic", JSONObject().put("phase", "link_destination_ready")
            .put("elapsed_ms", (SystemClock.elapsedRealtime() - navigation.action.startedAt).coerceIn(0L, 300L * 1000L))
            .put("generation", generation).put("native_dispatch_ack", navigation.dispatched)
            .put("destination_ready", isReady()).put("destination_matches",
                navigation.policyUrl != null && navigation.policyUrl == webView.url &&
                committedUrl == navigation.policyUrl && committedGeneration == generation
            ).put("navigation_diagnostic", JSONObject().put("schema", "priritix.browser-link-diagnostic/v1")
                .put("phase", "native_link").put("reason_code", if (verified) "confirmed" else navigation.reason)
                .put("dispatch_acknowledged", navigation.dispatched)
                .put("policy_requested", navigation.policyRequested)
                .put("policy_resolved", navigation.policyRequested)
                .put("policy_accepted", navigation.policyAccepted)
                .put("navigation_bound", navigation.navigationBound)
                .put("committed", navigation.committed)
                .put("invalidated", navigation.invalidated)
                .put("redirect_policy_count", navigation.redirectPolicies)
                .put("accepted_redirect_policy_count", navigation.acceptedRedirectPolicies)
                .put("source_generation", navigation.action.generation)
                .put("current_generation", generation)
                .also { if (navigation.startedGeneration >= 0) it.put("destination_generation", navigation.startedGeneration) }))

    /**
     * Sends the verdict once the destination document is ready, newer than the source and
     * different from it. A POST form is judged only after its request body was seen.
     */
    private fun completeLinkNavigation() {
        val navigation = linkNavigation ?: return
        if (!navigation.dispatched || navigationId != navigation.id || pending[navigation.id] !== navigation.action ||
            navigation.id in cancelled
        ) return
        val client = client
        if (client?.binder != navigation.binder || documentStartNonce != navigation.destinationNonce)
            return invalidateLinkNavigation("lease_retired")
        if (navigation.invalidated) return respond(navigation.id, linkReceipt(navigation, verified = false))
        if (!ready || generation <= navigation.action.generation ||
            lastDocumentId == navigation.sourceDocument) return
        // A POST form is only judged once its request body has been seen.
        if (navigation.kind == "form" && navigation.method == "POST" &&
            navigation.formRequest.get() == null && !navigation.invalidated) return
        // Verified means no page error, an accepted and bound policy, and a commit of the policy
        // URL in the current generation for this navigation, with the destination nonce and before
        // the deadline.
        val verified = pageError == null &&
            navigation.policyAccepted && navigation.navigationBound && navigation.committed &&
            navigation.startedGeneration == generation &&
            navigation.policyUrl == webView.url &&
            committedUrl == navigation.policyUrl &&
            committedGeneration == generation && committedNavigationId == navigation.id &&
            lastDocumentNonce == navigation.destinationNonce &&
            SystemClock.elapsedRealtime() < navigationDeadline
        respond(navigation.id, linkReceipt(navigation, verified))
    }

    /**
     * Ends request id everywhere and then replies. A success sent after the client deadline
     * becomes browser_request_timeout.
     */
    internal fun respond(id: String, value: Any? = null, error: String? = null, readiness: JSONObject? = null) {
        val timedOut = requestDeadlines[id]?.takeIf { SystemClock.elapsedRealtime() >= it } != null
        val effectiveError = error ?: if (timedOut) "browser_request_timeout" else null
        clearRequestDeadline(id)
        val humanNavigation = humanNavigationId == id
        if (humanNavigation) humanNavigationId = null
        clearNavigationWatchdog(id)
        clearWait(id)
        releaseCaptureRendering(id)
        initialReads.remove(id)?.poll?.let { handler.removeCallbacks(it) }
        if (sameDocumentNavigation?.id == id) {
            sameDocumentPoll?.let(handler::removeCallbacks)
            sameDocumentPoll = null
            sameDocumentNavigation = null
        }
        pending.remove(id)
        selectedReceipts.remove(id)
        uploadSelections.remove(id)
        if (completedTakeover == id) completedTakeover = null
        if (linkNavigation?.id == id) {
            linkNavigation?.timeout?.let(handler::removeCallbacks)
            linkNavigation = null
            if (navigationId == id) navigationId = null
        }
        // Answering the request also closes its decision in the activity.
        if (id == userDecision) { pauseDecision(id, false); userDecision = null; activity?.clearDecision(id) }
        publishNavigationState()
        // Navigations started by the user are not reported to the client.
        if (humanNavigation) return
        // A JSON result is copied with tab ids added. The reply Bundle carries session, token,
        // protocol 1, id and tab id, plus either an error or a result string.
        val valueWithState = (value as? JSONObject)?.let {
            JSONObject(it.toString()).put("tab_id", tabId).put("active_tab_id", service.activeTabId)
        } ?: value
        val message = Message.obtain()
        message.data = Bundle().apply {
            putString("session", identity.getString("session"))
            putString("token", identity.getString("token"))
            putInt("protocol", 1); putString("id", id); putString("tab_id", tabId)
            if (effectiveError != null) {
                putString("error", effectiveError)
                readiness?.let { putString("readiness_diagnostic", it.toString()) }
            }
            else putString("result", JSONObject().put("value", valueWithState ?: JSONObject.NULL).toString())
        }
        service.deliver(this, message)
    }

    /**
     * Stops the request without replying. It removes its timers, downloads, chooser, decision and
     * navigation, tells the page bridge to cancel it, and marks the id cancelled.
     */
    private fun cancel(id: String) {
        // Pending imports are keyed separately and matched by the request that prepared them.
        pendingDownloadImports.entries.removeAll { it.value.optString("transport_request_id") == id }
        clearRequestDeadline(id)
        clearNavigationWatchdog(id)
        clearWait(id)
        releaseCaptureRendering(id)
        cancelled += id
        downloads.remove(id)?.cancel()
        initialReads.remove(id)?.poll?.let(handler::removeCallbacks)
        if (completedTakeover == id) completedTakeover = null
        if (linkNavigation?.id == id) {
            linkNavigation?.apply {
                invalidated = true; reason = "cancelled"; timeout?.let(handler::removeCallbacks)
            }; linkNavigation = null
        }
        if (chooserId == id) {
            chooser?.onReceiveValue(null); chooser = null; chooserId = null; chooserSelection = null
        }
        webView.evaluateJavascript(
            "window.__priritixAgentBrowser&&window.__priritixAgentBrowser.cancel(${JSONObject.quote(id)});true;", null
        )
        pending.remove(id); selectedReceipts.remove(id); uploadSelections.remove(id)
        if (userDecision == id) { pauseDecision(id, false); userDecision = null; activity?.clearDecision(id) }
        // Cancelling the navigation also revokes the nonce and stops the load, so the half-loaded
        // document never becomes ready.
        if (navigationId == id) {
            traceNavigation("cancelled"); navigationId = null; invalidateReadiness()
            revokeDocumentStart(); webView.stopLoading()
        }
        publishNavigationState()
    }

    /**
     * Sent through respond() under a fixed id that is never a request, so only the event and a
     * state publish result.
     */
    private fun pauseDecision(id: String, paused: Boolean) = respond(
        "overlay_pause", JSONObject()
        .put("decision_id", id).put("paused", paused)
    )

    /**
     * Prepares a screenshot. It records everything needed to restore the view and to spot a stale
     * result. A visible view waits for layout and then asks the page for a capture policy. A
     * hidden view is first put on a private virtual display.
     */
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
            if (rendering.width <= 0 || rendering.height <= 0) error("browser_visual_capture_invalid")
            if (activity?.hasFullscreenVideo(view) == true) error("browser_fullscreen_capture_unavailable")
            if (
                view.isAttachedToWindow && view.isShown && view.windowVisibility == View.VISIBLE
            ) {
                if (view.isLayoutRequested) awaitCaptureLayout(rendering) else dom(id)
                return
            }
            // The view is not on screen: render it on a private virtual display instead.
            val reader = ImageReader.newInstance(
                rendering.width, rendering.height, PixelFormat.RGBA_8888, 2
            )
            rendering.reader = reader
            reader.setOnImageAvailableListener({ source ->
                runCatching { source.acquireLatestImage()?.close() }
            }, handler)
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
            // The presentation window cannot be focused or touched, has no dim and has a
            // transparent background, so it only hosts the view for drawing.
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
            // The view is moved into the presentation root. Pre-rastering is turned on so it draws
            // while off screen, and the layout listener is added before show() so the first layout
            // is seen.
            originalParent?.removeView(view)
            rendering.reparented = true
            wrapper.baseContext = presentation.context
            view.settings.offscreenPreRaster = true
            root.addView(view, FrameLayout.LayoutParams(rendering.width, rendering.height))
            awaitCaptureLayout(rendering)
            presentation.show()
            window.setLayout(rendering.width, rendering.height)
            view.onResume()
            view.requestLayout()
            view.invalidate()
        } catch (throwable: Throwable) {
            // Exceptions and out-of-memory errors become a reply; other errors are rethrown. Only
            // the fullscreen-video reason is kept, and everything else is browser_capture_failed.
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
        val listener = CaptureLayoutListener(rendering, this)
        rendering.layoutListener = listener
        rendering.layoutObserver = webView.viewTreeObserver
        webView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /**
     * A capture is current while nothing it recorded has changed and the client deadline has not
     * passed.
     */
    internal fun captureRenderingCurrent(rendering: CaptureRendering): Boolean {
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
        return deadline == null || SystemClock.elapsedRealtime() < deadline
    }

    /**
     * Releases the current setup and builds it again on the next loop turn. If the document,
     * client or view changed meanwhile, the request fails as browser_visual_stale.
     */
    internal fun resumeCaptureRendering(rendering: CaptureRendering) {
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

    /**
     * Undoes capture setup only for this id. The view goes back to its original parent at the
     * clamped index, but only while the same activity is attached and alive. Each teardown step
     * runs on its own so one failure does not skip the rest.
     */
    private fun releaseCaptureRendering(id: String) {
        val rendering = captureRendering ?: return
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
            if (
                rendering.view.parent === root ||
                (rendering.reparented && rendering.view.parent == null)
            ) {
                if (rendering.view.parent === root) {
                    runCatching { root.removeView(rendering.view) }
                }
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
        runCatching { rendering.presentation?.dismiss() }
        runCatching { rendering.display?.release() }
        runCatching { rendering.reader?.setOnImageAvailableListener(null, null) }
        runCatching { rendering.reader?.close() }
    }

    /**
     * Waits for the WebView to draw a frame that includes the page's latest changes, then checks
     * freshness and size. If the size changed, capture starts over; otherwise the view is drawn.
     */
    private fun capture(id: String, policy: JSONObject) {
        val rendering = captureRendering ?: return
        if (rendering.id != id) return
        if (!captureRenderingCurrent(rendering)) {
            respond(id, null, "browser_visual_stale")
            return
        }
        try {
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
                            resumeCaptureRendering(rendering)
                            return
                        }
                        drawCapture(id, policy, rendering)
                    }
                }
            )
            webView.invalidate()
        } catch (_: Exception) {
            respond(id, null, "browser_capture_failed")
        }
    }

    /**
     * Draws the view into a scaled bitmap, covers the rectangles the page listed, and stores a
     * PNG. A blocked policy, or one for another URL, gets a structured result that reports nothing
     * executed.
     */
    private fun drawCapture(id: String, policy: JSONObject, rendering: CaptureRendering) {
        runCatching {
            if (activity?.hasFullscreenVideo(webView) == true) error("browser_fullscreen_capture_unavailable")
            if (policy.optBoolean("blocked") || policy.getString("url") != webView.url) {
                respond(id, JSONObject().put("ok", false).put("completed", false).put("verified", false)
                    .put("executed", false).put("dispatched", false).put("reason_code", "browser_sensitive_capture_blocked"))
                return
            }
            val policyWidth = policy.getDouble("width")
            val policyHeight = policy.getDouble("height")
            check(policyWidth.isFinite() && policyHeight.isFinite() && policyWidth in 100.0..100_000.0 &&
                policyHeight in 100.0..100_000.0 && webView.width >= 100 && webView.height >= 100)
            // The view and policy aspect ratios must agree within 2%. For example, a 1080x2160
            // view (0.5) with a 400x780 policy (about 0.513) differs by about 2.5% and is
            // rejected.
            check(abs(webView.width.toDouble() / webView.height / (policyWidth / policyHeight) - 1) <= 0.02) {
                "browser_visual_capture_invalid"
            }
            val screenshotId = policy.getString("screenshot_id")
            check(screenshotId.matches(Regex("^capture-[a-zA-Z0-9_-]{1,120}$"))) { "browser_visual_capture_invalid" }
            val rectangles = policy.getJSONArray("rectangles")
            // Downscale so the longer edge is at most 1280 pixels.
            val captureScale = minOf(
                1280.0 / max(webView.width, webView.height).toDouble(), 1.0
            )
            val bitmap = Bitmap.createBitmap(
                (webView.width * captureScale).toInt(),
                (webView.height * captureScale).toInt(), Bitmap.Config.ARGB_8888
            )
            try {
                val canvas = Canvas(bitmap).apply {
                    scale(captureScale.toFloat(), captureScale.toFloat()); webView.draw(this)
                }
                val pen = Paint().apply { color = Color.BLACK }
                for (index in 0 until rectangles.length()) {
                    val rectangle = rectangles.getJSONObject(index).let { source ->
                        listOf("x", "y", "width", "height").map { source.getDouble(it) }
                    }
                    check(rectangle.all { value -> value.isFinite() && abs(value) <= 1e6 })
                    check(rectangle[2] >= 0 && rectangle[3] >= 0)
                    // Page coordinates are scaled to view pixels and each rectangle grows by 3
                    // view pixels on every side. The canvas scale then maps them to the bitmap,
                    // and the default paint fills them black.
                    val pixelLeft = rectangle[0] * webView.width / policyWidth
                    val pixelTop = rectangle[1] * webView.height / policyHeight
                    val pixelRight = pixelLeft + rectangle[2] * webView.width / policyWidth
                    val pixelBottom = pixelTop + rectangle[3] * webView.height / policyHeight
                    val margin = 3.0
                    canvas.drawRect(
                        (pixelLeft - margin).toFloat(), (pixelTop - margin).toFloat(),
                        (pixelRight + margin).toFloat(), (pixelBottom + margin).toFloat(), pen
                    )
                }
                val output = ByteArrayOutputStream()
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                val bytes = output.toByteArray()
                val width = bitmap.width
                val height = bitmap.height
                val script = "(function(){try{return !!(window.__priritixAgentBrowser&&window." +
                    "__priritixAgentBrowser.validateCapture(${JSONObject.quote(screenshotId)}));" +
                    "}catch(_){return false;}})()"
                // The page must confirm the screenshot id, and the view and URL must be unchanged,
                // before the artifact is written.
                webView.evaluateJavascript(script) { result ->
                    if (destroyed || pending[id] !== rendering.action || id in cancelled ||
                        captureRendering !== rendering) return@evaluateJavascript
                    if (!captureRenderingCurrent(rendering)) {
                        respond(id, error = "browser_visual_stale"); return@evaluateJavascript
                    }
                    if (!webView.isAttachedToWindow || !webView.isShown ||
                        webView.windowVisibility != View.VISIBLE || webView.isLayoutRequested ||
                        webView.width != rendering.width || webView.height != rendering.height) {
                        resumeCaptureRendering(rendering)
                        return@evaluateJavascript
                    }
                    if (result != "true" || webView.url != policy.getString("url")) {
                        respond(id, error = "browser_visual_stale"); return@evaluateJavascript
                    }
                    try {
                        respond(id, artifact(bytes, "png").put("width", width).put("height", height)
                            .put("capture_policy", policy))
                    } catch (exception: Exception) {
                        respond(id, error = "browser_capture_failed")
                    }
                }
            } finally { bitmap.recycle() }
        }.onFailure { error ->
            if (error is Exception || error is OutOfMemoryError) {
                respond(id, error=if(error is OutOfMemoryError)"browser_capture_failed" else (error.message ?: "browser_capture_failed"))
            } else throw error
        }
    }

    /**
     * Writes the bytes under a random name in the session's no-backup exports directory, and
     * returns the file URI, size and lowercase hex SHA-256.
     */
    private fun artifact(bytes: ByteArray, extension: String): JSONObject {
        check(bytes.isNotEmpty() && bytes.size <= MAX_ARTIFACT_BYTES)
        val file = File(File(File(noBackupFilesDir, "browser-process/${identity.getString("session")}"), "exports")
            .also(File::mkdirs).canonicalFile, "${UUID.randomUUID()}.$extension")
        file.writeBytes(bytes)
        return JSONObject().put("uri", file.toURI().toString()).put("bytes", bytes.size)
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
    }

    private fun download(id: String, url: String, pageDownload: Boolean = false, userAgent: String? = null) {
        val action = pending[id]
        // Page downloads need no pending action. The action is captured now so later removal
        // doesn't affect the background task.
        if (!pageDownload && action == null) return
        // The page URL at the moment the download starts decides whether cookies may be sent.
        val origin = runCatching { URI(webView.url ?: "") }.getOrNull()
        service.downloadIo.execute { download(pageDownload, this, url, origin, userAgent, action, id) }
    }

    // Fetches the URL hop by hand (no automatic redirects), then streams the body into a fresh
    // file under the session's exports directory while hashing it, and reports the result.
    private fun download(
        pageDownload: Boolean, tab: PririTixBrowserTab, url: String,
        origin: URI?, userAgent: String?, action: Action?, id: String,
    ) {
        var temporary: File? = null
        try {
            // Each hop builds a fresh request. Cookies are sent only while every hop stays on the
            // page's origin; a hop elsewhere turns them off for the rest of the chain.
            var current = URI(url)
            var cookieAllowed = sameOrigin(origin, current)
            val visited = mutableSetOf<String>()
            while (true) {
                // After the tab is destroyed, the work continues only for page downloads while
                // the tab is retained for them.
                if (tab.destroyed && !(pageDownload && tab.retainedForDownloads)) {
                    throw IllegalStateException("browser_public_url_required")
                }
                val currentUrl = current.toString()
                if (!allowedUrl(currentUrl)) {
                    throw IllegalStateException("browser_public_url_required")
                }
                val scheme = current.scheme.lowercase(Locale.ROOT)
                if ((scheme != "http" && scheme != "https") || id in tab.cancelled) {
                    throw IllegalStateException("browser_public_url_required")
                }
                // Redirects are followed by this loop, not by OkHttp, so each hop passes the URL
                // policy. There is no overall call timeout.
                val client = OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .callTimeout(0, TimeUnit.SECONDS)
                    .build()
                val builder = Request.Builder()
                    .url(currentUrl)
                    .header("Accept-Encoding", "identity")
                    .get()
                if (pageDownload && userAgent != null && userAgent.length <= 1024 &&
                    '\r' !in userAgent && '\n' !in userAgent
                ) {
                    builder.header("User-Agent", userAgent)
                }
                if (cookieAllowed && sameOrigin(origin, current)) {
                    val cookieTarget = current
                    // The cookie read runs on the main thread through a FutureTask, and this
                    // worker waits up to 5 seconds for it.
                    val cookieRead = FutureTask(
                        Callable { downloadCookieFor(pageDownload, tab, origin!!, cookieTarget) }
                    )
                    tab.handler.post(cookieRead)
                    val header = cookieRead.get(5, TimeUnit.SECONDS)
                    if (header.any { it == '\r' || it == '\n' }) check(false)
                    if (header.isNotEmpty()) builder.header("Cookie", header)
                }
                val request = builder.build()
                // The same URL with the same cookie header seen twice is treated as a redirect
                // loop.
                val requestIdentity = request.url.toString() + "\n" + (request.header("Cookie") ?: "")
                check(visited.add(requestIdentity)) { "browser_redirect_loop" }
                val call = client.newCall(request)
                tab.downloads[id] = call
                if (id in tab.cancelled) call.cancel()
                val redirected = call.execute().use {
                    val status = it.code
                    if (status in 300..399) {
                        val location = it.header("Location") ?: throw IllegalStateException("browser_redirect_invalid")
                        // Location is resolved against the current URL. An https-to-http hop is
                        // rejected.
                        val next = current.resolve(location)
                        check(!current.scheme.equals("https", true) || !next.scheme.equals("http", true)) {
                            "browser_redirect_downgrade"
                        }
                        if (!sameOrigin(origin, next)) cookieAllowed = false
                        current = next
                        return@use true
                    }
                    check(status in 200..299) { "browser_http_error" }
                    val encoding = it.header("Content-Encoding")
                    check(encoding == null || encoding.equals("identity", true))
                    val responseBody = it.body ?: throw IllegalStateException("browser_download_invalid")
                    val root = File(
                        File(tab.noBackupFilesDir, "browser-process/" + tab.identity.getString("session")),
                        "exports"
                    )
                    root.mkdirs()
                    val canonical = root.canonicalFile
                    val declared = responseBody.contentLength()
                    // The declared length must fit the usable space. Each chunk is also checked
                    // against the remaining space.
                    check(canonical.usableSpace > 0L && (declared < 0L || declared <= canonical.usableSpace)) {
                        "browser_download_storage_unavailable"
                    }
                    val created = File(canonical, "${UUID.randomUUID()}.download")
                    check(created.createNewFile())
                    temporary = created
                    val digest = MessageDigest.getInstance("SHA-256")
                    val buffer = ByteArray(65_536)
                    val receivedBytes = Ref.LongRef()
                    val input = responseBody.byteStream()
                    var lastProgress = 0L
                    input.use { source ->
                        FileOutputStream(created).use { target ->
                            while (true) {
                                if (tab.destroyed && !(pageDownload && tab.retainedForDownloads)) {
                                    throw IllegalStateException("browser_action_cancelled")
                                }
                                check(id !in tab.cancelled) { "browser_action_cancelled" }
                                val read = source.read(buffer)
                                if (read < 0) {
                                    target.fd.sync()
                                    break
                                }
                                check((created.parentFile?.usableSpace ?: 0L) >= read) {
                                    "browser_download_storage_unavailable"
                                }
                                receivedBytes.element += read
                                check(receivedBytes.element <= 9_007_199_254_740_991L) { "browser_http_length_invalid" }
                                // The body may not grow past 2^53 - 1 bytes or past its declared
                                // length, and must be non-empty and equal to that length when it
                                // ends.
                                check(declared < 0L || receivedBytes.element <= declared) { "browser_http_length_invalid" }
                                target.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                // Page downloads publish progress after every 131072 bytes
                                // received.
                                if (pageDownload && receivedBytes.element - lastProgress >= 131_072L) {
                                    lastProgress = receivedBytes.element
                                    val progressBytes = receivedBytes.element
                                    tab.handler.post {
                                        tab.pageDownloads[id]?.takeIf {
                                            it.optString("state") == "downloading"
                                        }?.let { state ->
                                            state.put("received_bytes", progressBytes)
                                            if (declared >= 0L) state.put("total_bytes", declared)
                                            tab.publishPageDownload(state)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    check(receivedBytes.element > 0L && (declared < 0L || declared == receivedBytes.element)) {
                        "browser_http_length_invalid"
                    }
                    check(id !in tab.cancelled) { "browser_action_cancelled" }
                    val receipt = JSONObject()
                        .put("uri", created.toURI().toString())
                        .put("bytes", receivedBytes.element)
                        .put("sha256", digest.digest().joinToString("", transform = RECEIPT_BYTE_FORMATTER))
                    receipt.put("mime_type", responseBody.contentType()?.let { type -> "${type.type}/${type.subtype}" } ?: "application/octet-stream")
                    tab.handler.post {
                        downloadFinished(pageDownload, tab, id, receipt, action, receivedBytes)
                    }
                    false
                }
                tab.downloads.remove(id)
                if (!redirected) return
            }
        } catch (failure: Exception) {
            tab.handler.post { downloadErrored(pageDownload, tab, id, action, failure) }
            temporary?.delete()
            tab.downloads.remove(id)
        } catch (failure: Throwable) {
            temporary?.delete()
            tab.downloads.remove(id)
            throw failure
        }
    }

    /**
     * Unless a retained page download is still running, cookies are read only while the WebView is
     * still on the download's origin.
     */
    private val downloadCookieFor = fun(
        pageDownload: Boolean,
        tab: PririTixBrowserTab,
        origin: URI,
        destination: URI,
    ): String {
        // A retained page download keeps its cookies even after the page has moved on
        if (!pageDownload || !tab.retainedForDownloads) {
            val current = runCatching { URI(tab.webView.url.orEmpty()) }.getOrNull()
            if (!sameOrigin(origin, current)) error("browser_login_session_changed")
        }
        return CookieManager.getInstance().getCookie(destination.toString()).orEmpty()
    }
    /**
     * A page download that is still running is marked completed and keeps its receipt. An agent
     * download that is still current gets a download_id registered with its size and hash. In any
     * other case the file is deleted.
     */
    private val downloadFinished = fun(
        pageDownload: Boolean,
        tab: PririTixBrowserTab,
        id: String,
        receipt: JSONObject,
        action: Action?,
        receivedBytes: Ref.LongRef,
    ) {
        if (pageDownload) {
            val download = tab.pageDownloads[id]
            if (tab.destroyed && !tab.retainedForDownloads || id in tab.cancelled ||
                download?.optString("state") != "downloading"
            ) {
                File(URI(receipt.getString("uri"))).delete()
                return
            }
            tab.pageDownloadArtifacts[id] = receipt
            download.put("state", "completed")
                .put("received_bytes", receipt.getLong("bytes"))
                .put("bytes", receipt.getLong("bytes"))
                .put("sha256", receipt.getString("sha256"))
            tab.publishPageDownload(download)
            return
        }
        if (action == null || tab.pending[id] !== action || tab.generation != action.generation ||
            id in tab.cancelled
        ) {
            File(URI(receipt.getString("uri"))).delete()
            return
        }
        val downloadId = UUID.randomUUID().toString()
        tab.pendingDownloadImports[downloadId] = JSONObject()
            .put("bytes", receivedBytes.element)
            .put("sha256", receipt.getString("sha256"))
        tab.respond(id, receipt.put("download_id", downloadId), null)
    }
    /**
     * A page download that is still running is marked cancelled or failed with a fixed error code.
     * An agent download that is still current gets the exception message as its error.
     */
    private val downloadErrored = fun(
        pageDownload: Boolean,
        tab: PririTixBrowserTab,
        id: String,
        action: Action?,
        exception: Exception,
    ) {
        if (pageDownload) {
            val download = tab.pageDownloads[id]?.takeIf {
                it.optString("state") == "downloading"
            }
            if (download != null) {
                val stable = exception.message?.takeIf {
                    it in setOf(
                        "browser_http_error",
                        "browser_private_destination",
                        "browser_redirect_downgrade",
                        "browser_redirect_loop",
                        "browser_login_session_changed",
                        "browser_download_timeout",
                    )
                } ?: "browser_download_failed"
                download
                    .put("state", if (id in tab.cancelled) "cancelled" else "failed")
                    .put("error", stable)
                tab.publishPageDownload(download)
            }
            return
        }
        if (action != null && tab.pending[id] === action && tab.generation == action.generation) {
            tab.respond(id, null, exception.message ?: "browser_download_failed")
        }
    }

    /**
     * The first call destroys the tab and can keep page downloads running. A later call with
     * keepDownloads false on a retained tab cancels those downloads and deletes their files; for
     * example, closeTab(true) followed by closeTab(false).
     */
    private fun shutdown(keepDownloads: Boolean = false) {
        if (destroyed && (keepDownloads || !retainedForDownloads)) return
        if (this::webView.isInitialized) {
            activity?.hideFullscreenVideo(webView)
            activity?.closeFindInPage(webView)
        }
        val finishing = destroyed
        retainedForDownloads = keepDownloads
        if (finishing) {
            cancelled.addAll(pageDownloads.keys)
            downloads.values.forEach(Call::cancel)
            pageDownloadArtifacts.values.forEach {
                runCatching { File(URI(it.getString("uri"))).delete() }
            }
            pageDownloadArtifacts.clear()
            return
        }
        clearSurfaceLayout()
        surfaceLayoutReady = false
        clearNavigationWatchdog()
        destroyed = true
        invalidateReadiness()
        revokeDocumentStart()
        (pending.keys + initialReads.keys).toList().forEach(::cancel)
        pendingDownloadImports.clear()
        if (!keepDownloads) {
            cancelled.addAll(pageDownloads.keys)
            downloads.values.forEach(Call::cancel)
        }
        closePageDialog(false, null)
        if (!keepDownloads) {
            pageDownloadArtifacts.values.forEach {
                runCatching { File(URI(it.getString("uri"))).delete() }
            }
            pageDownloadArtifacts.clear()
        }
        chooser?.onReceiveValue(null)
        chooser = null
        if (!initializationComplete) return
        webView.stopLoading()
        // Cookies are flushed only for tabs whose identity has an account id.
        if (!identity.isNull("account_id")) {
            runCatching { CookieManager.getInstance().flush() }.onFailure {
                Log.e("PririTixBrowserAccount", "cookie_flush_failed")
            }
        }
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        activity?.finish()
        activity = null
    }

    fun closeTab(keepDownloads: Boolean = false) = shutdown(keepDownloads)

    /**
     * Initialized and not destroyed.
     */
    fun initialized(): Boolean = initializationComplete && !destroyed

    /**
     * A tab can be reused for a restored directory only while it is still on its first about:blank
     * page and idle.
     */
    fun canRestoreDirectory(): Boolean = initialized() && webView.url == "about:blank" &&
        generation <= 1 && !isBusy()

    /**
     * Any agent work, chooser, dialog, decision or find-in-page makes the tab busy.
     */
    fun isBusy(): Boolean = registeredAction != null || pending.isNotEmpty() ||
        initialReads.isNotEmpty() || chooser != null || pageDialog != null ||
        userDecision != null || activity?.isFindingInPage(webView) == true

    /**
     * Work that needs the user in front of the screen: a chooser, a decision, an upload or
     * takeover, or fullscreen video.
     */
    fun hasForegroundOperation(): Boolean = chooser != null || userDecision != null ||
        humanChooser || pending.values.any { it.method == "upload" || it.method == "takeover" } ||
        activity?.hasFullscreenVideo(webView) == true

    /**
     * Ready and committed on the URL currently shown.
     */
    fun isReady(): Boolean = !destroyed && ready &&
        committedGeneration == generation && committedUrl == webView.url

    fun attachedActivity(): PririTixBrowserActivity? = activity

    /**
     * Before initialization, a restored tab reports its initial URL and anything else reports
     * about:blank.
     */
    fun tabMetadata(): JSONObject = JSONObject()
        .put("id", tabId)
        .put("url", if (initialized()) webView.url ?: initialUrl else if (restoredPending) initialUrl else "about:blank")
        .put("title", if (initialized()) (webView.title ?: "").take(512) else "")
        .put("loading", pageLoading)
        .put("generation", generation)
        .put("document_committed", initialized() && committedGeneration == generation && committedUrl == webView.url)
        .put("desktopMode", desktopSite)
        .put("committed_url", lastCommittedRestoreUrl ?: JSONObject.NULL)
        .put("restored_pending", restoredPending && !initialized())

    fun reply(id: String, value: JSONObject? = null, error: String? = null) = respond(id, value, error)

    /**
     * Counts page downloads that are still running or completed.
     */
    fun retainedDownloads(): Int = pageDownloads.values.count {
        it.optString("state") in setOf("downloading", "completed")
    }

    /**
     * One request. generation ties it to a document, token must come back in page responses, and
     * startedAt anchors waits and diagnostics.
     */
    data class Action(
        val method: String,
        val generation: Int,
        val token: String,
        val params: JSONObject,
        val startedAt: Long = SystemClock.elapsedRealtime(),
    )

    companion object {
        private fun allowedUrl(value: String): Boolean {
            // All URL checks in this class go through the shared policy with its second argument
            // set to true.
            return PririTixBrowserUrlPolicy.allowed(value, true)
        }

        // Same scheme (http/https only), host and effective port; URIs with user info never match.
        private fun sameOrigin(left: URI?, right: URI?): Boolean {
            val leftScheme = left?.scheme?.lowercase(Locale.ROOT) ?: return false
            val rightScheme = right?.scheme?.lowercase(Locale.ROOT) ?: return false
            if (leftScheme !in setOf("http", "https") || leftScheme != rightScheme || left.rawUserInfo != null || right.rawUserInfo != null) return false
            val leftHost = left.host ?: return false
            val rightHost = right.host ?: return false
            val leftPort = if (left.port >= 0) left.port else if (leftScheme == "https") 443 else 80
            val rightPort = if (right.port >= 0) right.port else if (rightScheme == "https") 443 else 80
            return leftHost.equals(rightHost, ignoreCase = true) && leftPort == rightPort
        }

        /**
         * Runs only in the top window and only once per document. It defines a read-only frozen
         * identity holding the nonce, an id made of the nonce plus a random suffix, and the page's
         * time origin.
         */
        private const val DOCUMENT_START_IDENTITY_SCRIPT = "/** Creates one immutable main-document identity only at document start. @author sam.river(lakeside) */\n(function(nonce){\n  if(window.top!==window||Object.prototype.hasOwnProperty.call(window,'__priritixNativeDocumentIdentity'))return;\n  var origin=Number(performance.timeOrigin||performance.timing&&performance.timing.navigationStart||0);\n  var documentId=nonce+':'+Math.random().toString(36).slice(2);\n  Object.defineProperty(window,'__priritixNativeDocumentIdentity',{value:Object.freeze({nonce:nonce,documentId:documentId,origin:origin}),writable:false,configurable:false});\n})(__PRIRITIX_NAVIGATION_NONCE__)"
        /**
         * Returns a JSON string only when the page's frozen identity matches what is expected and
         * the document has a root and a body. Otherwise it returns null.
         */
        private const val DOCUMENT_PROOF_SCRIPT = "/** Returns an existing matching usable document or null; it never creates identity or dispatches an action. @author sam.river(lakeside) */\n(function(expected){\n  if(window.top!==window||location.href!==expected.url||!expected.nonce)return null;\n  var descriptor=Object.getOwnPropertyDescriptor(window,'__priritixNativeDocumentIdentity');\n  if(!descriptor||descriptor.writable!==false||descriptor.configurable!==false)return null;\n  var identity=descriptor.value;\n  if(!identity||!Object.isFrozen(identity)||identity.nonce!==expected.nonce||typeof identity.documentId!=='string'||!identity.documentId||identity.documentId.length>128||!Number.isFinite(identity.origin)||identity.origin<0)return null;\n  if(expected.sameDocumentId!==null){\n    if(identity.documentId!==expected.sameDocumentId||identity.origin!==expected.origin||identity.origin<=0)return null;\n  }else if(identity.documentId===expected.previousDocumentId||(identity.origin<=0&&location.href!=='about:blank'))return null;\n  if(!document.documentElement||!document.body||(document.readyState==='loading'&&document.body.childElementCount===0))return null;\n  return JSON.stringify({url:location.href,nonce:identity.nonce,documentId:identity.documentId,origin:identity.origin,domReady:true});\n})(__PRIRITIX_DOCUMENT_EXPECTATION__)"
    }

    /**
     * The method and generation shouldInterceptRequest saw for a URL.
     */
    private data class DownloadRequest(val method: String, val generation: Int)

    /**
     * A back or forward move: the list positions and size at dispatch, and the target entry's url
     * and originalUrl.
     */
    private data class HistoryDestination(
        val sourceIndex: Int,
        val targetIndex: Int,
        val size: Int,
        val url: String,
        val originalUrl: String?,
    )

    /**
     * Everything recorded when a screenshot starts. Fixed fields detect staleness and restore the
     * view; mutable fields hold the virtual-display pieces to release.
     */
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

    /**
     * A read held for the initial document, with the nonce, client and deadline it must still
     * match.
     */
    private data class InitialRead(
        val action: Action,
        val nonce: String,
        val binder: IBinder?,
        val deadline: Long,
        var poll: Runnable? = null,
    )

    /**
     * Verification state for one link or form click. formRequest is atomic because the network
     * thread sets it. Sequence counters pair each accepted policy with the page start it caused.
     */
    internal data class LinkNavigation(
        val id: String,
        val action: Action,
        val url: String,
        val frame: String,
        val sourceDocument: String,
        val sourceUrl: String,
        val sourceNonce: String,
        val destinationNonce: String,
        val binder: IBinder?,
        val kind: String = "link",
        val method: String = "GET",
        val formRequest: AtomicReference<String> = AtomicReference<String>(null),
        var startedUrl: String? = null,
        var dispatched: Boolean = false,
        var policyRequested: Boolean = false,
        var policyAccepted: Boolean = false,
        var navigationBound: Boolean = false,
        var committed: Boolean = false,
        var invalidated: Boolean = false,
        var reason: String = "navigation_unverified",
        var policyUrl: String? = null,
        var policySequence: Int = 0,
        var startedPolicySequence: Int = 0,
        var startedGeneration: Int = -1,
        var redirectPolicies: Int = 0,
        var acceptedRedirectPolicies: Int = 0,
        var timeout: Runnable? = null,
    )

    /**
     * probeToken is set while a text probe is outstanding.
     */
    private data class NativeWait(
        val action: Action,
        val deadline: Long,
        val text: String,
        var poll: Runnable? = null,
        var probeToken: String? = null
    )

    /**
     * Milestone flags and counts reported when readiness times out.
     */
    internal data class ReadinessDiagnostic(
        var stage: String = "navigation_started",
        var started: Boolean = true,
        var visualCommitSeen: Boolean = false,
        var finished: Boolean = false,
        var documentProbeStarted: Boolean = false,
        var documentProbeReturned: Boolean = false,
        var documentProofMatched: Boolean = false,
        var protocolProbeStarted: Boolean = false,
        var protocolProbeReturned: Boolean = false,
        var readyMessageReceived: Boolean = false,
        var documentProbeCount: Int = 0,
        var protocolProbeCount: Int = 0
    )

    /**
     * The document identity that a same-document move must keep. historyCommitted becomes true
     * once the back-forward list matches the recorded destination.
     */
    private data class SameDocumentNavigation(
        val id: String,
        val action: Action,
        val generation: Int,
        val binder: IBinder?,
        val url: String,
        val documentId: String,
        val nonce: String,
        val origin: Double,
        val history: HistoryDestination? = null,
        var historyCommitted: Boolean = false,
    )
    /**
     * The activity, observer and listener of a pending pre-draw wait, so only that owner can clear
     * it.
     */
    private data class SurfaceLayout(
        val owner: PririTixBrowserActivity,
        val observer: ViewTreeObserver,
        val listener: ViewTreeObserver.OnPreDrawListener,
    )
    /**
     * bytes grows as the copy is written, and discardUploadSnapshot subtracts it from the service
     * total.
     */
    data class UploadSnapshot(
        val id: String,
        val directory: File,
        val file: File,
        var bytes: Long = 0,
    )
}
