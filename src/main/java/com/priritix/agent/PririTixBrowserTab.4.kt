package com.priritix.agent

import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.MutableContextWrapper
import android.os.Handler
import android.os.SystemClock
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.math.max
import org.json.JSONObject

// This file holds one part of the PririTixBrowserTab class: the readiness probes for a loaded
// document, and the code that attaches the tab to an activity surface or detaches it again.
// Members used here and declared elsewhere in the class:
//   val webView: WebView
//   val client: Messenger?
//   private fun presentPageDialog(owner: PririTixBrowserActivity)
//   fun publishNavigationState()
//   fun respond(type: String, payload: Any?, extra: String? = null, data: JSONObject? = null)
//   private fun pauseDecision(id: String, paused: Boolean)
//   fun resumeCaptureRendering(rendering: CaptureRendering)
//   private fun releaseCaptureRendering(id: String)
class PririTixBrowserTab(
    private val service: PririTixBrowserSessionService,
    private val handler: Handler,
) : ContextWrapper(service) {
    lateinit var identity: JSONObject
    var activity: PririTixBrowserActivity? = null
    @Volatile
    var generation = 0
    var ready = false
    var bridgeToken: String? = null
    var committedGeneration = 0
    var committedUrl: String? = null
    var committedNavigationId: String? = null
    private var navigationStartedAt = 0L
    var navigationDeadline = 0L
    var navigationId: String? = null
    var previousDocumentId = ""
    private var initialDocumentPending = false
    private var sameDocumentNavigation: SameDocumentNavigation? = null
    var readinessPoll: Runnable? = null
    var documentProofPoll: Runnable? = null
    var readinessAllowed = false
    var documentProofToken: String? = null
    var documentProofUrl: String? = null
    var captureRendering: CaptureRendering? = null
    var userDecision: String? = null
    val pending = LinkedHashMap<String, Action>()
    private var completedTakeover: String? = null
    var documentStartNonce = ""
    @Volatile
    var destroyed = false
    private var directoryConfigured = false
    private var readinessDiagnostic: ReadinessDiagnostic? = null
    private var surfaceLayout: SurfaceLayout? = null
    private var surfaceLayoutReady = false
    private var pageDialogUi: AlertDialog? = null
    private lateinit var wrapper: MutableContextWrapper

    private fun probeCurrentDocument(view: WebView, url: String?) {
        // Proof only runs for an allowed URL while readiness is permitted, and never alongside a
        // running proof poll or a same-document navigation.
        if (destroyed || ready || !readinessAllowed || url == null || !allowedUrl(url)) return
        if (documentProofPoll != null || sameDocumentNavigation != null) return
        val navigationId = navigationId
        val active = navigationId?.let(pending::get)
        // A navigation id whose action is no longer pending has already been settled or dropped.
        if (navigationId != null && active == null) return
        // With no navigation, no previous document and no initial document pending, there is
        // nothing to prove against.
        if (navigationId == null && previousDocumentId.isEmpty() && !initialDocumentPending) return
        val generation = generation
        val epoch = documentStartNonce
        val previousEpoch = previousDocumentId
        val currentClient = client?.binder
        val token = identity.getString("session")
        val capability = identity.getString("token")
        val deadline = navigationDeadline
        val diagnostic = readinessDiagnostic
        // Without a document-start nonce there is no epoch for the script to match.
        if (epoch.isEmpty()) return
        // Each step re-checks the state captured above. A mismatch means a newer navigation,
        // client, session or deadline took over, and the fallback is shown instead of proving a
        // stale document.
        val poll = object : Runnable {
            var remaining = 25

            override fun run() {
                if (destroyed || !ready && !readinessAllowed) return
                if (
                    this@PririTixBrowserTab.generation != generation ||
                    this@PririTixBrowserTab.navigationId != navigationId ||
                    documentStartNonce != epoch ||
                    navigationId?.let(pending::get) != active ||
                    client?.binder !== currentClient ||
                    identity.getString("session") != token ||
                    identity.getString("token") != capability ||
                    navigationDeadline != deadline
                ) {
                    activity?.showFallback(R.string.protocol_timeout)
                    return
                }
                // Probe counts are per URL; moving to a new URL restarts the three-attempt limit.
                if (documentProofUrl != url) {
                    documentProofUrl = url
                    diagnostic?.documentProbeCount = 0
                }
                val millis = SystemClock.elapsedRealtime()
                val retryAllowed = diagnostic?.documentProbeCount?.let { it < 3 } ?: true
                // A new proof is only started when none is in flight or fewer than three have run
                // for this URL, and only before the navigation deadline. Otherwise the poll waits
                // in 100 ms steps, up to 25 times.
                if ((documentProofToken == null || retryAllowed) && millis < deadline) {
                    val proofToken = UUID.randomUUID().toString().also { documentProofToken = it }
                    diagnostic?.apply {
                        documentProbeStarted = true
                        documentProbeCount += 1
                    }
                    val before = url
                    view.evaluateJavascript(documentProofScript(proofToken, epoch, previousEpoch)) { decision ->
                        diagnostic?.documentProbeReturned = true
                        val current = this@PririTixBrowserTab.generation == generation &&
                            this@PririTixBrowserTab.navigationId == navigationId &&
                            documentStartNonce == epoch &&
                            navigationId?.let(pending::get) == active &&
                            client?.binder === currentClient &&
                            identity.getString("session") == token &&
                            identity.getString("token") == capability &&
                            navigationDeadline == deadline &&
                            this@PririTixBrowserTab.documentProofToken == proofToken &&
                            !destroyed
                        // A stale answer only clears the proof token if it is still this probe's
                        // own. It retries while the page URL has not moved, so a late answer
                        // cannot cancel a newer probe.
                        if (!current || !readinessAllowed) {
                            if (this@PririTixBrowserTab.documentProofToken == proofToken) {
                                documentProofToken = null
                                if (readinessAllowed && view.url == before) {
                                    handler.postDelayed(this, 100)
                                }
                            }
                            return@evaluateJavascript
                        }
                        // evaluateJavascript hands back the result JSON-encoded, so a string
                        // result arrives with its quotes.
                        if (decision == "\"proved\"") {
                            documentProofPoll = null
                            documentProofUrl = null
                            documentProofToken = null
                            diagnostic?.documentProofMatched = true
                            diagnostic?.phases?.add("DocumentProof: epoch matched")
                            prepareReadiness(view, before)
                        } else {
                            this@PririTixBrowserTab.documentProofToken = null
                            if (view.url != before) return@evaluateJavascript
                            if (remaining-- > 0) handler.postDelayed(this, 100)
                        }
                    }
                } else if (remaining-- > 0) {
                    handler.postDelayed(this, 100)
                }
            }
        }
        documentProofPoll = poll
        documentProofUrl = url
        handler.post(poll)
    }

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

    fun prepareReadiness(view: WebView, url: String?) {
        // Readiness starts only once the committed generation, URL and navigation id all match the
        // current ones. This keeps the bridge token tied to the document that actually committed.
        if (destroyed || ready || !directoryConfigured || !readinessAllowed || url == null || url != view.url) return
        if (readinessPoll != null || committedGeneration != generation ||
            committedUrl != url || committedNavigationId != navigationId
        ) return
        // Any proof poll still queued is cancelled, so it cannot call back into readiness a second
        // time.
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
        val poll = object : Runnable {
            var remaining = 75
            var lastProbeUrl = ""

            override fun run() {
                if (destroyed || ready) return
                val activeGeneration = this@PririTixBrowserTab.generation == generation
                val activeNavigation = this@PririTixBrowserTab.navigationId == navigationId
                val activeBridge = bridgeToken == token
                // While this poll's own generation, navigation and bridge token are still current,
                // a mismatch means either the URL moved (unsupported) or proof or commit is still
                // settling (retry at once). Any other mismatch means this poll was superseded.
                if (!activeGeneration || !activeNavigation || !activeBridge ||
                    view.url != url || documentProofToken != null ||
                    committedGeneration != generation || committedUrl != url ||
                    committedNavigationId != navigationId
                ) {
                    readinessPoll = null
                    if (activeGeneration && activeNavigation && activeBridge) {
                        if (view.url != url) {
                            activity?.showFallback(R.string.unsupported)
                            return
                        }
                        handler.post(this)
                        return
                    }
                    activity?.showFallback(R.string.protocol_timeout)
                    return
                }
                if (lastProbeUrl != url) {
                    lastProbeUrl = url
                    diagnostic?.protocolProbeCount = 0
                }
                val now = SystemClock.elapsedRealtime()
                if (ready || now >= navigationDeadline) {
                    readinessPoll = null
                    return
                }
                // Once 50 probes have run for this URL, no new probe is sent and this runnable is
                // not reposted.
                if (diagnostic != null && diagnostic.protocolProbeCount >= 50) return
                diagnostic?.apply {
                    stage = "protocol_started"
                    protocolProbeStarted = true
                    protocolProbeCount += 1
                    phases.add("ProtocolProbe: started generation=$generation attempt=$protocolProbeCount")
                }
                val before = url
                // JSONObject does not escape U+2028 and U+2029, and some JavaScript engines treat
                // them as line breaks inside a string literal, which would break the script once
                // the JSON is pasted in as source.
                val signal = readyMessage.toString()
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029")
                // The page script keeps retrying the bridge post every 25 ms until it succeeds,
                // and gives up after 2000 ms. It resolves to 'sent' or 'failed'.
                val probe = """
                    (function(){
                      const message = $signal;
                      const post = () => {
                        if (typeof __PRIRITIX_BROWSER_BRIDGE__ === 'undefined') return false;
                        __PRIRITIX_BROWSER_BRIDGE__.postMessage(JSON.stringify(message));
                        return true;
                      };
                      return new Promise((resolve) => {
                        let sent = false, settled = false, scheduled = 0, timer = 0;
                        const settle = value => {
                          if (settled) return;
                          settled = true;
                          if (scheduled) clearTimeout(scheduled);
                          if (timer) clearTimeout(timer);
                          resolve(value === true ? 'sent' : 'failed');
                        };
                        const check = () => {
                          scheduled = 0;
                          if (settled) return;
                          if (!sent) sent = post();
                          if (sent) settle(true);
                          else if (!scheduled) scheduled = setTimeout(check, 25);
                        };
                        timer = setTimeout(() => settle(false), 2000);
                        check();
                      });
                    })()
                """.trimIndent()
                view.evaluateJavascript(probe) { decision ->
                    val settlement = decision?.trim()?.removeSurrounding("\"")
                    // Diagnostics record only an answer that is both current and recognised.
                    // Readiness itself ignores the settlement value and only needs the state to be
                    // current.
                    val diagnosticCurrent = !this@PririTixBrowserTab.ready &&
                        this@PririTixBrowserTab.generation == generation &&
                        this@PririTixBrowserTab.navigationId == navigationId &&
                        bridgeToken == token &&
                        view.url == before && !destroyed &&
                        settlement in setOf("sent", "failed")
                    diagnostic?.apply {
                        protocolProbeReturned = diagnosticCurrent
                        if (diagnosticCurrent && !readyMessageReceived) {
                            stage = if (settlement == "sent") "protocol_sent" else "protocol_failed"
                        }
                        if (diagnosticCurrent) {
                            phases.add("ProtocolProbe: $settlement generation=$generation")
                        }
                    }
                    val current = !this@PririTixBrowserTab.ready &&
                        this@PririTixBrowserTab.generation == generation &&
                        this@PririTixBrowserTab.navigationId == navigationId &&
                        bridgeToken == token &&
                        view.url == before && !destroyed
                    if (!current) return@evaluateJavascript
                    if (settlement == "sent") readinessPoll = null
                    // Up to 75 probes are sent, 100 ms apart, until ready is set. After that the
                    // protocol-timeout fallback is shown.
                    if (remaining-- > 0) handler.postDelayed(this, 100)
                    else {
                        readinessPoll = null
                        activity?.showFallback(R.string.protocol_timeout)
                    }
                }
            }
        }
        readinessPoll = poll
        handler.post(poll)
    }

    private fun clearSurfaceLayout(owner: PririTixBrowserActivity? = null) {
        val layout = surfaceLayout ?: return
        // With an owner given, only that activity's pending layout wait is cleared.
        if (owner != null && layout.owner !== owner) return
        // A ViewTreeObserver stops being alive once the view tree changes. The listener is then
        // removed through the view's current observer.
        val observer = if (layout.observer.isAlive) layout.observer else webView.viewTreeObserver
        if (observer.isAlive) observer.removeOnPreDrawListener(layout.listener)
        surfaceLayout = null
    }

    fun attach(owner: PririTixBrowserActivity): Boolean {
        if (destroyed || owner.intent.getStringExtra("session") != identity.getString("session")) return false
        val rendering = captureRendering
        // Capture rendering is released while the WebView is moved between parents and resumed
        // once attach has finished.
        rendering?.let { releaseCaptureRendering(it.id) }
        // Reparenting is skipped when the same activity already hosts the WebView. Decisions,
        // dialogs and surface reporting below still run.
        if (activity !== owner || webView.parent == null) {
            clearSurfaceLayout()
            surfaceLayoutReady = false
            activity = owner
            // The WebView's context becomes the attaching activity, so UI the page opens has an
            // activity to use.
            wrapper.baseContext = owner
            respond(
                "surface_attached",
                JSONObject().put("surface_id", owner.intent.getStringExtra("surface_id")),
            )
            // A view can have only one parent, so it is removed from any previous one before the
            // new activity adds it.
            webView.parent?.let { (it as? ViewGroup)?.removeView(webView) }
            owner.attachWebView(webView)
            owner.updateExecutionProgress(service.executionProgress ?: JSONObject())
            publishNavigationState()
            val observer = webView.viewTreeObserver
            val listener = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // A listener replaced by a later attach stays registered until removed, so it
                    // does nothing unless it is still the current one.
                    val registered = surfaceLayout?.listener === this
                    if (!registered) return true
                    // The surface counts as ready only after a layout pass has left the WebView
                    // attached, visible and with a non-zero size. The listener then removes itself
                    // and reports.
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
                    // Returning true never cancels the frame being drawn.
                    return true
                }
            }
            surfaceLayout = SurfaceLayout(owner, observer, listener)
            observer.addOnPreDrawListener(listener)
            webView.requestLayout()
            webView.invalidate()
        }
        userDecision?.let { id ->
            if (completedTakeover != id) {
                pauseDecision(id, true)
                val action = pending[id]
                owner.showDecision(action?.method ?: "", id)
            }
        }
        presentPageDialog(owner)
        webView.onResume()
        // This early report may say not shown. The pre-draw listener reports again once layout is
        // ready.
        webView.post { reportSurface(owner, owner.hasWindowFocus()) }
        rendering?.let(::resumeCaptureRendering)
        return true
    }

    /**
     * Reports are ignored from an activity that no longer owns the tab.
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

    fun isSurfaceShown(surfaceId: String?): Boolean {
        val owner = activity ?: return false
        // An empty or null surface id never matches.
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

    fun surfaceDestroyed(owner: PririTixBrowserActivity) {
        if (destroyed || owner.intent.getStringExtra("session") != identity.getString("session")) return
        // A surface that does not own the tab is only acknowledged as detached, and the current
        // attachment is left alone.
        if (activity === owner) detach(owner) else respond(
            "surface_detached",
            JSONObject().put("surface_id", owner.intent.getStringExtra("surface_id")),
        )
    }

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
        // The WebView falls back to the application context so the detached view no longer keeps
        // the activity.
        wrapper.baseContext = applicationContext
        // Shown=false is sent before surface_detached, so the last visibility seen for this
        // surface is hidden.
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
}
