package com.priritix.agent

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

internal class PririTixBrowserTab(
    base: Context,
    val service: PririTixBrowserSessionService,
    private val tabId: String,
) : ContextWrapper(base) {
    val pending = LinkedHashMap<String, Action>()
    val cancelled = ConcurrentHashMap.newKeySet<String>()
    @Volatile
    var generation = 0
    var committedGeneration = 0
    lateinit var identity: JSONObject
    var activity: PririTixBrowserActivity? = null
    private var chooser: ValueCallback<Array<Uri>>? = null
    @Volatile
    var destroyed = false
    var ready = false
    var committedUrl: String? = null
    private var webView: WebView? = null
    private var lastDocumentId = ""
    private var pageLoading = false
    private var pageError: JSONObject? = null
    private var pageNavigationUrl: String? = null
    private var pageDialog: JSONObject? = null
    private var desktopSite = false
private var registeredAction: JSONObject? = null
    private var completedTakeover: String? = null
    var userDecision: String? = null
    private var humanNavigationSequence = 0L
    private var humanNavigationId: String? = null
    private val initialReads = HashMap<String, InitialRead>()
    private val selectedReceipts = HashMap<String, JSONObject>()
    private val uploadSelections = ConcurrentHashMap<String, String>()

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
        // Compares the action by identity, so a newer action reusing the same id does not receive
        // this file.
        if (uploadSelectionActive(id, action, selection) && pending[id] === action) {
            // Recording the receipt before the callback runs marks the file as handed over;
            // decision() then reports a plain user cancellation instead of a pre-dispatch one.
            selectedReceipts[id] = receipt!!
            val delivered = runCatching { callback?.onReceiveValue(arrayOf(cachedUri)) }
            // State is checked again after the callback, because the page may have finished or
            // replaced the action while it ran.
            if (delivered.exceptionOrNull() != null && pending[id] === action) {
                cancel(id)
                respond(id, error = "browser_upload_delivery_failed")
            }
            return
        }
        // The chooser is always answered, here with null, so the page is never left waiting on it.
        runCatching { callback?.onReceiveValue(null) }
        getUploadIo().execute { discardUploadSnapshot(reserved) }
    }

    private fun abandonSelectedFile(
        id: String,
        action: Action,
        selection: String,
        reason: String,
        callback: ValueCallback<Array<Uri>>?,
    ) {
        runCatching { callback?.onReceiveValue(null) }
        // Only the selection that still owns this id may fail the action; a newer selection or
        // action is left alone.
        if (!destroyed && pending[id] === action && uploadSelections[id] == selection) {
            cancel(id)
            respond(id, error = reason)
        }
    }

    private fun uploadSelectionActive(
        id: String,
        action: Action,
        selection: String,
    ): Boolean =
        !destroyed && generation == action.generation && id !in cancelled &&
            uploadSelections[id] == selection

    private fun discardUploadSnapshot(snapshot: UploadSnapshot) {
        // Does nothing unless the registry still maps this id to this exact snapshot object.
        if (getUploadSnapshots()[snapshot.id] !== snapshot) return
        val removed = runCatching {
            for (file in listOf(File(snapshot.directory, "payload.pending"), snapshot.file)) {
                // Only delete plain files that sit directly inside the snapshot directory.
                check(
                    file.canonicalFile == file.absoluteFile &&
                        file.canonicalFile.parentFile == snapshot.directory.canonicalFile,
                )
                // A failed delete counts as success when the file is already gone.
                check(file.delete() || !file.exists())
            }
            check(snapshot.directory.delete() || !snapshot.directory.exists())
        }
        // The entry and its byte count are released only after every file and the directory are
        // gone; on failure both stay registered.
        if (removed.isSuccess) {
            getUploadSnapshots().remove(snapshot.id)
            setUploadSnapshotBytes(getUploadSnapshotBytes() - snapshot.bytes)
        } else {
            Log.e("PririTixBrowserUpload", "snapshot_cleanup_pending")
        }
    }

    fun decision(
        owner: PririTixBrowserActivity,
        id: String,
        accepted: Boolean,
    ) {
        // Ignores decisions from a replaced activity, for another id, for a takeover already
        // accepted, or for a cancelled action.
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
            // userDecision is kept on purpose: completeTakeoverIfReady() requires it to still
            // equal this id and answers only once the page has settled.
            completedTakeover = id
            pauseDecision(id, false)
            owner.clearDecision(id)
            completeTakeoverIfReady()
            return
        }
        pauseDecision(id, false)
        userDecision = null
        activity?.clearDecision(id)
        // An accepted action that is not a takeover gets no response here; only the pause and the
        // prompt are cleared.
        if (!accepted) {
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

    private fun completeTakeoverIfReady() {
        val id = completedTakeover ?: return
        // Waits until no human navigation is in flight and the committed generation, URL and
        // document id all match the live page.
        if (destroyed || id != userDecision || id in cancelled ||
            pending[id]?.method != "takeover" || humanNavigationId != null ||
            !ready || committedGeneration != generation ||
            committedUrl != getWebView().url || lastDocumentId.isEmpty()
        ) return
        respond(
            id,
            JSONObject()
                .put("ok", true)
                .put("user_completed", true)
                .put("requires_snapshot", true),
        )
    }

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

    fun requestProfileManagement(owner: PririTixBrowserActivity): Boolean {
        // Profile management can only be requested while the tab has no pending action or open
        // decision.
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

    fun requestLibrary(
        owner: PririTixBrowserActivity,
        section: String,
    ): Boolean {
        // Only these library sections are accepted; any other value is refused without a response.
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
            // Adding a page to a draft needs the active tab with a settled, error-free page whose
            // URL passes the URL policy.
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

    private fun hasHumanTakeover(): Boolean {
        val id = userDecision ?: return false
        return pending[id]?.method == "takeover" &&
            id != completedTakeover && id !in cancelled
    }

    private fun navigationState(): JSONObject {
        // A human navigation counts as loading only while nothing but it and an
        // open takeover is pending.
        val humanLoading = humanNavigationId?.let { pending.containsKey(it) && pending.keys.all { id ->
            id == it || (id == userDecision && hasHumanTakeover())
        } } == true
        return JSONObject()
            .put("tab_id", tabId)
            .put("active_tab_id", service.activeTabId)
            .put("url", pageNavigationUrl ?: getWebView().url.orEmpty())
            .put("title", if (pageLoading) "" else getWebView().title.orEmpty())
            .put("canGoBack", getWebView().canGoBack())
            .put("canGoForward", getWebView().canGoForward())
            .put("loading", pageLoading || humanLoading)
            .put("generation", generation)
            .put("busy", pending.isNotEmpty() || userDecision != null)
            .put("humanLoading", humanLoading)
            .put("userNavigable", hasHumanTakeover())
            .put("error", pageError ?: JSONObject.NULL)
            .put("desktop_site", desktopSite)
    }
    fun showFindInPage(owner: PririTixBrowserActivity): Boolean {
        if (destroyed || owner !== activity || PririTixBrowserSessionService.current !== this || isBusy() || !isReady()) {
            return false
        }
        return owner.showFindInPage(this, getWebView(), generation)
    }

    fun findInPage(
        owner: PririTixBrowserActivity,
        expectedView: WebView,
        expectedGeneration: Int,
        query: String?,
        forward: Boolean,
    ): Boolean {
        if (destroyed || owner !== activity || PririTixBrowserSessionService.current !== this ||
            expectedView !== getWebView() || expectedGeneration != generation ||
            pending.isNotEmpty() || initialReads.isNotEmpty() ||
            registeredAction != null || chooser != null || pageDialog != null ||
            userDecision != null || !isReady()
        ) return false
        // A null query moves to the next match, an empty one clears highlights, anything else
        // starts a new search.
        when {
            query == null -> getWebView().findNext(forward)
            query.isEmpty() -> getWebView().clearMatches()
            else -> getWebView().findAllAsync(query)
        }
        return true
    }

    fun setDesktopSite(owner: PririTixBrowserActivity, enabled: Boolean): Boolean {
        if (destroyed || owner !== activity || PririTixBrowserSessionService.current !== this ||
            desktopSite == enabled || pageLoading) return false
        // Find-in-page is closed first because its matches belong to the page about to reload.
        owner.closeFindInPage(getWebView())
        // A failing reload is reported as false rather than thrown.
        return runCatching {
            manualNavigation(
                JSONObject()
                    .put("action", "reload")
                    .put("desktop_site", enabled),
            )
        }.isSuccess
    }

    internal fun publishNavigationState() {
        if (destroyed || webView == null) return
        val state = navigationState()
        activity?.updateNavigation(state)
        val current = getWebView().url
        val committedCurrent = committedGeneration == generation &&
            committedUrl == current && pageNavigationUrl == current
        // The activity gets every update, but the service only hears about a committed current
        // page, a load in progress or an error.
        if (!committedCurrent && !pageLoading && pageError == null) return
        val requestState = JSONObject()
            .put("tab_id", tabId)
            .put("active_tab_id", service.activeTabId)
            .put("url", state.optString("url"))
            .put("title", state.optString("title").take(512))
            .put("loading", pageLoading)
            .put("canGoBack", getWebView().canGoBack())
            .put("canGoForward", getWebView().canGoForward())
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
            // The state is wrapped under "value" in the result string.
            putString("result", JSONObject().put("value", requestState).toString())
        }
        service.deliver(this, protocol)
    }

}
