package com.priritix.agent

import android.content.ContextWrapper
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import org.json.JSONObject

class PririTixBrowserTab(
    private val service: PririTixBrowserSessionService,
    private val tabId: String
) : ContextWrapper(service.applicationContext) {
    private lateinit var identity: JSONObject
    private val handler = Handler(Looper.getMainLooper())
    private var navigationId: String? = null
    private var humanNavigationId: String? = null
    private val pending = LinkedHashMap<String, Action>()
    private var ready = false
    private var committedUrl: String? = null
    private var committedNavigationId: String? = null
    @Volatile private var linkNavigation: LinkNavigation? = null
    @Volatile private var generation = 0
    private var committedGeneration = 0
    private val cancelled: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    @Volatile private var destroyed = false
    private var pageError: JSONObject? = null
    private val downloads = ConcurrentHashMap<String, Call>()
    private var userDecision: String? = null
    var activity: PririTixBrowserActivity? = null
    private var documentStartNonce: String? = null
    private val initialReads = HashMap<String, InitialRead>()
    private val selectedReceipts = HashMap<String, JSONObject>()
    private var completedTakeover: String? = null
    private var sameDocumentPoll: Runnable? = null
    private var sameDocumentNavigation: SameDocumentNavigation? = null
    private var lastDocumentId: String? = null
    private var lastDocumentNonce: String? = null
    private var navigationDeadline = 0L
    private var chooser: ValueCallback<Array<Uri>>? = null
    private var chooserId: String? = null
    private var chooserSelection: String? = null
    private val uploadSelections = ConcurrentHashMap<String, String>()
    private val pendingDownloadImports = HashMap<String, JSONObject>()
    private val requestDeadlines = HashMap<String, Long>()

    // Runs when a dispatched link navigation did not finish in time.
    private fun onLinkNavigationTimeout(navigation: LinkNavigation, id: String, action: Action) {
        // A timeout posted for an older navigation, or for an action already answered, can still
        // fire; both identity checks keep it from touching the current one.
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
        // Answers that arrive after teardown, replacement, a reply or cancellation are dropped.
        if (destroyed || linkNavigation !== navigation || pending[id] !== action || id in cancelled) return
        val proof = runCatching { JSONObject(rawMessage) }.getOrNull()
        // The page must echo the exact id, token, url, kind and method. A missing kind counts as
        // "link" and a missing method as "GET", so plain link proofs may omit both.
        if (proof == null || proof.optString("type") != "priritix.link.dispatched" || proof.optString("id") != id ||
            proof.optString("token") != action.token || proof.optString("url") != url ||
            proof.optString("navigation_kind", "link") != kind || proof.optString("request_method", "GET") != method
        ) {
            navigation.invalidated = true
            navigation.reason = "native_failure"
            respond(id, linkReceipt(navigation, verified = false))
            return
        }
        // Set before invalidating, so invalidateLinkNavigation sends the unverified receipt
        // itself.
        navigation.dispatched = true
        // Only a literal true passes. A form where neither click nor submit was prevented never
        // started submitting, which gets its own reason.
        if (proof.opt("default_allowed") != true) invalidateLinkNavigation(
            if (kind == "form" && !proof.optBoolean("click_prevented") && !proof.optBoolean("submit_prevented")) "submission_not_started"
            else "default_prevented"
        )
        completeLinkNavigation()
    }

    private fun bindFormRequest(navigation: LinkNavigation) {
        if (linkNavigation !== navigation || navigation.invalidated || navigation.kind != "form" ||
            navigation.method != "POST" || navigation.formRequest.get() != navigation.url
        ) return
        if (navigationId != navigation.id || pending[navigation.id] !== navigation.action || navigation.id in cancelled)
            return invalidateLinkNavigation("lease_retired")
        val client = getClient()
        if (client?.binder != navigation.binder || documentStartNonce != navigation.destinationNonce)
            return invalidateLinkNavigation("lease_retired")
        // A negative startedGeneration means no navigation start was recorded yet, so binding
        // waits for it.
        if (navigation.startedGeneration >= 0 && !navigation.navigationBound) {
            if (navigation.startedGeneration != generation || navigation.startedUrl != navigation.url)
                return invalidateLinkNavigation("competing_navigation")
            // A POST form gets no separate GET policy check, so binding stands in for the first
            // accepted policy at sequence 1.
            navigation.policyRequested = true; navigation.policyAccepted = true; navigation.policyUrl = navigation.url
            navigation.policySequence = 1; navigation.startedPolicySequence = 1; navigation.navigationBound = true
            // The commit may already have been recorded before the POST body was seen.
            if (committedGeneration == generation && committedUrl == navigation.url && committedNavigationId == navigation.id)
                navigation.committed = true
            completeLinkNavigation()
        }
    }

    /**
     * Returns whether to block the request. Invalidation alone never blocks: the load goes on and
     * is only reported as unverified. Only a downgrade adds a block.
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
        // An https-to-http step is judged against the last accepted URL, or the target before any
        // was accepted.
        val downgrade = android.net.Uri.parse(retainedUrl).scheme.equals("https", true) &&
            request.url.scheme.equals("http", true)
        // Only GET requests pass, plus POST redirects of a POST form.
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
        val client = getClient()
        if (client?.binder != navigation.binder || documentStartNonce != navigation.destinationNonce)
            return invalidateLinkNavigation("lease_retired").let { blocked }
        if (request.isRedirect) navigation.redirectPolicies += 1
        // The first policy request must exactly revalidate the dispatched link from an unchanged
        // source page.
        if (navigation.policyUrl == null) {
            // A GET form puts its fields in the query, so query and fragment are dropped before
            // comparing with the target.
            val destination = if (navigation.kind == "form" && navigation.method == "GET")
                request.url.buildUpon().clearQuery().fragment(null).build().toString() else requestedUrl
            // Same generation, a ready and committed source URL, and the same document id and
            // nonce show nothing else navigated in between.
            val exactRevalidation = !request.isRedirect && destination == navigation.url && navigation.method == "GET" &&
                generation == navigation.action.generation && ready && committedGeneration == generation &&
                committedUrl == navigation.sourceUrl && webView.url == navigation.sourceUrl &&
                lastDocumentId == navigation.sourceDocument && lastDocumentNonce == navigation.sourceNonce
            if (!exactRevalidation)
                return invalidateLinkNavigation("competing_navigation").let { blocked }
            navigation.policyAccepted = true; navigation.policyUrl = requestedUrl; navigation.policySequence = 1
            return blocked
        }
        // After the first policy, only redirects without a user gesture continue this navigation;
        // anything else is a competing one.
        if (!request.isRedirect || request.hasGesture())
            return invalidateLinkNavigation("competing_navigation").let { blocked }
        // The count includes this redirect, so the 33rd redirect ends the proof.
        if (navigation.redirectPolicies > 32)
            return invalidateLinkNavigation("proof_budget_exceeded").let { blocked }
        navigation.acceptedRedirectPolicies += 1
        navigation.policySequence += 1
        navigation.policyUrl = requestedUrl
        return blocked
    }

    private fun invalidateLinkNavigation(reason: String) {
        val navigation = linkNavigation ?: return
        // The first reason is kept; later failures do not overwrite it.
        if (!navigation.invalidated) { navigation.invalidated = true; navigation.reason = reason }
        // Before dispatch, onLinkDispatched sends the receipt, so nothing is sent here.
        if (navigation.dispatched && pending[navigation.id] === navigation.action)
            respond(navigation.id, linkReceipt(navigation, verified = false))
    }

    /**
     * Always ok=true, with server_submission_verified always false; elapsed_ms is clamped to
     * 0..300000.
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
     * Returns silently while the destination is not yet ready; a later event calls it again.
     */
    private fun completeLinkNavigation() {
        val navigation = linkNavigation ?: return
        if (!navigation.dispatched || navigationId != navigation.id || pending[navigation.id] !== navigation.action ||
            navigation.id in cancelled
        ) return
        val client = getClient()
        if (client?.binder != navigation.binder || documentStartNonce != navigation.destinationNonce)
            return invalidateLinkNavigation("lease_retired")
        if (navigation.invalidated) return respond(navigation.id, linkReceipt(navigation, verified = false))
        // Waits for a new document: readiness, a generation past the source, and a different
        // document id.
        if (!ready || generation <= navigation.action.generation ||
            lastDocumentId == navigation.sourceDocument) return
        // A POST form is only judged once its request body has been seen.
        if (navigation.kind == "form" && navigation.method == "POST" &&
            navigation.formRequest.get() == null && !navigation.invalidated) return
        // Verified only when policy, binding, commit, current URL, document nonce and generation
        // all name this navigation, with no page error, before the deadline.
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

    private fun respond(id: String, value: Any? = null, error: String? = null, readiness: JSONObject? = null) {
        // Once the deadline has passed, the timeout error replaces the value; an explicit error
        // still wins.
        val timedOut = requestDeadlines[id]?.takeIf { SystemClock.elapsedRealtime() >= it } != null
        val effectiveError = error ?: if (timedOut) "browser_request_timeout" else null
        clearRequestDeadline(id)
        // Read before clearing, since the early return below depends on it.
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
        // navigationId is cleared only when it belonged to this link navigation.
        if (linkNavigation?.id == id) {
            linkNavigation?.timeout?.let(handler::removeCallbacks)
            linkNavigation = null
            if (navigationId == id) navigationId = null
        }
        // pauseDecision answers under the id "overlay_pause", which never equals a decision id
        // here, so this does not recurse.
        if (id == userDecision) { pauseDecision(id, false); userDecision = null; activity?.clearDecision(id) }
        publishNavigationState()
        // Navigations started by the user are not reported to the client.
        if (humanNavigation) return
        val valueWithState = (value as? JSONObject)?.let {
            // A copy carries the tab fields, so the caller's object is left unchanged. Values that
            // are not JSONObjects go out as they are.
            JSONObject(it.toString()).put("tab_id", tabId).put("active_tab_id", service.activeTabId)
        } ?: value
        val message = Message.obtain()
        message.data = Bundle().apply {
            putString("session", identity.getString("session"))
            putString("token", identity.getString("token"))
            putInt("protocol", 1); putString("id", id); putString("tab_id", tabId)
            // Error and result are exclusive; the readiness diagnostic goes only with an error.
            if (effectiveError != null) {
                putString("error", effectiveError)
                readiness?.let { putString("readiness_diagnostic", it.toString()) }
            }
            else putString("result", JSONObject().put("value", valueWithState ?: JSONObject.NULL).toString())
        }
        service.deliver(this, message)
    }

    /**
     * Cancel tears down without sending a response. The id stays in cancelled so late callbacks
     * for it are ignored.
     */
    private fun cancel(id: String) {
        // Pending imports are keyed separately and matched by their stored id.
        pendingDownloadImports.entries.removeAll { it.value.optString("id") == id }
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
            // A null result closes the open file chooser with no files selected.
            chooser?.onReceiveValue(null); chooser = null; chooserId = null; chooserSelection = null
        }
        // The id is quoted as a JS string literal; the guard makes this a no-op on pages without
        // the agent script.
        webView.evaluateJavascript(
            "window.__priritixAgentBrowser&&window.__priritixAgentBrowser.cancel(${JSONObject.quote(id)});true;", null
        )
        pending.remove(id); selectedReceipts.remove(id); uploadSelections.remove(id)
        if (userDecision == id) { pauseDecision(id, false); userDecision = null; activity?.clearDecision(id) }
        // Only the tab's current navigation stops loading; other cancelled actions leave the page
        // alone.
        if (navigationId == id) {
            traceNavigation("cancelled"); navigationId = null; invalidateReadiness()
            revokeDocumentStart(); webView.stopLoading()
        }
        publishNavigationState()
    }

    /**
     * Pause state reaches the client through respond under the fixed id "overlay_pause".
     */
    private fun pauseDecision(id: String, paused: Boolean) = respond(
        "overlay_pause", JSONObject()
        .put("decision_id", id).put("paused", paused)
    )
}
