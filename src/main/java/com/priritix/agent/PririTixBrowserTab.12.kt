package com.priritix.agent

import android.content.ContextWrapper
import android.os.Handler
import android.os.SystemClock
import android.webkit.WebView
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import org.json.JSONObject

// This file shows part of the PririTixBrowserTab class. This part handles the timed waits for pending
// browser actions, the messages the page sends back, and the checks that decide how each reply is answered.
// Members used here but declared in other parts of the class:
//   fun getWebView(): WebView
//   val client: Messenger?
//   private fun boundedRequestDeadline(id: String, phaseDeadline: Long): Long
//   fun traceNavigation(phase: String)
//   private fun armDocumentStart()
//   fun matchesDocumentProof(proof: JSONObject, url: String): Boolean
//   fun failNavigation(reason: String)
//   private fun completeTakeoverIfReady()
//   private fun linkReceipt(link: LinkNavigation, verified: Boolean): JSONObject
//   private fun completeLinkNavigation()
//   fun respond(id: String, value: Any? = null, error: String? = null, context: JSONObject? = null)
//   private fun cancel(id: String)
//   private fun capture(id: String, policy: JSONObject)
//   startupProof: by name only
//   class Action, class LinkNavigation, class NativeWait, class ReadinessDiagnostic,
//   class SameDocumentNavigation, companion object
class PririTixBrowserTab(val service: PririTixBrowserSessionService, private val tabId: String) : ContextWrapper(service) {
    private var webView: WebView? = null

    @Volatile var linkNavigation: LinkNavigation? = null
    private var sameDocumentNavigation: SameDocumentNavigation? = null
    @Volatile var destroyed = false
    @Volatile var generation = 0
    private var directoryConfigured = false
    var ready = false
    var readinessAllowed = false
    lateinit var identity: JSONObject
    var bridgeToken = ""
    private var initialDocumentPending = false
    private var navigationStartedAt = 0L
    var navigationDeadline = 0L
    private var lastDocumentOrigin = 0.0
    private var lastDocumentId = ""
    private var lastDocumentNonce = ""
    private var readinessDiagnostic: ReadinessDiagnostic? = null
    var documentStartNonce: String? = null
    var previousDocumentId: String? = null
    private var pageLoading = false
    var committedUrl: String? = null
    var committedGeneration = 0
    var committedNavigationId: String? = null
    var navigationId: String? = null
    val pending = LinkedHashMap<String, Action>()
    val cancelled = ConcurrentHashMap.newKeySet<String>()
    private val requestDeadlines = HashMap<String, Long>()
    private val nativeWaits = HashMap<String, NativeWait>()
    private val selectedReceipts = HashMap<String, JSONObject>()
    val handler = Handler(android.os.Looper.getMainLooper())
    var readinessPoll: Runnable? = null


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
        val wait = NativeWait(action, boundedRequestDeadline(id, action.startedAt + waitMs), text)
        val poll = object : Runnable {
            override fun run() {
                // A queued run from a wait that has since been replaced or cleared finds a
                // different entry and does nothing.
                if (nativeWaits[id] !== wait) return
                if (destroyed || pending[id] !== action || action.generation != generation || cancelled.contains(id)) {
                    clearWait(id)
                    return
                }
                val remaining = wait.deadline - SystemClock.elapsedRealtime()
                if (remaining <= 0) {
                    // A request deadline that cuts the wait short is reported as a request timeout
                    // rather than as the outcome of the wait itself.
                    if (wait.deadline < action.startedAt + waitMs) {
                        respond(id, error = "browser_request_timeout")
                    } else if (wait.text.isEmpty()) {
                        respond(id, JSONObject().put("ok", true).put("waited_ms", waitMs))
                    } else {
                        respond(id, error = "wait_timeout")
                    }
                    return
                }
                // The next poll is scheduled before probing, so polling continues even if no probe
                // is sent. The interval is at most 100 ms and never overshoots the deadline: 250
                // ms remaining gives 100, and 40 ms gives 40.
                handler.postDelayed(this, minOf(100L, remaining))
                // Only one probe is outstanding at a time. The token is cleared when its reply
                // arrives, which lets a later poll send the next probe.
                if (wait.text.isEmpty() || wait.probeToken != null) return
                // Each probe gets a fresh token, so a reply to an earlier probe fails the token
                // check in pageMessage.
                val probeToken = UUID.randomUUID().toString()
                wait.probeToken = probeToken
                val context =
                    JSONObject()
                        .put("host", identity.getString("session"))
                        .put("generation", action.generation)
                        .put("token", probeToken)
                val params = JSONObject().put("text", wait.text)
                val script =
                    "(function(){if(!window.__priritixAgentBrowser||!window.__priritixAgentBrowser.run)return false;" +
                        "window.__priritixAgentBrowser.run(${JSONObject.quote(id)},\"assert\",$params,$context);return true;})()"
                try {
                    // The script yields true only when the page bridge exists. Any other result
                    // means the probe was never dispatched.
                    getWebView().evaluateJavascript(script) { probeDispatched ->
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
        // The runnable is stored before registering so that clearWait can remove its pending
        // callbacks.
        wait.poll = poll
        nativeWaits[id] = wait
        // The first poll runs synchronously, so a wait already past its deadline is answered
        // without anything being posted.
        poll.run()
    }

    private fun clearWait(id: String) {
        // Removing the entry first makes any run still queued fail the identity check at the top
        // of poll.
        val wait = nativeWaits.remove(id) ?: return
        wait.poll?.let(handler::removeCallbacks)
        wait.probeToken = null
    }

    private fun pageMessage(arguments: String) {
        // A malformed envelope or a missing required field throws, and the catch drops the message
        // without any reply.
        try {
            val envelope = JSONObject(arguments)
            if (envelope.optString("type") == "priritix.browser.ready") {
                // Readiness is accepted once per document. It requires the current bridge token
                // and generation, and a committed URL that matches both the envelope and the
                // WebView. Anything else is silently ignored.
                if (destroyed || ready || !directoryConfigured || !readinessAllowed ||
                    bridgeToken.isEmpty() ||
                    envelope.optString("token") != bridgeToken ||
                    envelope.optInt("generation", -1) != generation ||
                    committedGeneration != generation ||
                    committedNavigationId != navigationId ||
                    envelope.optString("url") != committedUrl ||
                    committedUrl != getWebView().url
                ) {
                    return
                }
                // This is flagged before the deadline check, so diagnostics show a ready message
                // that arrived too late.
                readinessDiagnostic?.readyMessageReceived = true
                if (SystemClock.elapsedRealtime() >= navigationDeadline) {
                    failNavigation("browser_dom_ready_timeout")
                    getWebView().stopLoading()
                    return
                }
                // A null committed URL drops the message, as does a failed proof.
                if (!matchesDocumentProof(envelope, committedUrl ?: return)) return
                // These identify the current document. Link navigation later requires them to be
                // non-empty and copies them into its record.
                lastDocumentId = envelope.getString("documentId")
                lastDocumentNonce = envelope.getString("nonce")
                lastDocumentOrigin = envelope.getDouble("origin")
                readinessPoll?.let(handler::removeCallbacks)
                readinessPoll = null
                readinessDiagnostic?.stage = "ready_accepted"
                traceNavigation("ready_accepted")
                ready = true
                initialDocumentPending = false
                // The ready reply is sent only while a client is bound.
                if (client != null) respond("ready", startupProof())
                if (linkNavigation != null) {
                    completeLinkNavigation()
                } else {
                    // A plain navigation is confirmed but left unverified, and the caller must
                    // still assert page content.
                    navigationId?.let { navigationId ->
                        val action = pending[navigationId]
                        if (action != null && navigationId !in cancelled) {
                            val response =
                                JSONObject()
                                    .put("ok", true)
                                    .put("url", getWebView().url)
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
                    // This is cleared even when the navigation action is missing or cancelled, so
                    // a later link click is not blocked.
                    navigationId = null
                }
                completeTakeoverIfReady()
                return
            }
            if (envelope.optString("type") != "priritix.browser.response") return
            val requestId = envelope.getString("id")
            val action = pending[requestId] ?: return
            // A reply arriving at or after the request deadline is cancelled and answered as a
            // timeout. A request with no recorded deadline skips this check.
            if (requestDeadlines[requestId]?.let(SystemClock.elapsedRealtime()::compareTo)?.let { it >= 0 } == true) {
                cancel(requestId)
                respond(requestId, error = "browser_request_timeout")
                return
            }
            // Takeover requests are never answered from a page reply.
            if (action.method == "takeover") return
            val context = envelope.optJSONObject("context") ?: return
            val wait = nativeWaits[requestId]
            // Wait replies must carry the current probe token. With no probe outstanding, the
            // reply is dropped. Other methods use the action token.
            val expectedToken =
                if (action.method == "wait") wait?.probeToken ?: return else action.token
            if (destroyed || requestId in cancelled || context.optString("host") != identity.getString("session") ||
                context.optInt("generation", -1) != action.generation || action.generation != generation ||
                context.optString("token") != expectedToken
            ) {
                return
            }
            if (action.method == "wait" && wait != null) {
                // Clearing the token lets the next poll send a fresh probe.
                wait.probeToken = null
                if (SystemClock.elapsedRealtime() >= wait.deadline) {
                    respond(requestId, error = "wait_timeout")
                } else if (!envelope.optBoolean("ok")) {
                    val error = envelope.optString("error", "browser_action_failed")
                    // A failed assertion means the text is not present yet. The wait stays open
                    // and polling continues until the deadline.
                    if (error != "assertion_failed") respond(requestId, error = error)
                } else {
                    val result = envelope.optJSONObject("value")
                    // The result must report both verified and ok.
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
            if (action.method == "click" &&
                (action.params.optBoolean("verify_link_navigation") || action.params.optBoolean("verify_form_navigation")) &&
                responseValue != null
            ) {
                // The page only prepared the navigation. The native side validates it here and
                // then tells the page to commit it.
                if (responseValue.optBoolean("prepared_link")) {
                    val navigationUrl = responseValue.optString("url")
                    val frameId = responseValue.optString("frame_id")
                    val kind = responseValue.optString("navigation_kind", "link")
                    val method = responseValue.optString("request_method", "GET")
                    // Only link with GET, form with GET, or form with POST are accepted, and forms
                    // only when verify_form_navigation is set.
                    if (kind !in listOf("link", "form") || method !in listOf("GET", "POST") ||
                        kind == "link" && method != "GET" ||
                        kind == "form" && !action.params.optBoolean("verify_form_navigation")
                    ) {
                        respond(requestId, error = "browser_link_unverified")
                        return
                    }
                    val sourceUrl = committedUrl
                    // The page must not have navigated yet, no other navigation may be in
                    // progress, and the source must still be the committed current document.
                    if (!responseValue.optBoolean("ok") || responseValue.optBoolean("dispatched") ||
                        !allowedUrl(navigationUrl) ||
                        responseValue.optString("target_ref") != action.params.optString("ref") ||
                        frameId != action.params.optString("frame_id") ||
                        navigationId != null ||
                        lastDocumentId.isEmpty() || sourceUrl == null ||
                        sourceUrl != getWebView().url || committedGeneration != generation ||
                        lastDocumentNonce.isEmpty()
                    ) {
                        respond(requestId, error = "browser_link_unverified")
                        return
                    }
                    try {
                        // This is armed before committing so the document-start nonce is captured
                        // in the navigation record. On failure, nothing is recorded.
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
                    val timeout = Runnable {
                        // The timer acts only while this navigation is still current. Revoking the
                        // link in the page is best effort.
                        if (linkNavigation === navigation) {
                            navigation.invalidated = true
                            navigation.reason = "timeout"
                            getWebView().stopLoading()
                            respond(requestId, linkReceipt(navigation, verified = false))
                            traceNavigation("post_commit_timeout")
                            try { getWebView().evaluateJavascript("window.__priritixAgentBrowser.revokeLink(${JSONObject.quote(requestId)});", null) } catch (_: Exception) { }
                        }
                    }
                    navigation.timeout = timeout
                    val timeoutMs = navigationDeadline - SystemClock.elapsedRealtime()
                    // If the deadline has already passed, an unverified receipt is returned and
                    // the page is never told to commit.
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
                        getWebView().evaluateJavascript(script) { arguments ->
                            if (linkNavigation !== navigation) return@evaluateJavascript
                            if (arguments != "true") {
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
            if (action.method == "screenshot") capture(requestId, envelope.getJSONObject("value"))
            else if (action.method == "upload") {
                // Without a stored selection receipt, the reply is dropped.
                val selected = selectedReceipts[requestId] ?: return
                val result = envelope.optJSONObject("value") ?: return
                // The page must report the file as selected but not submitted, with the same name
                // and byte count. The hash is compared only when the page supplies one.
                if (!result.optBoolean("selected") || result.optBoolean("submitted") ||
                    result.optString("name") != selected.getString("name") ||
                    result.optLong("bytes", -1) != selected.getLong("bytes") ||
                    (result.has("sha256") && result.optString("sha256") != selected.getString("sha256"))
                ) {
                    respond(requestId, error = "browser_upload_receipt_mismatch")
                    return
                }
                // The stored receipt object itself is extended and sent as the reply.
                respond(requestId, selected.put("ok", true).put("selected", true).put("submitted", false).put("requires_assertion", true))
            } else respond(requestId, envelope.opt("value") ?: JSONObject.NULL)
        } catch (_: Exception) { }
    }


}
