package com.priritix.agent

import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.widget.EditText
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import org.json.JSONObject

class PririTixBrowserTab(
    base: Context,
    internal val service: PririTixBrowserSessionService,
    private val tabId: String
) : ContextWrapper(base) {
    internal var activity: PririTixBrowserActivity? = null
    private val downloads = ConcurrentHashMap<String, Call>()
    internal val pending = linkedMapOf<String, Action>()
    private var registeredAction: JSONObject? = null
    @Volatile internal var destroyed = false
    @Volatile internal var generation = 0
    private val uploadSelections = ConcurrentHashMap<String, String>()
    private val pageDownloads = linkedMapOf<String, JSONObject>()
    fun downloadStates(): List<JSONObject> =
        pageDownloads.values.map { JSONObject(it.toString()) }
    /**
     * Removes at most one finished download per call: the first failed or cancelled entry with no
     * live Call left in downloads.
     */
    fun discardTerminalDownload(): Boolean = pageDownloads.entries.firstOrNull {
        it.value.optString("state") in setOf("failed", "cancelled") &&
            !downloads.containsKey(it.key)
    }?.let { pageDownloads.remove(it.key); true } ?: false
    fun hasDownload(id: String) = pageDownloads.containsKey(id)
    fun emitTabs(state: JSONObject) = respond("browser_tabs_event", state)
    fun requestExecutionStop(owner: PririTixBrowserActivity, taskId: String, epoch: Long) = try {
        val progress = service.executionProgress
        // The stop request goes out only if this activity still owns the tab and the task, epoch
        // and can_stop all match the current progress. can_stop must be the Boolean true, not a
        // string.
        if (destroyed || activity !== owner || epoch <= 0L || progress == null ||
            progress.optString("task_id") != taskId || progress.optLong("epoch", 0L) != epoch ||
            progress.opt("can_stop") != true) false else {
            respond("browser_stop_requested", JSONObject()
                .put("task_id", taskId).put("epoch", epoch))
            true
        }
    } catch (error: Throwable) { throw rethrow(error) }
    private var humanChooser = false
    private var chooser: ValueCallback<Array<Uri>>? = null
    private var chooserId: String? = null
    private var chooserSelection: String? = null
    private var chooserGeneration = 0
    // The open page dialog (alert, confirm or prompt), its pending result and its window.
    private var pageDialog: JSONObject? = null
    private var pageDialogResult: JsResult? = null
    private var pageDialogUi: AlertDialog? = null
    private fun openPageDialog(type: String, url: String, message: String, defaultText: String?,
                               result: JsResult): Boolean = try {
            // Only one page dialog can be open at a time. Any further dialog is cancelled at once,
            // but true is still returned to mark it as handled.
            if (!destroyed && pageDialog == null) {
                val origin = runCatching {
                    val u = URI(url)
                    URI(u.scheme, null, u.host, u.port, null, null, null).toString()
                }.getOrDefault("")
                val d = JSONObject().put("tab_id", tabId).put("id", UUID.randomUUID().toString())
                    .put("type", type).put("message", message).put("origin", origin)
                    .put("generation", generation).apply {
                        defaultText?.let { put("default_text", it) }
                    }
                val candidates = pending.entries.filter {
                    it.value.generation == generation && it.value.method in
                        setOf("click", "type", "select", "key", "upload")
                }
                // An action owns the dialog only when exactly one interaction action is pending in
                // this generation. Otherwise the registered action is used, if its generation
                // matches.
                val owner = candidates.singleOrNull()
                if (owner == null) registeredAction?.takeIf {
                    it.optInt("generation", -1) == generation }?.let{
                    d.put("owner_action", JSONObject(it.toString()))
                }
                if (owner != null) d.put("owner_action", JSONObject()
                    .put("request_id", owner.key).put("method", owner.value.method)
                    .put("generation", owner.value.generation))
                pageDialog = d
                pageDialogResult = result; activity?.let(::presentPageDialog)
                respond("browser_interaction_event", JSONObject()
                    .put("tab_id", tabId).put("active_tab_id", service.activeTabId)
                    .put("generation", generation).put("dialog", d))
                // The still pending owning action reports that the page now needs user interaction.
                if (owner != null && pending[owner.key] === owner.value) respond(owner.key,
                    JSONObject().put("ok", true).put("needs_interaction", true)
                        .put("dialog", JSONObject(d.toString())).put("dispatched", true)
                        .put("verified", false).put("requires_inspection", true))
                true
            } else { result.cancel(); true }
        } catch (error: Throwable) { throw rethrow(error) }
    private fun presentPageDialog(owner: PririTixBrowserActivity) {
        val d = pageDialog ?: return
        // Does nothing if the dialog is already shown, belongs to an older generation, or the
        // activity has changed or is finishing.
        if (pageDialogUi != null || d.optInt("generation", -1) != generation || activity !== owner ||
            owner.isFinishing) return
        val type = d.getString("type")
        val field = if (type == "prompt") EditText(owner).apply { setText(d.optString("default_text")) } else null
        pageDialogUi = with(android.app.AlertDialog.Builder(owner).setTitle(d.optString("origin"))
            .setMessage(d.getString("message"))) {
            field?.let { setView(it) }
            setPositiveButton(android.R.string.ok) { _, _ ->
                if (pageDialog === d) closePageDialog(true, field?.text?.toString()) }
            if (type != "alert") setNegativeButton(android.R.string.cancel) { _, _ ->
                if (pageDialog === d) closePageDialog(false, null) }
            setOnCancelListener { if (pageDialog === d) closePageDialog(false, null) }
            create()
        }.also { it.show() }
    }
    // Resolves the pending page dialog result and reports that the dialog is gone.
    private fun closePageDialog(accepted: Boolean, text: String?): Boolean = try {
        val d = pageDialogResult ?: return false
        // State is cleared before dismiss, so the listeners' identity checks fail afterwards.
        val ui = pageDialogUi; pageDialog = null; pageDialogResult = null; pageDialogUi = null; ui?.dismiss()
        runCatching {
            // A prompt accepted with null text is confirmed with an empty string.
            if (accepted && d is JsPromptResult) d.confirm(text.orEmpty())
            else if (accepted) d.confirm() else d.cancel()
        }.isSuccess.also { if (!destroyed) respond("browser_interaction_event", JSONObject()
            .put("tab_id", tabId).put("active_tab_id", service.activeTabId).put("generation", generation)
            .put("dialog", JSONObject.NULL)) }
    } catch (error: Throwable) { throw rethrow(error) }
    fun selectedFiles(uris: Array<Uri>?) {
        // Outside the human chooser, only a single URI is passed on. Several URIs become null.
        if (!humanChooser) return selectedFile(uris?.singleOrNull())
        humanChooser = false
        // Chooser state is captured and cleared first, so one selection is delivered at most once.
        val c = chooser; val captured = chooserId; val selection = chooserSelection; val generation = chooserGeneration
        chooser = null
        chooserId = null
        chooserSelection = null
        if (c == null || captured == null || selection == null) return
        if (uris.isNullOrEmpty()) {
            uploadSelections.remove(captured); runCatching { c.onReceiveValue(null) }; return
        }
        // The generation here is the chooser's captured generation, not the tab's current one.
        getUploadIo().execute { selectedFilesLambda(uris, this, captured, generation, selection, c) }
    }
}
