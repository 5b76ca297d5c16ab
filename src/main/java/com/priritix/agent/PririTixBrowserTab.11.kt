package com.priritix.agent

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.ValueCallback
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.json.JSONTokener

class PririTixBrowserTab(base: Context) : ContextWrapper(base) {
    lateinit var identity: JSONObject
    val pending = LinkedHashMap<String, Action>()
    var activity: PririTixBrowserActivity? = null
    private var chooser: ValueCallback<Array<Uri>>? = null
    var userDecision: String? = null
    val cancelled: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    var ready = false
    val handler = Handler(Looper.getMainLooper())
    @Volatile var generation = 0
    var committedGeneration = 0
    var committedUrl: String? = null
    var readinessAllowed = false
    var navigationId: String? = null
    private var navigationStartedAt = 0L
    var navigationDeadline = 0L
    private var navigationWatchdog: Pair<String, Runnable>? = null
    var previousDocumentId: String? = null
    private var pageNavigationUrl: String? = null
    private var pageLoading = false
    private var pageError: JSONObject? = null
    private var pageDialog: JSONObject? = null
    private var humanNavigationId: String? = null
    private var registeredAction: JSONObject? = null
    private var initialDocumentPending = false
    private var initialDocumentGeneration = 0
    private var initialDocumentNonce: String? = null
    private var lastDocumentId = ""
    private var lastDocumentNonce = ""
    private var lastDocumentOrigin = 0.0
    var documentStartNonce = ""
    private var sameDocumentNavigation: SameDocumentNavigation? = null
    private var readinessDiagnostic: ReadinessDiagnostic? = null
    @Volatile var destroyed = false
    private val initialReads = hashMapOf<String, InitialRead>()
    private val requestDeadlines = hashMapOf<String, Long>()

    private fun execute(id: String, method: String, params: JSONObject) {
        // The request names the generation it was checked against. Any change since then rejects
        // it as stale.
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
        // Only one request may run at a time. Pending actions, held initial reads, an open file
        // chooser or a pending user decision all block new requests.
        if (pending.isNotEmpty() || initialReads.isNotEmpty() || chooser != null || userDecision != null) {
            respond(id, error = "browser_session_busy")
            return
        }
        // A registered action admits only its own request id, method and generation.
        val decision = registeredAction
        if (decision != null && (decision.optString("request_id") != id ||
                decision.optString("method") != method ||
                decision.optInt("generation", -1) != generation)) {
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
            // Before readiness, read-only methods may wait for the initial document, but only once
            // a document-start nonce exists.
            if (method in listOf("snapshot", "read", "find", "assert") &&
                initialDocumentPending && documentStartNonce.isNotEmpty()
            ) {
                awaitInitialRead(id, method, params)
                return
            }
            respond(id, error = "browser_host_not_ready")
            return
        }
        val action = Action(method, generation, UUID.randomUUID().toString(), params)
        pending[id] = action
        publishNavigationState()
        when (method) {
            "navigate" -> {
                val destination = params.getString("url")
                if (!allowedUrl(destination)) throw IllegalArgumentException("browser_public_url_required")
                val beforeUrl = webView.url
                val currentOriginTime = lastDocumentOrigin
                // A same-document navigation changes only the fragment of the committed page, e.g.
                // "…/p#a" to "…/p#b". It also needs a known document id, nonce and a positive
                // origin time.
                val sameDocument = ready && committedGeneration == generation &&
                    committedUrl == beforeUrl && beforeUrl != null && beforeUrl != destination &&
                    beforeUrl.substringBefore('#') == destination.substringBefore('#') &&
                    lastDocumentId.isNotEmpty() && lastDocumentNonce.isNotEmpty() &&
                    currentOriginTime.isFinite() && currentOriginTime > 0.0
                // An earlier navigation still waiting for an answer is ended with stale_reference.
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
                readinessDiagnostic = ReadinessDiagnostic(null, false)
                publishNavigationState()
                clearNavigationWatchdog()
                val watchdogAction = action
                val watchdogSession = identity.getString("session")
                val watchdogToken = identity.getString("token")
                val watchdogClient = client?.binder
                val watchdogDeadline = navigationDeadline
                val watchdog = object : Runnable {
                    override fun run() {
                        // Only the watchdog currently registered may act, so a cleared or replaced
                        // runnable stops on its next tick.
                        if (navigationWatchdog?.second !== this) return
                        // A watchdog from another request, session, token or client binder clears
                        // itself and does not fail the current navigation.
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
                            // Rechecks at most every 100 ms, and sooner when less time remains
                            // before the deadline.
                            handler.postDelayed(this, minOf(100L, remainingMs))
                            return
                        }
                        failNavigation("browser_dom_ready_timeout")
                        webView.stopLoading()
                    }
                }
                // With no bounded deadline no watchdog is armed, and the navigation has no
                // timeout.
                if (watchdogDeadline != Long.MAX_VALUE) {
                    navigationWatchdog = id to watchdog
                    handler.postDelayed(watchdog, 100L)
                }
                // Captured before armDocumentStart so the old document id stays available after
                // the new load starts.
                previousDocumentId = lastDocumentId
                try {
                    armDocumentStart()
                    if (sameDocument) {
                        // The generation is bumped before loadUrl so that actions tied to the old
                        // generation are rejected as stale.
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
        // The action may have been replaced, cancelled or outdated by a generation change while
        // waiting for the previous chunk.
        if (destroyed || pending[id] !== action || id in cancelled ||
            action.generation != generation) return
        requestDeadlines[id]?.let { deadline ->
            if (SystemClock.elapsedRealtime() >= deadline) {
                cancel(id)
                respond(id, error = "browser_request_timeout")
                return
            }
        }
        // Payloads over 16384 chars go out as numbered bridge.stage calls, then one
        // bridge.runStaged once start reaches the end. Example: 40000 chars gives stages 0, 1 and
        // 2 (16384, 16384 and 7232 chars), then runStaged.
        val oversized = payload.length > 16_384
        val staged = oversized && start < payload.length
        val end = if (staged) minOf(start + 16_384, payload.length) else start
        // Moves the cut back one char when it would split a surrogate pair, so no chunk ends on a
        // lone high surrogate. If chars 16383 and 16384 form one pair, the chunk ends at 16383 and
        // the next one starts there.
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
                // evaluateJavascript returns the script result JSON-encoded, so it is decoded
                // here. A non-string or unparsable result becomes null and counts as a dispatch
                // failure.
                val status = runCatching { JSONTokener(marker).nextValue() as? String }.getOrNull()
                if (status != nextStatus) {
                    respond(
                        id,
                        error = if (status == "browser_protocol_unavailable") status
                        else "browser_protocol_dispatch_failed",
                    )
                    return@evaluateJavascript
                }
                // The next chunk is sent only after the page confirms this one, so chunks arrive
                // in index order.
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
        val read = InitialRead(
            Action(method, generation, UUID.randomUUID().toString(), params),
            documentStartNonce,
            client?.binder,
            boundedRequestDeadline(id, navigationDeadline),
        )
        val poll = object : Runnable {
            override fun run() {
                if (initialReads[id] !== read) return
                // A held read becomes stale if the client, nonce or navigation state changes. A
                // higher generation is accepted only when it belongs to the initial document.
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
                    respond(id, error = "browser_dom_ready_timeout", details = readinessDiagnosticSnapshot())
                    return
                }
                if (isReady()) {
                    // Readiness alone is not enough; the ready document must also be the one the
                    // read was armed for and must be committed at the current URL.
                    if (lastDocumentNonce != read.nonce ||
                        committedGeneration != generation ||
                        committedUrl != webView.url
                    ) {
                        respond(id, error = "stale_reference")
                        return
                    }
                    initialReads.remove(id)
                    // The action is re-stamped with the current generation so the generation check
                    // in dispatchDomPayload accepts it.
                    pending[id] = read.action.copy(generation = generation)
                    dom(id)
                    return
                }
                when {
                    // Once initial-document waiting has been cleared, for example by a new
                    // navigation, the read cannot be served.
                    !initialDocumentPending -> respond(id, error = "browser_host_not_ready")
                    else -> {
                        handler.postDelayed(this, minOf(100L, remainingMs))
                    }
                }
            }
        }
        read.poll = poll
        initialReads[id] = read
        // The first check runs at once, so a document that is already ready is served without
        // delay.
        poll.run()
    }

}
