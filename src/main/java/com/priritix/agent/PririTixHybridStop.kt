/*
 * Keeps one JSON record per run id in the string that Storage holds, and uses it to drive each
 * run's stop. configure and generation fill a record with the lease endpoint, bearer key, device,
 * optional checkpoint ids and the generation task. enqueue adds a request_id; after that,
 * generation only checks its id, and configure leaves a record that already has an endpoint
 * untouched. send posts the cancel to the control route and then to the generation task's cancel
 * route, and marks the record confirmed. acknowledge deletes only a confirmed record, and release
 * drops records that never had a stop; every storage read-modify-write runs under the object's
 * lock, while send does its network calls outside it.
 */
package com.priritix.agent

import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Persists hybrid run stop requests and delivers them to the server. */
class PririTixHybridStop(
    private val storage: Storage,
    private val client: Call.Factory = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) {
    /**
     * read is parsed as one JSON object keyed by task id, and write always receives the whole
     * updated object, never a single record.
     */
    interface Storage {
        fun read(): String
        fun write(value: String)
    }

    /**
     * Task ids with a send in progress in this instance, so two concurrent sends of the same stop
     * cannot both reach the network; held only in memory.
     */
    private val inFlight = linkedSetOf<String>()
    /**
     * Task ids passed to enqueue in this instance; they block configure, generation and release
     * changes, and only acknowledge removes them.
     */
    private val stopping = linkedSetOf<String>()

    /**
     * Validates and stores where and how to deliver a stop for taskId, throwing
     * IllegalArgumentException on bad input or on a mismatch with a saved initial checkpoint.
     */
    fun configure(
        taskId: String,
        leaseEndpoint: String,
        key: String,
        deviceId: String,
        initialCheckpoint: Boolean = false,
        sessionId: String = "",
        messageId: String = "",
    ): Unit = synchronized(this) {
        require(taskId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        val uri = URI(leaseEndpoint)
        // The lease URL must be http or https, with a host and no user info, query or fragment,
        // and a path ending in this task's lease route, so the stored base can be extended with
        // /control later.
        require(uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null &&
            uri.path.endsWith("/api/agent/hybrid/runs/$taskId/lease") && uri.rawQuery == null && uri.rawFragment == null)
        require(key.isNotBlank() && deviceId.isNotBlank())
        if (initialCheckpoint) {
            require(sessionId.matches(Regex("[A-Za-z0-9_-]{1,96}")) && messageId.matches(Regex("[A-Za-z0-9_-]{1,96}")))
        }
        val root = JSONObject(storage.read())
        val saved = root.optJSONObject(taskId) ?: JSONObject()
        // Once a stop is requested and an endpoint exists, the delivery target stays fixed;
        // without an endpoint it is still filled in so send can proceed.
        if ((saved.has("request_id") || stopping.contains(taskId)) && saved.has("endpoint")) {
            return
        }
        val endpoint = leaseEndpoint.removeSuffix("/lease")
        if (saved.optBoolean("initial_checkpoint")) {
            // A record created with an initial checkpoint cannot be rebound to another endpoint,
            // key, device, session or message.
            require(saved.optString("endpoint") == endpoint && saved.optString("key") == key && saved.optString("device_id") == deviceId)
            if (initialCheckpoint) require(saved.optString("session_id") == sessionId && saved.optString("message_id") == messageId)
        }
        // Skips the write when nothing would change; a call without initialCheckpoint never clears
        // a saved checkpoint flag.
        if (saved.optString("endpoint") == endpoint && saved.optString("key") == key &&
            saved.optString("device_id") == deviceId && (!initialCheckpoint || saved.optBoolean("initial_checkpoint"))
        ) return
        saved.put("endpoint", endpoint).put("key", key).put("device_id", deviceId)
        if (initialCheckpoint) saved.put("initial_checkpoint", true).put("session_id", sessionId).put("message_id", messageId)
        root.put(taskId, saved)
        storage.write(root.toString())
    }

    /** Persists the generation task that is cancelled together with the run. */
    fun generation(taskId: String, generationId: String?): Unit = synchronized(this) {
        require(taskId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        require(generationId == null || generationId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        val root = JSONObject(storage.read())
        val saved = root.optJSONObject(taskId) ?: JSONObject()
        // After a stop the generation id is fixed: repeating the saved id is accepted, a different
        // one throws IllegalStateException, and null is ignored.
        if (saved.has("request_id") || stopping.contains(taskId)) {
            if (generationId != null) check(saved.optString("generation_task_id") == generationId) { "hybrid_run_stopped" }
            return
        }
        if (saved.has("generation_task_id")) {
            if (saved.optString("generation_task_id") == generationId.orEmpty()) return
        }
        // null is stored as an empty string, which send treats as no generation to cancel.
        saved.put("generation_task_id", generationId.orEmpty()); root.put(taskId, saved); storage.write(root.toString())
    }

    fun enqueue(taskId: String): String = synchronized(this) {
        require(taskId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        // Marked even when a request_id is already stored, so this instance blocks changes until
        // acknowledge.
        stopping.add(taskId)
        val root = JSONObject(storage.read())
        val saved = root.optJSONObject(taskId) ?: JSONObject()
        // Repeated calls return the same UUID, which send embeds in the control request id.
        if (saved.has("request_id")) return saved.getString("request_id")
        saved.put("request_id", UUID.randomUUID().toString())
        root.put(taskId, saved)
        storage.write(root.toString())
        saved.getString("request_id")
    }

    fun pending(): List<Map<String, String>> = synchronized(this) {
        val root = JSONObject(storage.read())
        root.keys().asSequence().mapNotNull { taskId ->
            val saved = root.getJSONObject(taskId)
            // Records without a request_id hold configuration only; confirmed stops stay listed
            // until acknowledged.
            if (!saved.has("request_id")) return@mapNotNull null
            buildMap<String, String> {
                put("task_id", taskId)
                put("conversation_task_id", taskId)
                put("request_id", saved.getString("request_id"))
                // May be an empty string when generation was called with null.
                if (saved.has("generation_task_id")) put("generation_task_id", saved.getString("generation_task_id"))
            }
        }.toList()
    }

    fun acknowledge(taskId: String, requestId: String): Boolean = synchronized(this) {
        val root = JSONObject(storage.read())
        val saved = root.optJSONObject(taskId)
        // A mismatched request id returns false, so an acknowledgement for an older stop cannot
        // delete a newer one.
        if (saved == null || saved.optString("request_id") != requestId) return false
        // Only a stop already confirmed by the server can be cleared.
        if (!saved.optBoolean("confirmed")) return false
        root.remove(taskId)
        storage.write(root.toString())
        stopping.remove(taskId)
        true
    }

    fun release(taskId: String): Unit = synchronized(this) {
        // Records with a stop in progress, whether known from memory or from storage, are kept.
        if (stopping.contains(taskId)) return
        val root = JSONObject(storage.read())
        val saved = root.optJSONObject(taskId) ?: return
        if (saved.has("request_id")) return
        root.remove(taskId)
        storage.write(root.toString())
    }

    /**
     * Returns true when nothing is left to deliver for taskId (no record, no stop, or already
     * confirmed), and false when delivery failed or another send for the task is running, so the
     * caller can retry.
     */
    fun send(taskId: String): Boolean {
        val saved = synchronized(this) {
            val candidate = JSONObject(storage.read()).optJSONObject(taskId) ?: return true
            if (!candidate.has("request_id") || candidate.optBoolean("confirmed")) return true
            // Reserves the task before the lock is released; the finally block frees it on every
            // exit path.
            if (!inFlight.add(taskId)) return false
            candidate
        }
        return try {
            val endpoint = saved.optString("endpoint")
            val key = saved.optString("key")
            // A stop whose record has no configured endpoint or key cannot be delivered yet.
            if (endpoint.isBlank() || key.isBlank()) return false
            // The control request id is derived from the stored UUID, so every retry of one stop
            // reuses the same id.
            val control = JSONObject()
                .put("request_id", "native_stop_${saved.getString("request_id")}")
                .put("action", "cancel")
                .put("device_id", saved.optString("device_id"))
            // expected_epoch is sent only for initial checkpoints, and as the string "0".
            if (saved.optBoolean("initial_checkpoint")) control
                .put("initial_checkpoint", true)
                .put("session_id", saved.getString("session_id"))
                .put("message_id", saved.getString("message_id"))
                .put("expected_epoch", "0")
            val controlRequest = Request.Builder().url("$endpoint/control")
                .header("Authorization", "Bearer $key")
                .post(control.toString().toRequestBody("application/json".toMediaType())).build()
            client.newCall(controlRequest).execute().use { response ->
                if (!response.isSuccessful) return false
                val source = response.body?.source() ?: return false
                // request returns true once at least 65,537 bytes are buffered, so only bodies of
                // up to 65,536 bytes are parsed.
                if (source.request(65_537)) return false
                val state = JSONObject(source.readUtf8())
                // The response must confirm that this run was cancelled and, for
                // initial checkpoints, that it matches the saved device, session
                // and message.
                if (state.optString("run_id") != taskId || state.optString("desired_state") != "cancelled") return false
                if (saved.optBoolean("initial_checkpoint") && (
                    state.optString("device_id") != saved.optString("device_id") ||
                        state.optString("session_id") != saved.optString("session_id") ||
                        state.optString("message_id") != saved.optString("message_id")
                    )
                ) return false
            }
            val generation = saved.optString("generation_task_id")
            if (generation.isNotBlank()) {
                // The endpoint ends in /hybrid/runs/{run_id}; the generation
                // task's cancel route is built from the part before it.
                val base = endpoint.substringBeforeLast("/hybrid/runs/")
                val request = Request.Builder()
                    .url("$base/tasks/$generation/cancel")
                    .header("Authorization", "Bearer $key")
                    .post("{}".toRequestBody("application/json".toMediaType())).build()
                client.newCall(request).execute().use { response ->
                    // 404 and 409 count as already cancelled; any other failure
                    // leaves the stop unconfirmed so it is retried.
                    if (!response.isSuccessful && response.code != 404 && response.code != 409) {
                        return false
                    }
                }
            }
            synchronized(this) {
                // The stop obligation may have been acknowledged and replaced by
                // a new network request while this local call was in flight.
                val root = JSONObject(storage.read())
                val current = root.optJSONObject(taskId)
                if (current?.optString("request_id") == saved.getString("request_id")) {
                    // The bearer key is dropped once the stop is confirmed, since later sends
                    // return true before they would use it.
                    current.put("confirmed", true).remove("key")
                    root.put(taskId, current)
                    storage.write(root.toString())
                }
            }
            true
        } catch (e: Exception) {
            // Network, size and JSON errors all count as undelivered, and the record stays
            // unconfirmed for a later retry.
            false
        } finally {
            synchronized(this) { inFlight.remove(taskId) }
        }
    }
}
