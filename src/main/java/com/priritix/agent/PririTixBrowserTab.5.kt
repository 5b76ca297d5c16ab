package com.priritix.agent

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Handler
import android.webkit.ValueCallback
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import org.json.JSONObject

class PririTixBrowserTab(base: Context) : ContextWrapper(base) {
    lateinit var service: PririTixBrowserSessionService
    private lateinit var tabId: String
    lateinit var handler: Handler
    var activity: PririTixBrowserActivity? = null
    var ready = false
    @Volatile var destroyed = false
    @Volatile var generation = 0
    var userDecision: String? = null
    private var chooser: ValueCallback<Array<Uri>>? = null
    lateinit var pending: LinkedHashMap<String, Action>
    private lateinit var initialReads: HashMap<String, InitialRead>
    lateinit var cancelled: ConcurrentHashMap.KeySetView<String, Boolean>
    private lateinit var downloads: ConcurrentHashMap<String, Call>
    private lateinit var pageDownloads: LinkedHashMap<String, JSONObject>
    private lateinit var pageDownloadArtifacts: HashMap<String, JSONObject>
    private var pageDialog: JSONObject? = null
    private var registeredAction: JSONObject? = null
    private lateinit var pendingDownloadImports: HashMap<String, JSONObject>
    private lateinit var importedDownloads: HashMap<String, String>
    private fun browserCommand(envelope: JSONObject, trustedInternal: Boolean, requestId: String): JSONObject {
        val params = envelope.optJSONObject("params") ?: JSONObject()
        return when (envelope.optString("operation")) {
            "interaction_state" -> JSONObject().put("tab_id", tabId).put("active_tab_id", service.activeTabId).put("generation", generation).put("dialog", pageDialog ?: JSONObject.NULL)
            "dialog_respond" -> {
                val dialog = pageDialog ?: throw IllegalStateException("browser_dialog_not_found")
                val dialogGeneration = params.optInt("generation", -1)
                // The dialog id and both generations must match the current tab generation, so a
                // response meant for an earlier page is refused.
                if (params.optString("id") != dialog.getString("id") || dialogGeneration != generation || dialog.getInt("generation") != generation) throw IllegalStateException("browser_dialog_stale")
                val action = params.optString("response")
                if (action !in listOf("accept", "dismiss")) throw IllegalStateException("browser_params_invalid")
                val promptText = if (params.has("text")) params.getString("text") else null
                // A false return means it is unknown whether the page saw the answer, which is
                // reported as its own error rather than as success.
                if (!closePageDialog(action == "accept", promptText)) throw IllegalStateException("browser_dialog_consumption_unknown")
                // owner_action is returned as a separate object built from its text, not the
                // stored instance.
                JSONObject().put("ok", true).put("id", dialog.getString("id")).put("generation", dialog.getInt("generation")).put("consumed", true).also { response -> dialog.optJSONObject("owner_action")?.let { response.put("owner_action", JSONObject(it.toString())) } }
            }
            "execution_progress" -> {
                val bytes = params.toString().toByteArray(Charsets.UTF_8)
                val steps = params.optJSONArray("steps")
                // Size limits run before any other field is read. 16 * 1024 = 16384 bytes of
                // serialized params.
                if (bytes.size > 16 * 1024 || params.optString("task_id").length > 160 || params.optString("label").length > 512 || params.optString("summary").length > 1024 || (steps?.length() ?: 0) > 32) throw IllegalStateException("browser_params_invalid")
                val rawTaskId = params.opt("task_id") as? String ?: throw IllegalStateException("browser_params_invalid")
                // A missing or non-numeric epoch becomes NaN and fails the finiteness check below.
                val epochNumber = (params.opt("epoch") as? Number)?.toDouble() ?: Double.NaN
                // The epoch must be a whole number within the exactly representable integer range of a double.
                if (!epochNumber.isFinite() || epochNumber < 0.0 || epochNumber > 9_007_199_254_740_991.0 || epochNumber % 1.0 != 0.0) throw IllegalStateException("browser_params_invalid")
                // An empty task id is only accepted as a fully reset idle state.
                val validProgress = if (rawTaskId.isEmpty()) {
                    epochNumber == 0.0 &&
                        params.optString("phase") == "idle" &&
                        (params.opt("completed") as? Number)?.toDouble() == 0.0 &&
                        (params.opt("observed") as? Number)?.toDouble() == 0.0 &&
                        params.optJSONArray("steps")?.length() == 0 &&
                        params.opt("can_stop") == false
                } else {
                    // Any real task needs a positive epoch. Zero is reserved for the idle reset.
                    epochNumber > 0.0
                }
                if (!validProgress) throw IllegalStateException("browser_params_invalid")
                // An empty task id clears progress, and the activity then receives an empty
                // object.
                service.executionProgress = if (rawTaskId.isEmpty()) null else JSONObject(params.toString())
                PririTixBrowserSessionService.current?.attachedActivity()?.updateExecutionProgress(service.executionProgress ?: JSONObject())
                // toLong is exact because the epoch is a whole number no larger than 2^53 - 1.
                JSONObject().put("ok", true).put("task_id", rawTaskId).put("epoch", epochNumber.toLong())
            }
            "download_prepare" -> {
                val bytes = params.opt("bytes") as? Number
                val sha256 = params.optString("sha256")
                val downloadRequestId = params.optString("request_id")
                // bytes must be a positive whole number. For example, 1.5 fails because 1.0 !=
                // 1.5.
                if (bytes == null || bytes.toDouble() <= 0.0 ||
                    bytes.toDouble() > 9_007_199_254_740_991.0 ||
                    bytes.toDouble() != bytes.toLong().toDouble() ||
                    !Regex("[a-f0-9]{64}").matches(sha256) ||
                    !Regex("[a-zA-Z0-9_-]{1,160}").matches(downloadRequestId)
                ) throw IllegalStateException("browser_download_registration_invalid")
                // The id is generated here and never taken from the caller.
                val id = UUID.randomUUID().toString()
                pendingDownloadImports[id] = JSONObject()
                    .put("bytes", bytes.toLong())
                    .put("sha256", sha256)
                    .put("request_id", downloadRequestId)
                    .put("transport_request_id", requestId)
                JSONObject().put("ok", true).put("id", id)
            }
            "download_discard" -> {
                pendingDownloadImports.remove(params.optString("id"))
                val requestId = params.optString("request_id")
                // Prepared entries always carry a non-empty request_id, so an empty one is skipped
                // and matches nothing.
                if (requestId.isNotEmpty()) pendingDownloadImports.entries.removeAll { it.value.optString("request_id") == requestId }
                JSONObject().put("ok", true).put("id", params.optString("id"))
            }
            "ui_preferences" -> {
                val enabled = params.opt("haptics_enabled") as? Boolean ?: throw IllegalStateException("browser_params_invalid")
                // Exactly one key is allowed, so unknown preferences are refused.
                if (params.length() != 1) throw IllegalStateException("browser_params_invalid")
                service.hapticsEnabled = enabled
                JSONObject().put("ok", true).put("haptics_enabled", enabled)
            }
            "download_claim", "download_state", "download_cancel" -> service.downloadCommand(envelope.optString("operation"), params, if (trustedInternal) this else null)
            "action_start", "action_finish" -> {
                val actionRequestId = params.optString("request_id")
                val method = params.optString("method")
                if (activity?.isFindingInPage(webView) == true) throw IllegalStateException("browser_session_busy")
                if (actionRequestId.isEmpty() || actionRequestId.length > 160 || method !in listOf("click", "type", "select", "key") || params.optInt("generation", -1) != generation || !ready) throw IllegalStateException("browser_action_stale")
                val current = JSONObject()
                    .put("request_id", actionRequestId)
                    .put("method", method)
                    .put("generation", generation)
                if (envelope.optString("operation") == "action_start") {
                    val existing = registeredAction
                    // Repeating an identical start succeeds. A different start while one is
                    // registered is refused.
                    if (existing == null || existing.toString() == current.toString()) {
                        // A start is allowed only while no actions, initial reads, file chooser or
                        // user decision are outstanding.
                        if (!(pending.isEmpty() && initialReads.isEmpty() && chooser == null && userDecision == null)) throw IllegalStateException("browser_session_busy")
                        registeredAction = current
                    } else {
                        throw IllegalStateException("browser_session_busy")
                    }
                } else if (registeredAction?.toString() == current.toString()) {
                    registeredAction = null
                }
                JSONObject(current.toString()).put("ok", true)
            }
            else -> throw IllegalStateException("browser_method_denied")
        }
    }

    fun ownedDownloadCommand(operation: String, value: JSONObject): JSONObject {
        val id = value.optString("id")
        val item = pageDownloads[id] ?: throw IllegalStateException("browser_download_not_found")
        if (operation == "download_cancel") {
            if (item.optString("state") != "downloading") throw IllegalStateException("browser_download_not_running")
            // The id is marked cancelled before the call is cancelled, so failure callbacks from
            // the cancelled call can see it.
            cancelled.add(id)
            downloads[id]?.cancel()
            item.put("state", "cancelled")
            publishPageDownload(item)
            return JSONObject().put("ok", true).put("id", id)
        }
        if (operation != "download_claim" || item.optString("state") != "completed") throw IllegalStateException("browser_download_not_completed")
        // Imported downloads are answered from their registration data instead of a stored
        // artifact.
        importedDownloads[id]?.let { name ->
            return JSONObject().put("sandbox_name", name).put("bytes", item.getLong("bytes")).put("sha256", item.getString("sha256"))
        }
        return pageDownloadArtifacts[id] ?: throw IllegalStateException("browser_download_not_completed")
    }

    private fun registerImportedDownload(callbackId: String, result: JSONObject, trustedInternal: Boolean) {
        val id = result.optString("id")
        val registration = pendingDownloadImports[id]
        val name = result.optString("name")
        val mime = result.optString("mime_type")
        // Only trusted internal callers may complete an import, and only against a prepared
        // registration with the same size and digest.
        if (!trustedInternal || registration == null || result.optLong("bytes", -1) != registration.getLong("bytes") || result.optString("sha256") != registration.getString("sha256") || name.isEmpty() || name.length > 1024 || mime.length > 128) throw IllegalStateException("browser_download_registration_invalid")
        val root = File(filesDir, "priritix-files").canonicalFile
        val file = File(URI(result.getString("uri")))
        // Only plain relative names that resolve inside the app's priritix-files directory are accepted.
        if (file.absolutePath != File(File(filesDir, "priritix-files"), name).absolutePath || name.split('/').any { it.isEmpty() || it == "." || it == ".." } || !file.canonicalPath.startsWith(root.path + File.separator)) throw IllegalStateException("browser_download_registration_invalid")
        // Disk reads and hashing stay off the handler thread. Only the posted block below touches
        // tab state.
        service.downloadIo.execute {
            val checked = runCatching {
                // Cheap length check first, so a wrong-sized file is never hashed.
                if (!file.isFile || file.length() != registration.getLong("bytes")) throw IllegalStateException("browser_download_file_unavailable")
                val digest = MessageDigest.getInstance("SHA-256")
                var size = 0L
                file.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read
                        digest.update(buffer, 0, read)
                    }
                }
                // The byte count is checked twice, as counted while reading and as the file length
                // afterwards, so a file that grows or shrinks during hashing is rejected. Masking
                // with 255 gives lowercase hex per byte, for example -1 becomes "ff", which
                // matches the format download_prepare accepted.
                if (size != registration.getLong("bytes") || file.length() != size || digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) } != registration.getString("sha256")) throw IllegalStateException("browser_download_file_unavailable")
            }
            handler.post {
                // Hashing ran off the handler, so this re-checks on the handler thread. A
                // destroyed tab, a cancelled callback, or a registration that was discarded or
                // replaced in the meantime (compared by identity, not by content) all report
                // cancellation instead of a result.
                if (destroyed || cancelled.contains(callbackId) || pendingDownloadImports[id] !== registration) return@post respond(callbackId, error = "browser_action_cancelled")
                checked.onFailure { return@post respond(callbackId, error = "browser_download_file_unavailable") }
                val item = JSONObject().put("id", id).put("state", "completed").put("received_bytes", registration.getLong("bytes")).put("bytes", registration.getLong("bytes")).put("sha256", registration.getString("sha256")).put("suggested_name", file.name).put("mime_type", mime).put("completed_at", System.currentTimeMillis())
                // The name is recorded and the registration removed before publishing, so a claim
                // made after the publish finds the imported entry.
                importedDownloads[id] = name
                pendingDownloadImports.remove(id)
                pageDownloads[id] = item
                publishPageDownload(item)
                respond(callbackId, JSONObject().put("ok", true).put("id", id))
            }
        }
    }
}
