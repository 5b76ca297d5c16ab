/*
 * Records a stop request for a task id in a queue kept in encrypted shared preferences, then tries
 * to deliver it at once and also through WorkManager. The companion lazily builds one shared
 * PririTixHybridStop whose storage is a single JSON string under the "queue" key. stop() persists
 * the id before calling dispatch(), so both delivery paths find the entry. resume() re-dispatches
 * entries that are still pending, and the worker's doWork() tells WorkManager whether to retry.
 */
package com.priritix.agent

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PririTixHybridStopWorker(
  context: Context,
  parameters: WorkerParameters,
) : Worker(context, parameters) {
  /**
   * A missing task_id ends the work as success because there is nothing to send; a false send or
   * any exception returns retry, so WorkManager reschedules it with the exponential backoff set in
   * dispatch().
   */
  override fun doWork(): Result = inputData.getString("task_id")?.let {
    try { if (queue(applicationContext).send(it)) Result.success() else Result.retry() } catch (e: Exception) { Result.retry() }
  } ?: Result.success()

  companion object {
    // Cached pool threads are created on demand and marked as daemons, so idle send threads do not
    // keep the process alive.
    private val immediate = Executors.newCachedThreadPool { Thread(it, "PririTixHybridStop").apply { isDaemon = true } }
    private var queue: PririTixHybridStop? = null
    // Synchronized so concurrent first callers build only one instance; if key or preference
    // creation throws, the field stays null and the next call tries again.
    @Synchronized
    @Throws(IOException::class, GeneralSecurityException::class)
    internal fun queue(context: Context): PririTixHybridStop {
      queue?.let { return it }
      val app = context.applicationContext
      val key = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
      val encrypted = EncryptedSharedPreferences.create(
        app,
        "hybrid-stops",
        key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
      )
      return PririTixHybridStop(
        object : PririTixHybridStop.Storage {
          // An empty store reads as "{}".
          override fun read(): String = encrypted.getString("queue", "{}") ?: "{}"
          override fun write(value: String) {
            // commit() writes synchronously, and check turns a failed write into an
            // IllegalStateException so the caller sees the failure instead of silently losing
            // queue state.
            check(encrypted.edit().putString("queue", value).commit()) { "hybrid_stop_persist_failed" }
          }
        },
      ).also { queue = it }
    }
    fun stop(context: Context, taskId: String): Boolean {
      try {
        queue(context).enqueue(taskId)
      } catch (e: Exception) {
        // When enqueueing fails, nothing is dispatched and the caller gets false.
        return false
      }
      dispatch(context, taskId)
      return true
    }
    // Schedules a durable, network-bound retry and also attempts an immediate send.
    private fun dispatch(context: Context, taskId: String) {
      val app = context.applicationContext
      runCatching {
        // The unique name per task with KEEP means a repeated stop for an id whose work is still
        // pending does not replace or duplicate that work.
        WorkManager.getInstance(app).enqueueUniqueWork(
          "hybrid-stop:$taskId",
          ExistingWorkPolicy.KEEP,
          OneTimeWorkRequest.Builder(PririTixHybridStopWorker::class.java)
            .setInputData(Data.Builder().putString("task_id", taskId).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .build(),
        )
      }
      // Errors from the immediate send are swallowed; the scheduled work stays as the durable
      // path.
      runCatching { immediate.execute { runCatching { queue(app).send(taskId) } } }
    }
    // With a null taskId every pending entry is re-dispatched; otherwise only entries whose
    // task_id matches.
    fun resume(context: Context, taskId: String? = null) {
      runCatching {
        queue(context).pending().filter { taskId == null || it["task_id"] == taskId }.forEach {
          dispatch(context, it.getValue("task_id"))
        }
      }
    }
  }
}
