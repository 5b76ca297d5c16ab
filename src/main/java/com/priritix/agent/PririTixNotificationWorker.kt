/*
 * Polls a configured endpoint for task events, shows at most one notification per task for
 * waiting, completed or failed events, and acknowledges each handled event with a POST to the
 * endpoint's /read path. The endpoint, key, poll throttle and seen flags live in encrypted
 * preferences, while cancellation flags live in a separate plain preferences file. Every run is
 * serialised by notificationLock. deliveryLock keeps posting and cancelCancelTaskNotifications
 * from interleaving, so a cancel recorded between the check and notify cannot be missed.
 */
package com.priritix.agent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class PririTixNotificationWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result = synchronized(notificationLock) {
        try {
            val preferences = preferences(applicationContext)
            val endpoint = preferences.getString("endpoint", null) ?: return Result.success()
            val apiKey = preferences.getString("key", null) ?: return Result.success()
            val now = System.currentTimeMillis()
            val nextPollAt = preferences.getLong("next_poll_at", 0)
            // Skips only when the next poll lies within one interval ahead; for example, with
            // now=100000, a stored 120000 skips, but 200000 (beyond 130000, as after a clock
            // change) is treated as stale and polling proceeds.
            if (nextPollAt > now && nextPollAt <= now + POLL_INTERVAL_MS) return Result.success()
            // Committed synchronously so the throttle holds even if the network work below fails.
            preferences.edit().putLong("next_poll_at", now + POLL_INTERVAL_MS).commit()
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!manager.areNotificationsEnabled()) return Result.success()
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "PririTix Agent", NotificationManager.IMPORTANCE_DEFAULT))
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            val events = try {
                // Redirects are not followed, so a 3xx reply gives a non-200 code and ends the run
                // quietly.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("Authorization", "Bearer $apiKey")
                if (connection.responseCode != 200) return@synchronized Result.success()
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                JSONObject(response).getJSONArray("events")
            } finally {
                connection.disconnect()
            }
            // Cancellations are gathered in a first pass, so a task_cancel later in the batch
            // still suppresses earlier events for the same run.
            val cancelledTasks = (0 until events.length())
                .map(events::getJSONObject)
                .filter { it.optString("kind") == "task_cancel" }
                .map { it.optString("run_id") }
                .toSet()
            cancelledTasks.forEach { cancelTaskNotifications(applicationContext, it) }
            val statePreferences = applicationContext.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
            for (index in 0 until events.length()) {
                // Stops before each event if the work was stopped or the stored endpoint or key no
                // longer match the ones used for this fetch.
                if (isStopped || preferences.getString("key", null) != apiKey || preferences.getString("endpoint", null) != endpoint) return@synchronized Result.success()
                val event = events.getJSONObject(index)
                // A blank dedup_key falls back to event_id; a missing event_id throws and ends the
                // run through the outer catch.
                val dedupKey = event.optString("dedup_key").ifBlank { event.getString("event_id") }
                val eventId = event.getString("event_id")
                val taskId = event.getString("run_id")
                // Runs with other ids are skipped without being acknowledged, since the id is
                // embedded in a URI and a notification tag.
                if (!Regex("[A-Za-z0-9_-]{1,128}").matches(taskId)) continue
                val kind = event.getString("kind")
                if (taskId in cancelledTasks || statePreferences.getBoolean("cancelled:$taskId", false)) manager.cancel("hybrid-task:$taskId", 0)
                // The seen flag stops re-notifying an event whose earlier acknowledgement failed
                // and which the server sends again.
                if (!preferences.getBoolean("seen:$dedupKey", false)) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("priritix-agent://task/?task_id=$taskId"), applicationContext, MainActivity::class.java)
                    // The request code comes from the dedup key, so separate events get separate
                    // pending intents.
                    val pendingIntent = PendingIntent.getActivity(applicationContext, dedupKey.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                    // Unknown kinds yield null, so nothing is shown, yet the event is still marked
                    // seen and acknowledged.
                    val body = when (kind) {
                        "task_waiting_user", "waiting_user", "waiting_device" -> applicationContext.getString(R.string.hybrid_waiting)
                        "task_completed" -> applicationContext.getString(R.string.hybrid_completed)
                        "task_failed" -> applicationContext.getString(R.string.hybrid_failed)
                        else -> null
                    }
                    synchronized(deliveryLock) {
                        if (body != null && !statePreferences.getBoolean("cancelled:$taskId", false)) {
                            // Tag plus id 0 means a newer event for the same task replaces the
                            // older notification.
                            val tag = "hybrid-task:$taskId"
                            val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                                .setSmallIcon(android.R.drawable.ic_dialog_info)
                                .setContentTitle("PririTix Agent").setContentText(body).setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setOnlyAlertOnce(true)
                                .addExtras(Bundle().apply {
                                    // These extras let cancelTaskNotifications find a notification
                                    // by run and kind.
                                    putString(RUN_EXTRA, taskId)
                                    putString(KIND_EXTRA, kind)
                                })
                            manager.notify(tag, 0, builder.build())
                        }
                    }
                    preferences.edit().putBoolean("seen:$dedupKey", true).commit()
                }
                // Each event is acknowledged by its own request, whether or not a notification was
                // posted.
                val readConnection = URL("$endpoint/read").openConnection() as HttpURLConnection
                try {
                    readConnection.instanceFollowRedirects = false
                    readConnection.connectTimeout = 15_000
                    readConnection.readTimeout = 15_000
                    readConnection.requestMethod = "POST"
                    readConnection.doOutput = true
                    readConnection.setRequestProperty("Authorization", "Bearer $apiKey")
                    readConnection.setRequestProperty("Content-Type", "application/json")
                    readConnection.outputStream.use { it.write(JSONObject().put("events", JSONArray().put(eventId)).toString().toByteArray()) }
                    // Reading the code makes the request complete; its value is ignored.
                    readConnection.responseCode
                } finally {
                    readConnection.disconnect()
                }
            }
        } catch (error: Exception) {
            // Failures report success, so WorkManager does not retry this run.
            return Result.success()
        }
        Result.success()
    }

    companion object {
        private const val POLL_INTERVAL_MS = 30_000L
        private const val CHANNEL_ID = "hybrid-task"
        private const val RUN_EXTRA = "priritix_hybrid_run_id"
        private const val KIND_EXTRA = "priritix_hybrid_kind"
        /**
         * Plain preferences, separate from the encrypted file, shared with
         * cancelTaskNotifications.
         */
        private const val STATE_PREFS = "hybrid-notification-state"
        private val notificationLock = Any()
        private val deliveryLock = Any()
        /** The endpoint and key to poll, the next poll's time and the events seen, kept encrypted. */
        internal fun preferences(context: Context): SharedPreferences {
            val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            return EncryptedSharedPreferences.create(
                context, "hybrid-notifications", key, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
        /**
         * The cancel flag is stored first, so later polls also suppress the task. Only active
         * notifications whose kind is in the set are removed, so a completed or failed notice for
         * that run stays.
         */
        fun cancelTaskNotifications(context: Context, taskId: String) = synchronized(deliveryLock) {
            if (!Regex("[A-Za-z0-9_-]{1,128}").matches(taskId)) return@synchronized
            context.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("cancelled:$taskId", true).apply()
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.activeNotifications.filter {
                it.notification.extras.getString(RUN_EXTRA) == taskId &&
                    it.notification.extras.getString(KIND_EXTRA) in setOf(
                    "task_cancel", "server_handoff", "waiting_device", "waiting_user", "task_waiting_user",
                )
            }.forEach { manager.cancel(it.tag, it.id) }
        }
    }
}
