package com.priritix.agent

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.PersistableBundle
import android.os.SystemClock
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the semantic photo index in the background for the model revision the module hands over:
 * one embedding for each visible image and the frame embeddings of each visible video.
 */
class PhotoSemanticJobService : JobService() {
    @Volatile
    private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        val revision = params.extras.getString(REVISION) ?: return false
        stopped = false
        Thread {
            val more = runCatching { build(revision) }.getOrDefault(false)
            if (!stopped) jobFinished(params, more)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        // What was saved so far stays cached, so the rescheduled job resumes from it.
        return true
    }

    /** Returns true when the time ran out with work left, so that the job runs again. */
    private fun build(revision: String): Boolean {
        val images = PhotoMediaStore.visibleAssets(this, false).orEmpty()
        val videos = PhotoMediaStore.visibleAssets(this, true).orEmpty()
        val scope = PhotoVideoIndex.scopeKey(images + videos, revision)
        val scopeFile = File(cacheDir, "priritix-photo-index/scope")
        // Nothing changed since the last complete pass.
        if (runCatching { scopeFile.readText() }.getOrNull() == scope) return false
        val runtime = PhotoModelRuntime.shared(this)
        if (!runtime.load()) return false
        val deadline = SystemClock.elapsedRealtime() + TIME_BUDGET_MS
        var complete = true
        for (image in images) {
            val target = imageFile(this, image.id, image.modified, revision)
            if (target.isFile) continue
            if (stopped) return false
            if (SystemClock.elapsedRealtime() >= deadline) return true
            val bitmap = decode(image)
            val vector = bitmap?.let { try { runtime.embedImage(it) } finally { it.recycle() } }
            if (vector == null) {
                complete = false
                continue
            }
            val saved = synchronized(cacheLock) {
                if (stopped) return false
                // As for videos: an image changed meanwhile is not saved under its old name.
                val current = PhotoMediaStore.find(this, image.id, false)
                (current?.modified == image.modified).also { same ->
                    if (same) write(target, JSONObject().put("vector", JSONArray(vector.toList())).toString())
                }
            }
            if (!saved) complete = false
        }
        synchronized(cacheLock) { PhotoVideoIndex.reconcile(this, videos, revision) }
        for (video in videos) {
            if (PhotoVideoIndex.index(this, video, revision, runtime, deadline) { stopped }) continue
            if (stopped) return false
            if (SystemClock.elapsedRealtime() >= deadline) return true
            complete = false
        }
        if (complete) synchronized(cacheLock) { write(scopeFile, scope) }
        return false
    }

    /** Decodes an image at the smallest power-of-two reduction that keeps both sides at 224 or more. */
    private fun decode(asset: PhotoMediaStore.Asset): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(asset.uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 224) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        contentResolver.openInputStream(asset.uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()

    private fun write(target: File, text: String) {
        target.parentFile?.mkdirs()
        // Written to a temporary name and renamed, so a reader never sees a half-written file.
        val temp = File("${target.path}.tmp")
        temp.writeText(text)
        if (!temp.renameTo(target)) temp.delete()
    }

    companion object {
        const val ID = 1297635155
        const val REVISION = "revision"
        private const val TIME_BUDGET_MS = 8 * 60 * 1000L

        /** Held while the index cache is written or removed. */
        val cacheLock = Any()

        /** The cached embedding of one image, named by its id, modification time and the revision. */
        private fun imageFile(context: Context, id: Long, modified: Long, revision: String): File {
            val digest = MessageDigest.getInstance("SHA-256").digest("$id|$modified|$revision".toByteArray())
            return File(context.cacheDir, "priritix-photo-index/image/${digest.joinToString("", transform = PhotoAssetDigestHexFormatter)}.json")
        }

        fun schedule(context: Context, revision: String): Boolean {
            val job = JobInfo.Builder(ID, ComponentName(context, PhotoSemanticJobService::class.java))
                .setExtras(PersistableBundle().apply { putString(REVISION, revision) })
                .setRequiresBatteryNotLow(true)
                .build()
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS
        }
    }
}
