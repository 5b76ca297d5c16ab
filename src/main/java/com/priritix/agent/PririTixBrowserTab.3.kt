package com.priritix.agent

import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import android.content.ContextWrapper

internal class PririTixBrowserTab(
  private val service: PririTixBrowserSessionService,
  private val tabId: String,
  private val bootstrap: Boolean,
  private val restoredPending: Boolean
) : ContextWrapper(service) {
  private val handler = Handler(Looper.getMainLooper())
  @Volatile
  private var generation = 0
  private var bridgeToken = ""
  private val pending = LinkedHashMap<String, Action>()
  private var navigationId: String? = null
  @Volatile private var linkNavigation: LinkNavigation? = null
  private var userDecision: String? = null
  private var completedTakeover: String? = null
  private var navigationStartedAt = 0L
  private var navigationDeadline = 0L
  private var pageLoading = true
  private var pageNavigationUrl: String? = null
  private var pageError: JSONObject? = null
  private val cancelled = ConcurrentHashMap.newKeySet<String>()
  @Volatile private var destroyed = false
  private var directoryConfigured = false
  private var ready = false
  private var readinessAllowed = false
  private var committedUrl: String? = null
  private var committedGeneration = -1
  private var committedNavigationId: String? = null
  private var documentProofPoll: Runnable? = null
  private var documentProofUrl: String? = null
  private var documentProofToken: String? = null
  private var readinessDiagnostic: ReadinessDiagnostic? = null
  private var readinessPoll: Runnable? = null
  private var sameDocumentNavigation: SameDocumentNavigation? = null
  private var sameDocumentPoll: Runnable? = null
  private var navigationWatchdog: Pair<String, Runnable>? = null
  private var previousDocumentId = ""
  private var lastDocumentId = ""
  private var lastDocumentNonce = ""
  private var lastDocumentOrigin = 0.0
  private var lastCommittedRestoreUrl: String? = null
  private var initialDocumentPending = bootstrap
  private var initialDocumentGeneration = -1
  private var initialDocumentNonce = ""
  private var documentStartScript: ScriptHandler? = null
  private var documentStartNonce = ""

  lateinit var webView: WebView
    private set
  private var initializationComplete = false

  // A failing main tab takes the whole browser process down; other tabs are torn down in place.
  private fun failStartup(phase: String, error: Throwable): Nothing {
    // Only a main tab that was not restored pending kills the process; every other tab falls
    // through to in-place teardown.
    if (tabId == "main" && !restoredPending) {
      PririTixBrowserProcessStartup.recordFailure(phase, error)
      Process.killProcess(Process.myPid())
      // The throw satisfies the Nothing return type if killProcess returns before the process
      // dies.
      throw IllegalStateException("browser_process_startup_failed")
    }
    initializationComplete = false
    // Bumping the generation makes currentSameDocument and other generation checks reject
    // callbacks started before this failure.
    generation++
    invalidateReadiness()
    clearNavigationWatchdog()
    runCatching { revokeDocumentStart() }
    if (this::webView.isInitialized) {
      runCatching {
        // A plain client replaces ours so late page events from this WebView no longer reach the
        // tab.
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
    initialDocumentPending = bootstrap
    initialDocumentGeneration = -1
    initialDocumentNonce = ""
    lastDocumentId = ""
    lastDocumentNonce = ""
    lastDocumentOrigin = 0.0
    throw IllegalStateException("browser_tab_start_failed")
  }

  private fun traceNavigation(phase: String) {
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

  private fun armDocumentStart() {
    check(
      WebViewFeature.isFeatureSupported(
        WebViewFeature.DOCUMENT_START_SCRIPT
      )
    ) {
      "browser_document_start_unsupported"
    }
    // The old script is removed and the nonce cleared first, so a failed registration leaves an
    // empty nonce that no proof can match.
    documentStartScript?.remove()
    documentStartScript = null
    documentStartNonce = ""
    val nonce = UUID.randomUUID().toString()
    documentStartScript = WebViewCompat.addDocumentStartJavaScript(
      webView,
      DOCUMENT_START_IDENTITY_SCRIPT.replace(
        "__PRIRITIX_NAVIGATION_NONCE__",
        JSONObject.quote(nonce)
      ),
      setOf("*")
    )
    // The nonce is stored only after the script is registered, so it never names a script that was
    // not installed.
    documentStartNonce = nonce
  }

  private fun revokeDocumentStart() {
    documentStartScript?.remove()
    documentStartScript = null
    documentStartNonce = ""
  }

  // Cancels every pending action except the active navigation, the active link and a still-valid takeover.
  private fun retireDocumentActions() {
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
   * Identity (===) on the action rejects a different action pending under the same id.
   */
  private fun currentSameDocument(navigation: SameDocumentNavigation) =
    !destroyed && navigationId == navigation.id &&
      pending[navigation.id] === navigation.action &&
      navigation.id !in cancelled &&
      generation == navigation.generation && client?.binder == navigation.binder &&
      SystemClock.elapsedRealtime() < navigationDeadline

  private fun matchesHistoryDestination(navigation: SameDocumentNavigation): Boolean {
    val expected = navigation.history ?: return true
    val list = webView.copyBackForwardList()
    // A history move must change the index, keep the list size and land on the target; e.g. size
    // 3, source 2, target 1 passes only if currentIndex is 1.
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

  private fun documentProofScript(url: String) = DOCUMENT_PROOF_SCRIPT.replace(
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
  private fun matchesDocumentProof(proof: JSONObject, url: String): Boolean {
    val id = proof.optString("documentId")
    val nonce = proof.optString("nonce")
    // NaN as default makes a missing or non-numeric origin fail the isFinite check below.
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
    // The first about:blank before any navigation, in generation 0 or 1, is accepted with an
    // origin of 0.
    val blankStart = navigationId == null &&
      generation <= 1 && url == "about:blank"
    // A new document must carry the current start nonce and an id different from the previous
    // document.
    return nonce == documentStartNonce &&
      id != previousDocumentId &&
      (blankStart || origin > 0.0) &&
      (
        navigationId != null || blankStart || currentInitialDocument(url) ||
          previousDocumentId.isNotEmpty()
      )
  }

  /**
   * A bootstrap document with no explicit navigation counts only in the generation and nonce it
   * was armed with, before its deadline.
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
    val poll = object : Runnable {
      override fun run() {
        // Comparing with this retires older runnables once a newer poll or navigation replaces
        // them.
        if (sameDocumentPoll !== this || sameDocumentNavigation !== navigation ||
          !currentSameDocument(navigation)
        ) return
        if (navigation.history != null &&
          (!navigation.historyCommitted || !matchesHistoryDestination(navigation))
        ) {
          // The history move has not committed yet, so the poll retries in 100 ms.
          handler.postDelayed(this, 100)
          return
        }
        if (webView.url != navigation.url) {
          handler.postDelayed(this, 100)
          return
        }
        webView.evaluateJavascript(documentProofScript(navigation.url)) { raw ->
          if (sameDocumentPoll !== this || sameDocumentNavigation !== navigation ||
            !currentSameDocument(navigation)
          ) return@evaluateJavascript
          if (navigation.history != null &&
            (!navigation.historyCommitted || !matchesHistoryDestination(navigation))
          ) return@evaluateJavascript
          // evaluateJavascript returns the result JSON-encoded; the script's string is decoded
          // first, then parsed as an object. Any other value gives null and a retry.
          val proof = runCatching { JSONObject(JSONTokener(raw).nextValue() as String) }
            .getOrNull()
          if (proof == null || !matchesDocumentProof(proof, navigation.url)) {
            handler.postDelayed(this, 100)
            return@evaluateJavascript
          }
          // Clearing the poll first stops further retries once the document is verified.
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

  private fun clearNavigationWatchdog(expectedId: String? = null) {
    val active = navigationWatchdog ?: return
    // With an id, only that navigation's watchdog is cleared, so a newer navigation keeps its own.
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

  private fun failNavigation(reason: String) {
    traceNavigation(reason)
    val id = navigationId
    // The link navigation is used only when it is the active navigation and still owns its pending
    // action.
    val active = linkNavigation?.takeIf {
      it.id == id && pending[it.id] === it.action
    }
    active?.takeIf { !it.invalidated }?.let {
      it.invalidated = true
      it.reason = if (reason == "browser_dom_ready_timeout") {
        "timeout"
      } else "native_failure"
    }
    // The snapshot is taken before invalidateReadiness clears readinessDiagnostic.
    val readiness = readinessDiagnosticSnapshot()
    pageLoading = false
    // The first recorded page error is kept; later failures do not overwrite it.
    pageError = pageError ?: JSONObject().put("code", reason)
    navigationId = null
    initialDocumentPending = false
    invalidateReadiness()
    revokeDocumentStart()
    active?.let {
      respond(
        it.id,
        linkReceipt(it, verified = false)
      )
    } ?: id?.let { respond(it, error = reason, readinessDiagnostic = readiness) }
    // A takeover decision is failed only if it is the completed one and is still pending as a
    // takeover.
    val decision = userDecision?.takeIf {
      it == completedTakeover &&
        pending[it]?.method == "takeover"
    }
    decision?.let { respond(it, error = reason) }
  }

}
