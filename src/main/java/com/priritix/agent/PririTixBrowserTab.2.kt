package com.priritix.agent

import android.content.ContextWrapper
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Each tab is its own context wrapper over the session service and owns one WebView, which
 * initialize() builds.
 */
class PririTixBrowserTab(
    internal val service: PririTixBrowserSessionService,
    private val initialUrl: String,
    private val bootstrap: Boolean
) : ContextWrapper(service) {
    internal var activity: PririTixBrowserActivity? = null
    internal var identity: JSONObject? = null
    private var directoryConfigured = false
    private var initializationComplete = false
    private lateinit var wrapper: MutableContextWrapper
    lateinit var webView: WebView
        private set
    internal val handler = Handler(Looper.getMainLooper())
    @Volatile
    internal var destroyed = false
    @Volatile
    internal var generation = 0
    internal var committedGeneration = 0
    internal var committedUrl: String? = null
    internal var committedNavigationId: String? = null
    internal var lastCommittedRestoreUrl: String? = null
    internal var navigationId: String? = null
    private var navigationStartedAt = 0L
    internal var navigationDeadline = 0L
    internal var previousDocumentId: String? = null
    private var initialDocumentPending = false
    private var initialDocumentGeneration = 0
    private var initialDocumentNonce: String? = null
    private var lastDocumentId = ""
    internal var documentStartNonce: String? = null
    private var readinessDiagnostic: ReadinessDiagnostic? = null
    internal var readinessAllowed = false
    private var desktopSite = false
    private var mobileUserAgent = ""
    private var pageLoading = false
    private var pageError: JSONObject? = null
    private var pageNavigationUrl: String? = null
    private var registeredAction: JSONObject? = null
    private var sameDocumentNavigation: SameDocumentNavigation? = null
    @Volatile
    internal var linkNavigation: LinkNavigation? = null
    private var humanNavigationId: String? = null
    internal var userDecision: String? = null
    private var chooser: ValueCallback<Array<Uri>>? = null
    private var chooserId: String? = null
    private var chooserSelection: String? = null
    private var chooserGeneration = 0
    private var humanChooser = false
    private val uploadSelections = ConcurrentHashMap<String, String>()
    internal val pending = LinkedHashMap<String, Action>()
    private val pageGetRequests = LinkedHashMap<String, DownloadRequest>()
    internal var documentProofPoll: Runnable? = null
    internal var documentProofUrl: String? = null
    internal var documentProofToken: String? = null

    /**
     * Does nothing if already initialized and refuses a destroyed tab. Any throwable is passed to
     * failStartup with the last step label set below, so the label names the phase that failed.
     */
    fun initialize() {
        if (initialized()) return
        if (destroyed) throw IllegalStateException("browser_tab_not_found")
        var step = "service_create"
        try {
            identity = PririTixBrowserProcessStartup.config
                ?: throw IllegalStateException("browser_process_unconfigured")
            directoryConfigured = true
        step = "webview_create"
        // Built on the application context rather than an activity; the mutable wrapper lets the
        // WebView's base context be changed later.
        wrapper = MutableContextWrapper(applicationContext)
        webView = WebView(wrapper)
        step = "webview_settings"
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
            // Multiple windows must be on for onCreateWindow to be called; automatic opening stays
            // off, so scripts cannot open windows without a user gesture.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = false
        }
        // Captured before the desktop rewrite below, so this always holds the unmodified agent
        // string.
        mobileUserAgent = webView.settings.userAgentString
        // Present a desktop Linux user agent so sites serve their desktop layout.
        if (desktopSite) {
            // Only the first parenthesized group is replaced, e.g. "Mozilla/5.0 (Linux; Android
            // 14; X) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0 Mobile
            // Safari/537.36" becomes "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML,
            // like Gecko) Chrome/120.0 Safari/537.36".
            webView.settings.userAgentString = mobileUserAgent
                .replaceFirst(Regex("""\([^)]*\)"""), "(X11; Linux x86_64)")
                .replace(" Mobile", "")
                .replace(Regex(""" Version/[0-9.]+"""), "")
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        step = "document_start_identity"
        armDocumentStart()
        if (initialDocumentPending) initialDocumentNonce = documentStartNonce
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(raw: String) {
                // Bridge calls arrive on a WebView background thread; posting keeps pageMessage on
                // the main thread with the rest of the tab state.
                handler.post { pageMessage(raw) }
            }
        }, "ReactNativeWebView")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // This callback runs off the main thread, so the volatile field is read once. The
                // compareAndSet binds the form request at most once, and only for a non-redirect
                // main-frame POST to exactly the expected URL.
                val navigation = linkNavigation
                if (request.isForMainFrame && navigation != null && navigation.kind == "form" &&
                    navigation.method == "POST" && request.method == "POST" &&
                    request.url.toString() == navigation.url && !request.isRedirect &&
                    navigation.formRequest.compareAndSet(null, request.url.toString())
                ) handler.post { bindFormRequest(navigation) }
                // Locked because this map is written from the background thread. At 128 entries
                // the oldest inserted URL is evicted first. A repeated URL overwrites its method
                // and generation but keeps its original position.
                synchronized(pageGetRequests) {
                    if (pageGetRequests.size >= 128) pageGetRequests.remove(pageGetRequests.keys.first())
                    pageGetRequests[request.url.toString()] =
                        DownloadRequest(request.method, generation)
                }
                // Returning null lets WebView load the request normally; this hook only records.
                return null
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url.toString()
                // about:blank is allowed only before the first page start (generation 0).
                var block = !allowedUrl(url) || (url == "about:blank" && generation > 0)
                if (request.isForMainFrame) block = recordLinkPolicy(request, block)
                if (block && request.isForMainFrame) {
                    val target = activity
                    val expectedGeneration = generation
                    val scheme = request.url.scheme?.lowercase(Locale.ROOT).orEmpty()
                    // Only gesture-backed links with a well-formed non-web scheme are offered
                    // externally. The check lambda drops the prompt if the tab was destroyed, the
                    // activity changed or a new page started meanwhile.
                    if (target != null && request.hasGesture() && scheme !in setOf(
                            "http", "https", "javascript", "data", "file", "about", "blob"
                        ) && Regex("""^[a-z][a-z0-9+.-]*$""").matches(scheme)
                    ) {
                        target.confirmExternalLink(request.url) {
                            !destroyed && activity === target && generation == expectedGeneration
                        }
                    } else if ((scheme == "http" || scheme == "https") && target != null) {
                        target.showNavigationNotice(R.string.browser_web_only)
                    }
                }
                // True cancels the load inside the WebView.
                return block
            }

            override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) {
                linkNavigation?.let { current ->
                    if (!current.invalidated) {
                        val bound = navigationId == current.id &&
                            pending[current.id] === current.action &&
                            client?.binder == current.binder &&
                            documentStartNonce == current.destinationNonce
                        if (current.kind == "form" && current.method == "POST" &&
                            current.startedGeneration < 0 && current.policyUrl == null &&
                            url == current.url && bound
                        ) {
                            // Set one ahead because generation is incremented further down in this
                            // method. For example, at generation 3 this stores 4, and
                            // onPageCommitVisible then sees 4 == 4.
                            current.startedGeneration = generation + 1
                            current.startedUrl = url
                            // When the POST was already seen in shouldInterceptRequest, it is
                            // treated as the accepted policy decision with sequence 1.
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
                activity?.hideFullscreenVideo(webView)
                activity?.closeFindInPage(webView)
                closePageDialog(false, null)
                registeredAction = null
                pageLoading = true
                pageError = null
                pageNavigationUrl = url
                // Incrementing the generation makes state captured earlier stale, including the
                // external-link check, the chooser generation and recorded requests.
                generation += 1
                invalidateReadiness()
                readinessAllowed = true
                // Remembers which generation is the first document, but only while no navigation
                // is tracked and no document has been seen.
                if (initialDocumentPending && navigationId == null && lastDocumentId.isEmpty()) {
                    initialDocumentGeneration = generation
                }
                // A start not driven by a tracked navigation gets a fresh start time with no
                // deadline.
                if (navigationId == null && !initialDocumentPending) {
                    navigationStartedAt = SystemClock.elapsedRealtime()
                    navigationDeadline = Long.MAX_VALUE
                    previousDocumentId = lastDocumentId
                }
                retireDocumentActions()
                publishNavigationState()
                readinessDiagnostic = ReadinessDiagnostic()
                traceNavigation("started")
                probeCurrentDocument(view, url)
            }

            override fun onPageCommitVisible(view: WebView, url: String?) {
                // Ignores callbacks for a URL the view has already moved away from.
                if (destroyed || !readinessAllowed || url == null || url != view.url) return
                readinessDiagnostic?.visualCommitSeen = true
                // Commit is recorded once per generation, but the visual commit is still noted for
                // diagnostics.
                if (committedGeneration == generation) return
                documentProofToken = null
                committedUrl = url
                committedGeneration = generation
                committedNavigationId = navigationId
                lastCommittedRestoreUrl = url
                service.publishTabs(this@PririTixBrowserTab)
                // The link navigation is marked committed only when it was bound to this exact
                // generation and URL.
                linkNavigation?.takeIf {
                    !it.invalidated && it.navigationBound &&
                        it.startedGeneration == generation && it.policyUrl == url
                }?.committed = true
                traceNavigation("commit_visible")
                prepareReadiness(view, url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (destroyed || url == null || url != view.url) return
                // An initial about:blank page with no tracked navigation is committed here as
                // well, so it is published even without a visible-commit callback.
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
                    // Proof polling for a different URL is dropped before probing this document.
                    if (documentProofUrl != url) {
                        documentProofPoll?.let(handler::removeCallbacks)
                        documentProofPoll = null
                        documentProofUrl = null
                        documentProofToken = null
                    }
                    probeCurrentDocument(view, url)
                }
            }

            override fun doUpdateVisitedHistory(
                view: WebView,
                url: String?,
                isReload: Boolean
            ) {
                val pending = sameDocumentNavigation ?: return
                if (pending.history == null || !currentSameDocument(pending)) return
                // A reload, or a later history entry that no longer matches after one already
                // matched, fails the same-document navigation. The first matching entry marks it
                // committed.
                if (isReload || (pending.historyCommitted && (
                        url != pending.url || !matchesHistoryDestination(pending)))) {
                    failNavigation("browser_navigation_unconfirmed")
                    return
                }
                if (url == pending.url && matchesHistoryDestination(pending)) pending.historyCommitted = true
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                // Certificate errors are always cancelled and never proceeded. Only an error for
                // the current navigation URL is surfaced; subresource errors are cancelled
                // silently.
                handler.cancel()
                if (error.url == pageNavigationUrl) {
                    pageLoading = false
                    pageError = JSONObject().put("code", "browser_tls_failed")
                    publishNavigationState()
                    failNavigation("browser_tls_failed")
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                if (request.isForMainFrame && request.url.toString() == pageNavigationUrl) {
                    pageLoading = false
                    // Host lookup and connect failures map to the network code; everything else
                    // maps to a generic navigation failure.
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
                    // Only a manual navigation fails outright on an HTTP error. Otherwise the
                    // error body keeps loading and the error is just published.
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
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                val target = activity
                // Fullscreen is granted only to the current tab with an activity. Otherwise the
                // view is released at once so the page is not left waiting.
                if (destroyed || PririTixBrowserSessionService.current !== this@PririTixBrowserTab ||
                    target == null || !target.showFullscreenVideo(webView, view, callback)
                ) runCatching { callback.onCustomViewHidden() }
            }

            override fun onHideCustomView() {
                activity?.hideFullscreenVideo(webView)
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // A popup counts as a competing navigation.
                invalidateLinkNavigation("competing_navigation")
                return service.openWindow(
                    this@PririTixBrowserTab, isDialog, isUserGesture, resultMsg
                )
            }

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

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                publishNavigationState()
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                publishNavigationState()
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                val target = activity ?: return false
                // Only one chooser at a time; returning false makes WebView cancel the request.
                if (chooser != null) return false
                val manual = userDecision
                // An automated upload uses the pending decision id and must match an upload action
                // of the current generation. A human chooser is allowed only when nothing is
                // pending.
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

            override fun onPermissionRequest(request: PermissionRequest) {
                // All page permission requests are denied.
                request.deny()
            }
        }
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            beginPageDownload(
                url, userAgent, contentDisposition, mimeType, contentLength
            )
        }
        // Any touch-down counts as the user taking over, invalidating tracked navigations.
        // Returning false still delivers the touch to the WebView.
        webView.setOnTouchListener { _, event ->
            if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                invalidateLinkNavigation("competing_navigation")
                sameDocumentNavigation?.history?.let { failNavigation("browser_navigation_unconfirmed") }
            }
            false
        }
        val metrics = resources.displayMetrics
        // Gives the WebView a full-screen size even before it is attached to any window.
        webView.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY)
        )
        webView.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        step = "blank_load"
        // Only bootstrap tabs load the initial URL, with no deadline on that first navigation.
        if (bootstrap) {
            navigationStartedAt = SystemClock.elapsedRealtime()
            navigationDeadline = Long.MAX_VALUE
            webView.loadUrl(initialUrl)
        }
        // Set only after every step succeeded; a failure leaves it false.
        initializationComplete = true
        } catch (error: Throwable) {
            failStartup(step, error)
        }
    }
}
