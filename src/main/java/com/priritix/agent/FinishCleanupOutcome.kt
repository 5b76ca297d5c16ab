/*
 * Tears down one finished browser session's files and logs a summary. Startup records are removed
 * only when they name this session. The session's lease is then locked, so its directory and
 * upload snapshots are deleted only while no live worker holds it. Leftover lease and failure
 * files go next, and any step that cannot finish throws. The Int returned is whatever Log.i
 * returns.
 */
package com.priritix.agent

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import org.json.JSONObject

internal class FinishCleanupOutcome(
    private val session: PririTixBrowserProcessSession,
    private val sessionId: String,
) : () -> Int {
    override fun invoke(): Int {
        val startup = File(session.root, "startup.json")
        // A malformed or unreadable record counts as not matching, so a corrupt record or another
        // session's record is left in place.
        if (startup.exists() && runCatching {
                JSONObject(startup.readText()).optString("session") == sessionId
            }.getOrElse { false }) {
            check(startup.delete()) { "browser_cleanup_incomplete" }
        }
        val startupTemporary = File(session.root, "startup.tmp")
        if (startupTemporary.exists() && runCatching {
                JSONObject(startupTemporary.readText()).optString("session") == sessionId
            }.getOrElse { false }) {
            check(startupTemporary.delete()) { "browser_cleanup_incomplete" }
        }

        // Opening with "rw" creates the lease file if missing. tryLock returns null while another
        // process holds the lock, so cleanup stops instead of deleting a directory that a worker
        // still uses.
        RandomAccessFile(File(session.root, "$sessionId.lock"), "rw").use { file ->
            val lock = file.channel.tryLock()
                ?: error("browser_worker_still_alive")
            lock.use {
                session.removeOwnedDirectory(File(session.root, sessionId))
                session.removeOwnedUploadSnapshots(sessionId)
            }
        }
        val lease = File(session.root, "$sessionId.lock")
        // This passes if the delete worked or the file was already gone. It runs only after the
        // lock is released and the file is closed.
        check(lease.delete() || !lease.exists()) { "browser_cleanup_incomplete" }
        val failure = File(session.root, "failure-$sessionId.json")
        check(failure.delete() || !failure.exists()) { "browser_cleanup_incomplete" }
        val failureTemporary = File(session.root, "failure-$sessionId.tmp")
        check(failureTemporary.delete() || !failureTemporary.exists()) { "browser_cleanup_incomplete" }
        check(!File(session.root, sessionId).exists()) { "browser_cleanup_incomplete" }
        // The first six digest bytes become a 12-character hex tag, so the log never carries the
        // raw session id.
        val sessionHash = MessageDigest.getInstance("SHA-256")
            .digest(sessionId.toByteArray())
            .take(6)
            .joinToString("") { "%02x".format(it) }
        // Counts the session directories still present, named by exactly 36 lowercase hex digits
        // or dashes; a null listing counts as 0.
        val remainingCount = session.root.listFiles().orEmpty().count { candidate ->
            candidate.isDirectory && candidate.name.matches(Regex("^[a-f0-9-]{36}$"))
        }
        return Log.i(
            "PririTixBrowserCleanup",
            JSONObject()
                .put("sessionHash", sessionHash)
                .put("binderDetached", true)
                .put("leaseReleased", true)
                .put("rootAbsent", true)
                .put("remainingCount", remainingCount)
                .toString()
        )
    }
}
