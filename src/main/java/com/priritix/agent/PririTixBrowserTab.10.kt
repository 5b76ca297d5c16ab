package com.priritix.agent

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.UUID
import org.json.JSONObject

class PririTixBrowserTab(
    base: Context,
    private val service: PririTixBrowserSessionService,
    private val tabId: String,
    private val handler: Handler
) : ContextWrapper(base) {
    internal var activity: PririTixBrowserActivity? = null
    private var chooser: ValueCallback<Array<Uri>>? = null
    private var webView: WebView? = null
    internal val pending = linkedMapOf<String, Action>()
    private val initialReads = HashMap<String, InitialRead>()
    @Volatile internal var destroyed = false
    @Volatile internal var generation = 0
    internal var committedGeneration = 0
    internal var committedUrl: String? = null
    private var humanNavigationId: String? = null
    private var humanNavigationSequence = 0L
    private var navigationId: String? = null
    private var navigationWatchdog: Pair<String, Runnable>? = null
    private var navigationDeadline = 0L
    private var previousDocumentId: String? = null
    private var initialDocumentPending = false
    private var lastDocumentId = ""
    private var lastDocumentNonce = ""
    private var lastDocumentOrigin = 0.0
    private var pageLoading = false
    private var pageNavigationUrl: String? = null
    private var navigationStartedAt = 0L
    private var pageError: JSONObject? = null
    private var pageDialog: JSONObject? = null
    private var registeredAction: JSONObject? = null
    private var sameDocumentNavigation: SameDocumentNavigation? = null
    private var userDecision: String? = null

    private var ready = false
    private var readinessAllowed = false
    private var readinessDiagnostic: ReadinessDiagnostic? = null
    private var desktopSite = false
    private var mobileUserAgent = ""

    fun manualNavigation(params: JSONObject, agentId: String?): JSONObject {
        // A stop from a human, or from an agent while no user decision is outstanding, cancels an
        // in-flight human or same-document history navigation and returns at once, skipping the
        // busy checks below. The sequence stops at 2^53-1 so it stays an exact integer when read
        // as a JavaScript number.
        val action = params.getString("action"); if (action == "stop" && (agentId == null || userDecision == null) && (humanNavigationId != null || sameDocumentNavigation?.history != null)) { if (agentId == null && humanNavigationSequence < 9007199254740991L) humanNavigationSequence++; failNavigation("browser_user_cancelled"); getWebView().stopLoading(); pageLoading = false; publishNavigationState(); return navigationState() }
        // While a human takes over, only the pending user decision and the human navigation itself may be outstanding.
        if (agentId == null) activity?.closeFindInPage(getWebView()); val humanWaitingBehindAgentInput = agentId == null && hasHumanTakeover(); if (destroyed || registeredAction != null || initialReads.isNotEmpty() || chooser != null || pageDialog != null || activity?.isFindingInPage(getWebView()) == true || (if (humanWaitingBehindAgentInput) pending.keys.any { it != userDecision && it != humanNavigationId } else pending.isNotEmpty() || userDecision != null)) throw IllegalStateException("browser_session_busy")
        // Only a human reload of an idle page may switch desktop_site. Back and forward resolve
        // their target from the back-forward list, and navigate accepts only allowed http or https
        // URLs.
        if (params.has("desktop_site") && (agentId != null || action != "reload" || params.opt("desktop_site") !is Boolean || pageLoading)) throw IllegalStateException("browser_method_denied"); val list = getWebView().copyBackForwardList(); val offset = if (action == "back") -1 else 1; val targetIndex = list.currentIndex + offset; val targetUrl = when (action) { "navigate" -> params.getString("url").also { require(Uri.parse(it).scheme in listOf("http", "https") && Companion.allowedUrl(it)) { "browser_public_url_required" } }; "back", "forward" -> if (targetIndex in 0 until list.size) list.getItemAtIndex(targetIndex).url else null; else -> null }; val willNavigate = action == "navigate" || action == "reload" || action == "back" && getWebView().canGoBack() || action == "forward" && getWebView().canGoForward()
        // A new human navigation replaces one that was waiting behind agent input, and that
        // earlier one is answered as cancelled.
        if (humanWaitingBehindAgentInput && willNavigate) humanNavigationId?.let { cancel(it); respond(it, reason = "browser_user_cancelled") }
        if (agentId == null && (willNavigate || action == "stop")) { if (humanNavigationSequence < 9007199254740991L) humanNavigationSequence++ }

        val currentUrl = getWebView().url; val currentDocumentHasIdentity = ready && committedGeneration == generation && committedUrl == currentUrl && lastDocumentId.isNotEmpty() && lastDocumentNonce.isNotEmpty() && lastDocumentOrigin.isFinite() && lastDocumentOrigin > 0; val fragmentOnly = willNavigate && action != "reload" && currentDocumentHasIdentity && currentUrl != null && targetUrl != currentUrl && currentUrl.substringBefore('#') == targetUrl?.substringBefore('#'); val historyDestination = if (willNavigate && action in listOf("back", "forward") && currentDocumentHasIdentity && targetUrl != null) { if (list.currentIndex in 0 until list.size && list.getItemAtIndex(list.currentIndex).url == currentUrl && Companion.allowedUrl(targetUrl)) HistoryDestination(list.currentIndex, targetIndex, list.size, targetUrl, list.getItemAtIndex(targetIndex).originalUrl) else null } else null
        if (willNavigate) {
            val actionId = agentId ?: "human-${UUID.randomUUID()}"
            val pendingAction = Action(if (agentId == null) "manual_navigation" else "navigation", generation, UUID.randomUUID().toString(), JSONObject().put("url", targetUrl ?: currentUrl))
            initialDocumentPending = false
            // previousDocumentId must be captured before armDocumentStart begins tracking the next
            // document.
            invalidateReadiness(); previousDocumentId = lastDocumentId; armDocumentStart(); pending[actionId] = pendingAction; navigationId = actionId
            if (agentId == null) humanNavigationId = actionId
            navigationStartedAt = SystemClock.elapsedRealtime(); navigationDeadline = boundedRequestDeadline(actionId, Long.MAX_VALUE); readinessDiagnostic = ReadinessDiagnostic(ready = false)
            // Fragment and history moves within the same document are tracked without waiting for a new page load.
            if (fragmentOnly || historyDestination != null) { val sameDocumentSequence = ++generation; readinessAllowed = true; sameDocumentNavigation = SameDocumentNavigation(actionId, pendingAction, sameDocumentSequence, getClient()?.binder, requireNotNull(targetUrl), lastDocumentId, lastDocumentNonce, lastDocumentOrigin, historyDestination) }
            // The deadline is copied so a later navigation cannot stretch this watchdog's limit.
            val deadline = navigationDeadline; val watchdog = object : Runnable { override fun run() {
                // The watchdog goes quiet once another action owns the navigation or this action
                // is resolved.
                if (destroyed || navigationId != actionId || pending[actionId] !== pendingAction) return
                // It re-checks at most every 100 ms and fires only after the deadline has passed.
                val remaining = deadline - SystemClock.elapsedRealtime(); if (remaining > 0) { handler.postDelayed(this, minOf(100L, remaining)); return }
                pageLoading = false; pageError = JSONObject().put("code", "browser_dom_ready_timeout"); failNavigation("browser_dom_ready_timeout"); getWebView().stopLoading() } }
            // An unbounded deadline arms no watchdog.
            if (deadline != Long.MAX_VALUE) { navigationWatchdog = actionId to watchdog; handler.postDelayed(watchdog, 100) }
            pageLoading = true; pageNavigationUrl = targetUrl; pageError = null
        }
        try {
        // The desktop agent string swaps the first parenthesised platform for "(X11; Linux
        // x86_64)" and drops " Mobile" and " Version/x.y". For example, "Mozilla/5.0 (Linux;
        // Android 14) Version/4.0 Mobile" becomes "Mozilla/5.0 (X11; Linux x86_64)". A failed
        // dispatch fails the navigation it opened before the error propagates.
        when (action) { "back" -> if (getWebView().canGoBack()) getWebView().goBack(); "forward" -> if (getWebView().canGoForward()) getWebView().goForward(); "reload" -> { if (params.has("desktop_site")) { desktopSite = params.getBoolean("desktop_site"); getWebView().settings.userAgentString = if (desktopSite) mobileUserAgent.replaceFirst(Regex("""\([^)]*\)"""), "(X11; Linux x86_64)").replace(" Mobile", "").replace(Regex(""" Version/[0-9.]+"""), "") else mobileUserAgent }; getWebView().reload() }; "stop" -> { getWebView().stopLoading(); pageLoading = false }; "navigate" -> getWebView().loadUrl(requireNotNull(targetUrl)); else -> throw IllegalStateException("browser_method_denied") }; sameDocumentNavigation?.let(::pollSameDocument) } catch (error: Exception) { if (willNavigate) failNavigation("browser_navigation_failed"); throw error }; pageError = null; service.publishTabs(this); publishNavigationState(); return navigationState()
    }

    private fun agentNavigation(id: String, params: JSONObject) {
        val action = params.optString("action")
        if (action !in listOf("back", "forward", "reload", "stop")) throw IllegalStateException("browser_method_denied")
        val sourceGeneration = generation
        val wasLoading = pageLoading
        val historyUnavailable = action == "back" && !getWebView().canGoBack() || action == "forward" && !getWebView().canGoForward()
        // With no history entry to move to, the answer claims the document is unchanged, so a
        // committed, ready document is required first.
        if (historyUnavailable && (!ready || committedGeneration != generation || committedUrl != getWebView().url)) throw IllegalStateException("browser_host_not_ready")
        val result = manualNavigation(params, agentId = id)
        // A navigation still pending is answered when it settles, not here.
        if (pending[id]?.method == "navigation") return
        respond(id, JSONObject().put("ok", true).put("source_generation", sourceGeneration).put("destination_generation", generation).put("tab_id", tabId).put("active_tab_id", service.activeTabId).put("document_unchanged", historyUnavailable && ready).put("url", result.optString("url")).put("loading", pageLoading).put("dispatched", !historyUnavailable).put("verified", false).put("navigation_confirmed", historyUnavailable && ready).put("stopped_loading", action == "stop").put("was_loading", wasLoading))
    }
}
