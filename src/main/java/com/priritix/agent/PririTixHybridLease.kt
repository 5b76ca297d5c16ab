/*
 * Keeps one renewal loop per active task, each posting the task's device and expected epoch to its
 * endpoint with a bearer key held only in memory. configure creates an Owner and schedules an
 * immediate renew on the scheduler thread; renew enqueues an asynchronous HTTP call, and its
 * callback passes the outcome to settle, which either reschedules renew or clears the Owner. All
 * shared state is guarded by the instance monitor, and each step checks that its Owner is still
 * the registered instance, so stale timers and callbacks do nothing. setActiveTasks must list a
 * task before configure accepts it.
 */
package com.priritix.agent

import java.io.Closeable
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Owns the short-lived authority needed to renew a server-side hybrid task.
 *
 * API keys and endpoints are memory-only. The timer never extends a lease after
 * credentials are cleared, a different epoch appears, or the server reports an
 * owner/terminal mismatch.
 */
class PririTixHybridLease(
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        /**
         * Daemon thread, so a pending renewal timer does not keep the JVM alive.
         */
        Thread(it, "PririTixHybridLease").apply { isDaemon = true }
    },
    private val client: Call.Factory = OkHttpClient.Builder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) : Closeable {
    // Only the five constructor fields take part in equals, so configure can detect an identical
    // configuration while timer, call and counters stay per instance.
    private data class Owner(
        val taskId: String,
        val endpoint: String,
        val apiKey: String,
        val deviceId: String,
        val epoch: String,
    ) {
        var timer: ScheduledFuture<*>? = null
        /**
         * Non-null exactly while a request is in flight; renew refuses to start a second one and
         * settle ignores callbacks for any other call.
         */
        var call: Call? = null
        var attempts = 0
        /**
         * Consecutive outcomes other than renewed, capped at 4, which drive the retry backoff in
         * settle.
         */
        var failures = 0
        var lastStatus = "scheduled"
    }

    private val owners = linkedMapOf<String, Owner>()
    private var activeTasks = emptySet<String>()
    private var closed = false

    @Synchronized
    fun setActiveTasks(taskIds: Set<String>) {
        // Copied so later changes to the caller's set do not affect membership checks; owners of
        // tasks no longer listed are cleared at once.
        activeTasks = taskIds.toSet()
        owners.keys.filterNot(activeTasks::contains).forEach(::clear)
    }

    @Synchronized
    fun configure(taskId: String, endpoint: String, apiKey: String, deviceId: String, epoch: String): Boolean {
        // Stores nothing and returns false when closed or when the task was not first listed
        // through setActiveTasks.
        if (closed || taskId !in activeTasks) return false
        val owner = Owner(taskId, endpoint, apiKey, deviceId, epoch)
        // An identical configuration keeps the running loop and its counters.
        if (owners[taskId] == owner) return true
        clear(taskId)
        owners[taskId] = owner
        schedule(owner, 0)
        return true
    }

    @Synchronized
    fun clear(taskId: String) {
        val owner = owners.remove(taskId) ?: return
        // A timer that has already fired waits on the monitor and then finds its Owner is no
        // longer registered.
        owner.timer?.cancel(false)
        // A cancelled call is reported as a failure, which settle discards because the Owner is
        // gone.
        owner.call?.cancel()
    }

    @Synchronized
    fun status(taskId: String): Map<String, Any?>? = owners[taskId]?.let {
        mapOf(
            "epoch" to it.epoch,
            "attempts" to it.attempts,
            "status" to it.lastStatus,
            "in_flight" to (it.call != null),
        )
    }

    private fun schedule(owner: Owner, delayMs: Long) {
        owner.timer = scheduler.schedule({ renew(owner) }, delayMs, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun renew(owner: Owner) {
        // Identity (!==) rather than equality, so a timer from a cleared Owner does nothing even
        // if a field-identical Owner was configured afterwards.
        if (closed || owners[owner.taskId] !== owner || owner.taskId !in activeTasks || owner.call != null) return
        owner.timer = null
        val call = try {
            client.newCall(
                Request.Builder()
                    .url(owner.endpoint)
                    .header("Authorization", "Bearer ${owner.apiKey}")
                    .post(JSONObject()
                        .put("device_id", owner.deviceId)
                        .put("expected_epoch", owner.epoch)
                        .put("hybrid_server_media_v1", true)
                        .toString()
                        .toRequestBody("application/json".toMediaType()))
                    .build(),
            )
        } catch (err: Exception) {
            // If building the request throws, for example on an endpoint URL OkHttp rejects, the
            // Owner is dropped without any retry.
            clear(owner.taskId); return
        }
        owner.call = call
        owner.attempts++; owner.lastStatus = "in_flight"
        try {
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    settle(owner, call, "network_error", false, 1_000)
                }
                override fun onResponse(call: Call, response: Response) {
                    var status = "http_${response.code}"
                    // 4xx responses other than 408 and 429 revoke the lease instead of retrying.
                    var revoke = response.code in 400..499 && response.code !in setOf(408, 429)
                    // Default retry delay, replaced for 429 and for successful renewals.
                    var next = 1_000L
                    response.use {
                        val retryAfter = it.header("Retry-After")?.trim()
                        // Retry-After counts only on 429, either as seconds or as an HTTP date
                        // measured against the Date header, or the local clock when Date is
                        // unusable. Example: "2.5" gives 2500 ms and "0" gives 1000 ms because of
                        // the one-second floor; a negative number fails both parses and also gives
                        // 1000 ms.
                        if (it.code == 429 && retryAfter != null) {
                            val seconds = retryAfter.toDoubleOrNull()?.takeIf(Double::isFinite)
                            val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                            val issued = runCatching { formatter.parse(it.header("Date").orEmpty())?.time }.getOrNull()
                            val retryAt = runCatching { formatter.parse(retryAfter)?.time }.getOrNull()
                            next = when {
                                seconds != null && seconds >= 0 -> (seconds * 1_000).toLong().coerceAtLeast(1_000)
                                retryAt != null -> (retryAt - (issued ?: System.currentTimeMillis())).coerceAtLeast(1_000)
                                else -> 1_000
                            }
                        }
                        if (it.isSuccessful) {
                            val body = runCatching {
                                val responseBody = it.body ?: error("missing lease body")
                                val source = responseBody.source()
                                // request(65_537) is true only when at least 65,537 bytes are
                                // available, so bodies up to 65,536 bytes are read and larger ones
                                // fail the parse.
                                check(!source.request(65_537)) { "oversized lease body" }
                                JSONObject(source.readUtf8())
                            }.getOrNull()
                            // The body must echo this task, device and epoch and still ask for
                            // running on the mobile executor; anything else revokes.
                            val ownerMatch = body != null &&
                                body.optString("run_id") == owner.taskId &&
                                body.optString("device_id") == owner.deviceId &&
                                body.optString("epoch") == owner.epoch &&
                                body.optString("executor") == "mobile" &&
                                body.optString("desired_state") == "running"
                            val terminal = body != null && ownerMatch && body.optString("phase") in setOf("completed", "failed", "waiting_user")
                            // A renewal waits 15 s. An unparseable body keeps retrying as
                            // invalid_response, while a mismatch or terminal phase revokes as
                            // owner_changed.
                            if (ownerMatch && !terminal) { status = "renewed"; revoke = false; next = 15_000 }
                            else { status = if (body == null) "invalid_response" else "owner_changed"; revoke = body != null }
                        }
                    }
                    settle(owner, call, status, revoke, next)
                }
            })
        } catch (err: Exception) {
            // Settling here keeps the Owner from staying stuck with a non-null call that will
            // never complete.
            settle(owner, call, "enqueue_failed", false, 1_000)
        }
    }

    @Synchronized
    private fun settle(owner: Owner, call: Call, status: String, revoke: Boolean, next: Long) {
        // Drops results for a replaced Owner or a superseded call.
        if (owners[owner.taskId] !== owner || owner.call !== call) return
        owner.call = null; owner.lastStatus = status
        // Revocation, close or removal from the active set ends the loop instead of rescheduling.
        if (revoke || closed || owner.taskId !in activeTasks) { clear(owner.taskId); return }
        owner.failures = if (status == "renewed") 0 else (owner.failures + 1).coerceAtMost(4)
        // With failures 1, 2, 3 and 4 the delay is 1000, 2000, 4000 and 5000 ms (8000 capped).
        // Renewals use the 15 s set in onResponse, and 429 uses its Retry-After delay even though
        // it still counts as a failure.
        val delay = if (status == "renewed" || status == "http_429") next else minOf(1_000L shl (owner.failures - 1), 5_000L)
        schedule(owner, delay)
    }

    // After this, configure returns false and settle drops late callbacks because their Owners are
    // gone.
    override fun close() {
        synchronized(this) {
            closed = true
            owners.keys.toList().forEach(::clear)
            activeTasks = emptySet()
            scheduler.shutdownNow()
        }
    }
}
