package com.priritix.agent

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.net.URI
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import okhttp3.Call
import org.json.JSONObject
import android.content.ContextWrapper

// This file holds one section of the PririTixBrowserTab class: the callbacks that run
// downloads to completion or failure, the routines that shut the tab down and close it,
// the state queries and the tab metadata reader, plus the Action record they share.
// Members declared in other sections that this section uses:
// fun getWebView(): WebView
// private fun invalidateReadiness()
// private fun revokeDocumentStart()
// fun clearNavigationWatchdog(reason: String? = null)
// fun clearSurfaceLayout(activity: PririTixBrowserActivity? = null)
// private fun closePageDialog(accepted: Boolean, text: String?): Boolean
// private fun publishPageDownload(state: JSONObject)
// private fun respond(id: String, value: JSONObject?, error: String?, extra: JSONObject? = null)
// private fun cancel(id: String)
// companion object
// private class InitialRead
// class UploadSnapshot
class PririTixBrowserTab(
    base: Context,
    private val tabId: String,
    private val initialUrl: String,
    private val restoredPending: Boolean,
) : ContextWrapper(base) {
    private val initialReads = hashMapOf<String, InitialRead>()
    private val pageDownloads = LinkedHashMap<String, JSONObject>()
    private val pageDownloadArtifacts = hashMapOf<String, JSONObject>()
    private val pendingDownloadImports = hashMapOf<String, JSONObject>()
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    private val downloads = ConcurrentHashMap<String, Call>()
    private lateinit var webView: WebView
    private var pageLoading = false
    private var surfaceLayoutReady = false
    private var initializationComplete = false
    lateinit var identity: JSONObject
    var ready = false
        private set
    var committedGeneration = 0
        private set(value) { field = value }
    var committedUrl: String? = null
        private set
    var desktopSite = false
    /**
     * Volatile because the download callbacks read it.
     */
    @Volatile private var retainedForDownloads = false
    private val downloadCookieFor = fun(
        contextCheck: Boolean,
        tab: PririTixBrowserTab,
        uri: URI,
        destination: URI,
    ): String {
        // A retained page download keeps its cookies even after the page has moved on
        if (!contextCheck || !tab.retainedForDownloads) {
            // An unparsable current URL gives null, which sameOrigin then compares against the
            // download URI.
            val current = runCatching { URI(tab.webView.url.orEmpty()) }.getOrNull()
            if (!sameOrigin(uri, current)) error("browser_login_session_changed")
        }
        // getCookie can return null when no cookie exists, so the header value falls back to
        // empty.
        return CookieManager.getInstance().getCookie(destination.toString()).orEmpty()
    }
    var lastCommittedRestoreUrl: String? = null
    private val downloadFinished = fun(
        retained: Boolean,
        tab: PririTixBrowserTab,
        id: String,
        uploadState: JSONObject,
        op: Action?,
        bytes: Ref.LongRef,
    ) {
        if (retained) {
            val download = tab.pageDownloads[id]
            // Parsed as (destroyed and not retained) or cancelled or not downloading. Any of these
            // discards the finished file instead of publishing it.
            if (tab.destroyed && !tab.retainedForDownloads || id in tab.cancelled ||
                download?.optString("state") != "downloading"
            ) {
                File(URI(uploadState.getString("uri"))).delete()
                return
            }
            tab.pageDownloadArtifacts[id] = uploadState
            // A null entry fails the state check above, so download is non-null here.
            download.put("state", "completed")
                .put("received_bytes", uploadState.getLong("bytes"))
                .put("bytes", uploadState.getLong("bytes"))
                .put("sha256", uploadState.getString("sha256"))
            tab.publishPageDownload(download)
            return
        }
        // Identity comparison: a result for an action that was replaced, cancelled or started
        // under an older generation only deletes its file and sends no reply.
        if (op == null || tab.pending[id] !== op || tab.generation != op.generation ||
            id in tab.cancelled
        ) {
            File(URI(uploadState.getString("uri"))).delete()
            return
        }
        // The file's bytes and hash are kept under a fresh id, and the reply carries that id.
        val downloadId = UUID.randomUUID().toString()
        tab.pendingDownloadImports[downloadId] = JSONObject()
            .put("bytes", bytes.element)
            .put("sha256", uploadState.getString("sha256"))
        tab.respond(id, uploadState.put("download_id", downloadId), null)
    }
    private val downloadErrored = fun(
        retained: Boolean,
        tab: PririTixBrowserTab,
        id: String,
        op: Action?,
        exception: Exception,
    ) {
        if (retained) {
            val download = tab.pageDownloads[id]?.takeIf {
                it.optString("state") == "downloading"
            }
            if (download != null) {
                // Only these messages reach the page unchanged; any other message, or none, is
                // reported as browser_download_failed.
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
        // Stale failures are dropped without a reply, matching the check in downloadFinished.
        if (op != null && tab.pending[id] === op && tab.generation == op.generation) {
            tab.respond(id, null, exception.message ?: "browser_download_failed")
        }
    }
    @Volatile var destroyed = false
    private var registeredAction: JSONObject? = null
    val pending = LinkedHashMap<String, Action>()
    var userDecision: String? = null
    private var pageDialog: JSONObject? = null
    var activity: PririTixBrowserActivity? = null
    private var chooser: ValueCallback<Array<Uri>>? = null
    private var humanChooser = false
    @Volatile var generation = 0

    private fun shutdown(keepDownloads: Boolean = false) {
        // A second call does work only when the tab is destroyed but still retaining downloads and
        // keepDownloads is false. That call ends the retained downloads.
        if (destroyed && (keepDownloads || !retainedForDownloads)) return
        if (this::webView.isInitialized) {
            activity?.hideFullscreenVideo(webView)
            activity?.closeFindInPage(webView)
        }
        val finishing = destroyed
        // Clearing retention before the finishing branch makes downloadFinished discard any
        // download that completes later.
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
        // Before initialization completes, webView and identity may be uninitialized, so nothing
        // below may run.
        if (!initializationComplete) return
        webView.stopLoading()
        // Cookies are flushed only for tabs that carry an account_id.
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

    fun initialized(): Boolean = initializationComplete && !destroyed

    /**
     * Restorable only while idle on a blank page with at most one generation.
     */
    fun canRestoreDirectory(): Boolean = initialized() && webView.url == "about:blank" &&
        generation <= 1 && !isBusy()

    fun isBusy(): Boolean = registeredAction != null || pending.isNotEmpty() ||
        initialReads.isNotEmpty() || chooser != null || pageDialog != null ||
        userDecision != null || activity?.isFindingInPage(webView) == true

    fun hasForegroundOperation(): Boolean = chooser != null || userDecision != null ||
        humanChooser || pending.values.any { it.method == "upload" || it.method == "takeover" } ||
        activity?.hasFullscreenVideo(webView) == true

    /**
     * Ready only if the committed document belongs to the current generation and still matches the
     * WebView's URL.
     */
    fun isReady(): Boolean = !destroyed && ready &&
        committedGeneration == generation && committedUrl == webView.url

    fun attachedActivity(): PririTixBrowserActivity? = activity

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
     * Failed and cancelled downloads are not counted.
     */
    fun retainedDownloads(): Int = pageDownloads.values.count {
        it.optString("state") in setOf("downloading", "completed")
    }

    /**
     * startedAt uses elapsedRealtime, so clock changes do not affect measured durations.
     */
    data class Action(
        val method: String,
        val generation: Int,
        val token: String,
        val params: JSONObject,
        val startedAt: Long = SystemClock.elapsedRealtime(),
    )
}
