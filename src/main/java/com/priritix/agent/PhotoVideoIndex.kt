/*
 * Caches per-video frame embeddings on disk and scores them against a query vector. index samples
 * frame offsets from times, embeds each frame through the runtime and appends it to a JSON file
 * whose name hashes the asset id, modification time and revision; read loads that file or falls
 * back to an empty frames array. best scans the cached frames for the top dot product, complete
 * reports the stored flag, and reconcile removes files matching none of the given assets. Cache
 * writes happen under PhotoSemanticJobService.cacheLock, through a temp file renamed over the
 * target.
 */
package com.priritix.agent

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object PhotoVideoIndex {
    // Hash of the model revision and each asset's id and modification time.
    fun scopeKey(assets: List<PhotoMediaStore.Asset>, revision: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(revision.toByteArray())
        assets.forEach { digest.update("|${it.id}:${it.modified}".toByteArray()) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
    fun times(duration: Double): List<Double> {
        if (!duration.isFinite() || duration <= 0.0) return emptyList()
        // Offsets are at least 5 s apart and capped at 24: 60 s gives step 5 and offsets 0 to 55,
        // while 240 s gives step 10 and exactly 24 offsets.
        val step = maxOf(5.0, duration / 24)
        val result = ArrayList<Double>()
        var time = 0.0
        while (time < duration && result.size < 24) {
            result += time
            time += step
        }
        // The end offset is appended only below the cap, so 60 s ends with 59.999 for 13 offsets;
        // 0.0005 s clamps to 0 and repeats the first offset.
        if (result.size < 24) result += (duration - 0.001).coerceAtLeast(0.0)
        // Short clips can yield the same offset twice; keep each only once.
        return result.distinct()
    }
    private fun file(context: Context, id: Long, modified: Long, revision: String): File {
        // Index revision is part of the hashed cache filename.
        val digest = MessageDigest.getInstance("SHA-256")
        val name = "$id|$modified|$revision".toByteArray()
        val hex = digest.digest(name).joinToString("") { "%02x".format(it) }
        return File(context.cacheDir, "priritix-photo-index/video/$hex.json")
    }
    /**
     * A missing, unparseable or frameless file yields a fresh object with no complete flag, so
     * indexing restarts rather than failing.
     */
    private fun read(context: Context, id: Long, modified: Long, revision: String) =
        runCatching { JSONObject(file(context, id, modified, revision).readText()) }
            .getOrNull()
            ?.takeIf { it.optJSONArray("frames") != null }
            ?: JSONObject().put("frames", JSONArray())
    fun complete(context: Context, id: Long, modified: Long, revision: String): Boolean =
        read(context, id, modified, revision).optBoolean("complete")
    fun reconcile(context: Context, assets: List<PhotoMediaStore.Asset>, revision: String) {
        // Delete cached video files that belong to none of the given assets.
        val keys = assets.map { file(context, it.id, it.modified, revision).name }.toSet()
        context.cacheDir.resolve("priritix-photo-index/video").listFiles()
            .orEmpty().filterNot { it.name in keys }.forEach { it.delete() }
    }
    // Highest dot-product score among the cached frames, paired with its time.
    fun best(
        context: Context, id: Long, modified: Long,
        revision: String, query: FloatArray
    ): Pair<Double, Double>? {
        val frames = read(context, id, modified, revision).optJSONArray("frames") ?: return null
        var result: Pair<Double, Double>? = null
        for (index in 0 until frames.length()) {
            val frame = frames.optJSONObject(index) ?: continue
            val vector = frame.optJSONArray("vector") ?: continue
            if (vector.length() != query.size) continue
            // Missing vector entries count as 0.
            val score = query.indices.sumOf { query[it] * vector.optDouble(it, 0.0) }
            val time = frame.optDouble("time", -1.0)
            // Frames with a wrong-length vector, non-finite score or missing or negative time are
            // skipped, so null means no usable frame.
            if (score.isFinite() && time.isFinite() && time >= 0 &&
                (result == null || score > result.first)) result = score.coerceIn(-1.0, 1.0) to time
        }
        return result
    }
    // Resumable indexing: frames already cached are skipped.
    fun index(
        context: Context, asset: PhotoMediaStore.Asset, revision: String,
        runtime: PhotoModelRuntime, deadline: Long, shouldStop: () -> Boolean
    ): Boolean {
        val (id, modified, uri) = asset
        val root = read(context, id, modified, revision)
        if (root.optBoolean("complete")) return true
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val duration = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toDoubleOrNull()?.div(1000) ?: return false
            val saved = root.getJSONArray("frames")
            // Exact double matching works because times recomputes identical offsets from the same
            // duration.
            val done = (0 until saved.length()).mapNotNull { saved.optJSONObject(it)?.optDouble("time") }.toSet()
            for (time in times(duration)) {
                if (time in done) continue
                if (shouldStop() || SystemClock.elapsedRealtime() >= deadline) return false
                // Scaled frames are only available from API 27.
                val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) retriever
                    .getScaledFrameAtTime(
                        (time * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST, 512, 512
                    ) else retriever.getFrameAtTime((time * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST)
                // Any failure returns false but keeps frames already written, so the next call
                // resumes from them.
                if (bitmap == null) return false
                val vector = try {
                    runtime.embedImage(bitmap)
                } finally { bitmap.recycle() }
                if (vector == null || vector.size != PhotoModelRuntime.DIMENSIONS ||
                    vector.any { it.isInfinite() || it.isNaN() }) return false
                // Recheck the asset in the same critical section that writes
                // the cache, so a changed file is not saved under the old name.
                synchronized(PhotoSemanticJobService.cacheLock) {
                    if (shouldStop()) return false
                    val current = PhotoMediaStore.find(context, id, true)
                    // A deleted or modified asset aborts the write, since its cache name would no
                    // longer match.
                    if (current == null || current.modified != modified) return false
                    saved.put(JSONObject().put("time", time)
                        .put("vector", JSONArray(vector.toList())))
                    // With a 60 s clip the flag turns true once 13 frames are saved.
                    root.put("complete", saved.length() == times(duration).size)
                    val target = file(context, id, modified, revision)
                    target.parentFile?.mkdirs()
                    // Writing to a temp file and renaming means readers never see half-written
                    // JSON.
                    val temp = File("${target.path}.tmp")
                    temp.writeText(root.toString())
                    if (!temp.renameTo(target)) {
                        temp.delete()
                        return false
                    }
                }
            }
            // True only when every offset is cached; an empty offset list counts as failure.
            return times(duration).isNotEmpty() && root.optBoolean("complete")
        } finally { retriever.release() }
    }
}
