package com.priritix.agent

import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.MutableContextWrapper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import okhttp3.Call
import org.json.JSONObject

class PririTixBrowserTab(
    private val service: PririTixBrowserSessionService,
    val tabId: String,
    private val initialUrl: String = "about:blank",
    private val bootstrap: Boolean = true,
    private val initialDesktopSite: Boolean = false,
    initialGeneration: Int = 0,
    private val restoredPending: Boolean = false
) : ContextWrapper(service) {
    private lateinit var wrapper: MutableContextWrapper
    lateinit var webView: WebView
        private set
    private val handler = Handler(Looper.getMainLooper())
    internal val hapticsEnabled: Boolean
        get() = service.hapticsEnabled
    /**
     * The client Messenger is held by the service, so all tabs share one connection.
     */
    private var client: Messenger?
        get() = service.client
        set(value) { service.client = value }
    private val usedIds: HashSet<String>
        get() = service.usedIds
    private val uploadIo: ExecutorService
        get() = service.uploadIo
    private val uploadSnapshots: HashMap<String, UploadSnapshot>
        get() = service.uploadSnapshots
    private var uploadSnapshotBytes: Long
        get() = service.uploadSnapshotBytes
        set(value) { service.uploadSnapshotBytes = value }
    @Volatile
    private var generation = initialGeneration
    @Volatile
    private var destroyed = false
    private var bridgeToken = ""
    private lateinit var identity: JSONObject
    private var activity: PririTixBrowserActivity? = null
    private var captureRendering: CaptureRendering? = null
    private var chooser: ValueCallback<Array<Uri>>? = null
    private var chooserId: String? = null
    private var chooserSelection: String? = null
    private var humanChooser = false
    private var directoryConfigured = false
    private var initializationComplete = false
    private var ready = false
    private var committedGeneration = -1
    private var committedNavigationId: String? = null
    private var completedTakeover: String? = null
    private var pageLoading = false
    private var pageError: JSONObject? = null
    private var pageNavigationUrl: String? = null
    private var pageDialog: JSONObject? = null
    private var pageDialogResult: JsResult? = null
    private var pageDialogUi: AlertDialog? = null
    private var committedUrl: String? = null
    @Volatile
    private var retainedForDownloads = false
    @Volatile
    private var linkNavigation: LinkNavigation? = null
    private var navigationId: String? = null
    private var navigationWatchdog: Pair<String, Runnable>? = null
    private var humanNavigationId: String? = null
    private var humanNavigationSequence = 0L
    private var navigationStartedAt = SystemClock.elapsedRealtime()
    /**
     * Long.MAX_VALUE means no navigation deadline is set.
     */
    private var navigationDeadline = Long.MAX_VALUE
    private var sameDocumentNavigation: SameDocumentNavigation? = null
    private var sameDocumentPoll: Runnable? = null
    private var readinessDiagnostic: ReadinessDiagnostic? = null
    private var readinessPoll: Runnable? = null
    private var previousDocumentId = ""
    /**
     * Only a bootstrapped tab waits for its first document.
     */
    private var initialDocumentPending = bootstrap
    private var initialDocumentGeneration = -1
    private var initialDocumentNonce = ""
    private var lastDocumentId = ""
    private var lastDocumentNonce = ""
    private var lastCommittedRestoreUrl: String? = null
    private var lastDocumentOrigin = 0.0
    private var registeredAction: JSONObject? = null
    private var surfaceLayout: SurfaceLayout? = null
    private var surfaceLayoutReady = false
    private val nativeWaits = HashMap<String, NativeWait>()
    private val initialReads = HashMap<String, InitialRead>()
    private val selectedReceipts = HashMap<String, JSONObject>()
    private val uploadSelections = ConcurrentHashMap<String, String>()
    /**
     * LinkedHashMap keeps pending actions in arrival order.
     */
    private val pending = LinkedHashMap<String, Action>()
    private val requestDeadlines = HashMap<String, Long>()
    private val requestWatchdogs = HashMap<String, Runnable>()
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    private val downloads = java.util.concurrent.ConcurrentHashMap<String, Call>()
    private val pageDownloads = LinkedHashMap<String, JSONObject>()
    private val pageDownloadArtifacts = HashMap<String, JSONObject>()
    private val pendingDownloadImports = HashMap<String, JSONObject>()
    private val pageGetRequests = LinkedHashMap<String, DownloadRequest>()
    private val importedDownloads = HashMap<String, String>()
    private var documentStartNonce = ""
    /**
     * The protocol script is read from assets on first use and then kept.
     */
    private val browserScript: String by lazy {
        assets.open("priritix-browser-protocol.js").bufferedReader().use { it.readText() }
    }
    private var desktopSite = initialDesktopSite
    private var mobileUserAgent = ""
    private var chooserGeneration = -1
    private var documentStartScript: ScriptHandler? = null
    private var documentProofUrl: String? = null
    private var documentProofToken: String? = null
    private var documentProofPoll: Runnable? = null
    private var readinessAllowed = false
    private var userDecision: String? = null
    /**
     * Uses the earlier of the phase deadline and the request's process deadline. With phase 5000
     * and process 3000 this gives 3000; with no process deadline it gives the phase deadline.
     */
    private fun boundedRequestDeadline(id: String, phaseDeadline: Long): Long {
        val processDeadline = requestDeadlines[id] ?: return phaseDeadline
        return minOf(phaseDeadline, processDeadline)
    }
    private fun clearRequestDeadline(id: String) {
        requestDeadlines.remove(id)
        // Removes the pending watchdog so it cannot time out a request that has already finished.
        requestWatchdogs.remove(id)?.let(handler::removeCallbacks)
    }
    /**
     * Drops every message once the tab is destroyed, then accepts only messages from this app's
     * own UID, on protocol 1, whose session and token match this tab's identity.
     */
    fun receive(message: Message) {
        val value = message.data
        if (destroyed) return
        if (message.sendingUid != android.os.Process.myUid() ||
            value.getInt("protocol") != 1 ||
            value.getString("session") != identity.optString("session") ||
            value.getString("token") != identity.optString("token")
        ) return
        val id = value.getString("id") ?: return
        val method = value.getString("method") ?: return
        // Only the first hello binds a client. When that client's process dies, the whole service
        // shuts down; linkToDeath can throw if the binder is already dead, so the failure is
        // ignored.
        if (method == "hello") {
            if (this.client != null) return
            this.client = message.replyTo ?: return
            runCatching {
                this.client!!.binder.linkToDeath({ handler.post(service::shutdown) }, 0)
            }
            // A client that connects after startup has finished still gets the ready proof at
            // once.
            if (ready) respond("ready", startupProof())
            return
        }
        // Every later method must arrive on the same binder that sent hello.
        if (this.client?.binder != message.replyTo?.binder) return
        // Close and cancel skip the single-use id check, so they can be sent with any id.
        if (method == "close") {
            service.shutdown()
            return
        }
        if (method == "cancel") {
            cancel(id)
            return
        }
        if (method == "surface_probe") {
            if (id in usedIds) {
                respond(id, code = "browser_method_denied")
                return
            }
            // The id is spent before its params are checked, so an invalid probe cannot be
            // replayed with the same id.
            usedIds.add(id)
            service.bindRequest(id, this)
            val surfaceId = runCatching {
                JSONObject(value.getString("params") ?: "{}").opt("surface_id") as? String
            }.getOrNull()
            // surface_id must be 1 to 128 characters long.
            if (surfaceId.isNullOrEmpty() || surfaceId.length > 128) {
                respond(id, code = "browser_params_invalid")
                return
            }
            reply(id, JSONObject().put("shown", service.isSurfaceShown(surfaceId)).put("surface_id", surfaceId))
            return
        }
        // Ids are single-use across the whole service, because usedIds belongs to the service
        // rather than to this tab.
        if (method !in PririTixBrowserProcessSession.METHODS || id in usedIds) {
            respond(id, code = "browser_method_denied")
            return
        }
        val params = value.getString("params") ?: "{}"
        // The id is recorded before the deadline and params are parsed, so a request that fails
        // still uses up its id.
        usedIds.add(id)
        service.bindRequest(id, this)
        // The deadline is an absolute SystemClock.elapsedRealtime value in ms, and zero or less is
        // rejected.
        if (value.containsKey("native_deadline_elapsed_ms")) {
            val deadline = value.getLong("native_deadline_elapsed_ms")
            if (deadline <= 0L) {
                respond(id, code = "browser_params_invalid")
                return
            }
            requestDeadlines[id] = deadline
            // Re-checks until the native deadline passes, then times the request out.
            val watchdog = object : Runnable {
                override fun run() {
                    // The watchdog stops once the tab is destroyed or when it is no longer the
                    // registered watchdog for this id, for example after clearRequestDeadline.
                    if (destroyed || requestWatchdogs[id] !== this) return
                    val remaining = deadline - SystemClock.elapsedRealtime()
                    if (remaining > 0L) {
                        // Wakes at most every 100 ms; with 250 ms left it waits 100, 100, then 50.
                        handler.postDelayed(this, minOf(100L, remaining))
                    } else {
                        val navigation = navigationId == id
                        val initialRead = id in initialReads
                        // The diagnostic is taken before cancel(id), which may clear the state it
                        // reads.
                        val diagnostic = if (navigation || initialRead) readinessDiagnosticSnapshot() else null
                        cancel(id)
                        if (navigation) {
                            pageLoading = false
                            pageError = JSONObject().put("code", "browser_dom_ready_timeout")
                        }
                        respond(id, code = if (navigation || initialRead) "browser_dom_ready_timeout" else "browser_request_timeout", result = diagnostic)
                    }
                }
            }
            requestWatchdogs[id] = watchdog
            // A deadline that has already passed times out synchronously, and the action is never
            // dispatched.
            if (SystemClock.elapsedRealtime() >= deadline) {
                watchdog.run()
                return
            }
            handler.postDelayed(watchdog, minOf(100L, deadline - SystemClock.elapsedRealtime()))
        }
        try {
            val action = JSONObject(params)
            // tab_id is stripped, so the request acts on this tab. For browser_command the nested
            // params.tab_id is also removed, but whether it was present is kept as createdTabId.
            action.remove("tab_id")
            if (method == "browser_command" && action.optString("operation") == "tabs") {
                service.commandTabs(this, id, action.optJSONObject("params") ?: JSONObject())
            } else if (method == "browser_command") {
                val createdTabId = action.optJSONObject("params")?.has("tab_id") == true
                action.optJSONObject("params")?.remove("tab_id")
                if (action.optString("operation") == "download_register") {
                    registerImportedDownload(id, action.optJSONObject("params") ?: JSONObject(), createdTabId)
                } else {
                    respond(id, browserCommand(action, createdTabId, id))
                }
            } else if (method == "navigation") {
                agentNavigation(id, action)
            } else if (method == "manual_navigation") {
                respond(id, manualNavigation(action))
            } else {
                execute(id, method, action)
            }
        } catch (e: Exception) {
            // The exception message doubles as the error code, with browser_action_failed when it
            // is null.
            respond(id, code = e.message ?: "browser_action_failed")
        }
    }

    companion object {
        /**
         * Runs only in the top frame and defines the identity once, as a non-writable,
         * non-configurable property holding a frozen object (nonce, random documentId, navigation
         * origin). A second run in the same document does nothing.
         */
        private const val DOCUMENT_START_IDENTITY_SCRIPT = "/** Creates one immutable main-document identity only at document start. @author sam.river(lakeside) */\n(function(nonce){\n  if(window.top!==window||Object.prototype.hasOwnProperty.call(window,'__priritixNativeDocumentIdentity'))return;\n  var origin=Number(performance.timeOrigin||performance.timing&&performance.timing.navigationStart||0);\n  var documentId=nonce+':'+Math.random().toString(36).slice(2);\n  Object.defineProperty(window,'__priritixNativeDocumentIdentity',{value:Object.freeze({nonce:nonce,documentId:documentId,origin:origin}),writable:false,configurable:false});\n})(__PRIRITIX_NAVIGATION_NONCE__)"
        /**
         * Returns JSON only for the top frame at the expected URL with a locked identity carrying
         * the expected nonce. A same-document check needs the same documentId and a positive
         * matching origin. Otherwise the documentId must differ from the previous one, and the
         * origin must be positive except on about:blank. A body must exist, and a page that is
         * still loading must already have children.
         */
        private const val DOCUMENT_PROOF_SCRIPT = "/** Returns an existing matching usable document or null; it never creates identity or dispatches an action. @author sam.river(lakeside) */\n(function(expected){\n  if(window.top!==window||location.href!==expected.url||!expected.nonce)return null;\n  var descriptor=Object.getOwnPropertyDescriptor(window,'__priritixNativeDocumentIdentity');\n  if(!descriptor||descriptor.writable!==false||descriptor.configurable!==false)return null;\n  var identity=descriptor.value;\n  if(!identity||!Object.isFrozen(identity)||identity.nonce!==expected.nonce||typeof identity.documentId!=='string'||!identity.documentId||identity.documentId.length>128||!Number.isFinite(identity.origin)||identity.origin<0)return null;\n  if(expected.sameDocumentId!==null){\n    if(identity.documentId!==expected.sameDocumentId||identity.origin!==expected.origin||identity.origin<=0)return null;\n  }else if(identity.documentId===expected.previousDocumentId||(identity.origin<=0&&location.href!=='about:blank'))return null;\n  if(!document.documentElement||!document.body||(document.readyState==='loading'&&document.body.childElementCount===0))return null;\n  return JSON.stringify({url:location.href,nonce:identity.nonce,documentId:identity.documentId,origin:identity.origin,domReady:true});\n})(__PRIRITIX_DOCUMENT_EXPECTATION__)"
    }

}
