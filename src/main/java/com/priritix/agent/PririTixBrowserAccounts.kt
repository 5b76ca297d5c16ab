/*
 * Manages browser account directories under the app's no-backup storage. Each directory is named
 * by a lowercase UUID and holds an identity.json record with an id, a name and optional default
 * and deleting flags. Listing, creating, ensuring a default and marking a deletion all run inside
 * withStartupLock, which serializes callers within the process with a fair mutex and across
 * processes with a file lock on browser-process/startup.lock. Records are written to identity.tmp
 * and then renamed over identity.json, so the record is never rewritten in place. delete also
 * holds a per-account lock file, so a second concurrent delete is refused as busy.
 */
package com.priritix.agent

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

object PririTixBrowserAccounts {
    /**
     * Matches only the lowercase hyphenated UUID form that UUID.randomUUID().toString() produces,
     * so an accepted id has no path separators and File(root, id) stays one level below root.
     */
    private val identifier =
        Regex("^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$")
    /**
     * Fair, so waiting threads get the mutex in arrival order.
     */
    private val startupMutex = ReentrantLock(true)

    /**
     * Creates the directory when it is absent and fails only if it neither exists nor can be made;
     * it is returned canonical so the path comparisons in registered run against resolved paths.
     */
    fun root(context: Context): File = File(context.noBackupFilesDir, "browser-accounts")
        .apply {
            check(mkdirs() || isDirectory)
        }.canonicalFile

    fun registered(context: Context, id: String, allowDeleting: Boolean = false): File {
        require(identifier.matches(id)) { "browser_account_invalid" }
        val directory = File(root(context), id)
        // Because root is already canonical, canonical equals absolute only when the account entry
        // is not itself a symbolic link, so a linked directory is reported as missing.
        check(directory.canonicalFile == directory.absoluteFile && directory.isDirectory) {
            "browser_account_missing"
        }
        // Throws if identity.json is absent or not valid JSON, so a directory without a readable
        // record is never treated as an account.
        val record = JSONObject(File(directory, "identity.json").readText())
        // The stored id must match the directory name, and an account flagged deleting is hidden
        // unless the caller opts in.
        check(
            record.getString("id") == id &&
                (allowDeleting || !record.optBoolean("deleting")),
        ) {
            "browser_account_missing"
        }
        return directory
    }

    /**
     * Returns a JSON array string ordered by directory name; it skips any directory that fails
     * registration instead of failing the whole list.
     */
    fun list(context: Context): String = withStartupLock(context) {
        JSONArray().apply {
            root(context).listFiles().orEmpty()
                .filter { identifier.matches(it.name) && it.isDirectory }
                .sortedBy(File::getName)
                .forEach { directory ->
                    val record = runCatching {
                        // Accounts flagged deleting are still listed, with that flag set, so a
                        // delete that stopped partway stays visible.
                        JSONObject(File(registered(context, directory.name, true), "identity.json").readText())
                    }.getOrNull() ?: return@forEach
                    put(
                        JSONObject()
                            .put("id", directory.name)
                            .put("name", record.getString("name"))
                            .put("deleting", record.optBoolean("deleting"))
                            .put("default", record.optBoolean("default")),
                    )
                }
        }.toString()
    }

    /**
     * Returns the first registered, non-deleting record marked default, in name order; otherwise
     * it creates a default named Browser. The scan and the creation share one lock hold, so two
     * concurrent callers cannot both create a default.
     */
    fun ensureDefault(context: Context): String = withStartupLock(context) {
        root(context).listFiles().orEmpty()
            .filter { identifier.matches(it.name) && it.isDirectory }
            .sortedBy(File::getName)
            .firstNotNullOfOrNull { directory ->
                val record = runCatching {
                    JSONObject(File(registered(context, directory.name), "identity.json").readText())
                }.getOrNull() ?: return@firstNotNullOfOrNull null
                record.takeIf { it.optBoolean("default") }?.toString()
            }?.let { return@withStartupLock it }
        val id = UUID.randomUUID().toString()
        val directory = File(root(context), id)
        // mkdir fails if the directory already exists, so an existing account is never
        // overwritten.
        check(directory.mkdir()) { "browser_account_create_failed" }
        val record = JSONObject().put("id", id).put("name", "Browser").put("default", true)
        try {
            File(directory, "identity.tmp").apply {
                writeText(record.toString())
                check(renameTo(File(directory, "identity.json"))) { "browser_account_create_failed" }
            }
        } catch (exception: Exception) {
            // Removes the partly created directory so no account directory without identity.json
            // is left behind.
            directory.deleteRecursively()
            throw exception
        }
        record.toString()
    }

    fun create(context: Context, rawName: String): String {
        return withStartupLock(context) {
            val name = rawName.trim()
            // The name is trimmed before checking, so "  Work  " is stored as "Work"; an empty
            // name, one over 64 characters, or one with control characters is rejected.
            require(name.isNotEmpty() && name.length <= 64 && name.none(Char::isISOControl)) {
                "browser_account_name_invalid"
            }
            val id = UUID.randomUUID().toString()
            val directory = File(root(context), id)
            check(directory.mkdir()) { "browser_account_create_failed" }
            val record = JSONObject().put("id", id).put("name", name)
            try {
                File(directory, "identity.tmp").apply {
                    writeText(record.toString())
                    check(renameTo(File(directory, "identity.json"))) { "browser_account_create_failed" }
                }
            } catch (exception: Exception) {
                directory.deleteRecursively()
                throw exception
            }
            record.toString()
        }
    }

    fun delete(context: Context, id: String) {
        require(identifier.matches(id)) { "browser_account_invalid" }
        // The lock file sits beside the account directories; its ".lock" suffix fails the
        // identifier pattern, so list and ensureDefault never take it for an account.
        val lockFile = File(root(context), "$id.lock")
        RandomAccessFile(lockFile, "rw").use { lockedFile ->
            val lock = runCatching { lockedFile.channel.tryLock() }.getOrNull()
            checkNotNull(lock) { "browser_account_busy" }
            lock.use {
                // Mark the account as being deleted before removing its files.
                val directory = withStartupLock(context) {
                    registered(context, id, allowDeleting = true).also { directory ->
                        val record = JSONObject(File(directory, "identity.json").readText())
                            .put("deleting", true)
                        File(directory, "identity.tmp").apply {
                            writeText(record.toString())
                            check(renameTo(File(directory, "identity.json"))) {
                                "browser_account_delete_failed"
                            }
                        }
                    }
                }
                val identity = File(directory, "identity.json")
                // Bottom-up order removes files before their parent directories. identity.json is
                // kept until last so the directory stays recognizable as an account if a step
                // fails.
                directory.walkBottomUp()
                    .filter { it != directory && it != identity }
                    .forEach { target ->
                        val canonicalTarget = target.canonicalPath
                        // A symbolic link, or any entry that resolves outside the account
                        // directory, aborts the delete rather than being followed; the account
                        // then stays marked deleting.
                        check(
                            canonicalTarget == target.absolutePath &&
                                canonicalTarget.startsWith(directory.canonicalPath + File.separator),
                        ) { "browser_account_path_invalid" }
                        check(target.delete()) { "browser_account_delete_failed" }
                    }
                val saved = identity.readText()
                check(identity.delete()) { "browser_account_delete_failed" }
                // If the directory cannot be removed, the saved record, which still carries the
                // deleting flag, is written back before the failure is thrown.
                if (!directory.delete() || directory.exists()) {
                    check(directory.canonicalFile == directory.absoluteFile && directory.isDirectory) {
                        "browser_account_path_invalid"
                    }
                    // Restore the identity so the leftover directory stays registered.
                    identity.writeText(saved)
                    throw IllegalStateException("browser_account_delete_failed")
                }
            }
        }
        // Runs after the per-account file lock and its file are closed; deleting the lock file
        // under the startup lock keeps this step serialized with the other locked operations.
        withStartupLock(context) {
            check(lockFile.delete() || !lockFile.exists()) { "browser_account_delete_failed" }
        }
    }

    /**
     * Picks what a worker starts with for the account (its registered directory, where the
     * worker's WebView data lives, or none without an account), lets prepare turn it into the
     * profile to start and hands that to commit. Runs under the startup lock.
     */
    internal fun <T> selectStartingForAccount(
        context: Context,
        accountId: String?,
        prepare: (File?) -> T,
        commit: (T) -> Unit,
    ) = commit(prepare(accountId?.let { registered(context, it) }))

    /**
     * The profile a worker signs in with: the account's directory, which must still be a plain
     * directory, or none for a session without an account.
     */
    internal fun authProfileForStarting(context: Context, accountDirectory: File?): File? = accountDirectory?.also {
        // Re-checked at start time because the directory chosen earlier may since have been
        // removed or replaced by a link.
        check(it.canonicalFile == it.absoluteFile && it.isDirectory) { "browser_account_missing" }
    }

    // Runs the action holding both the in-process mutex and the cross-process startup file lock.
    internal fun <T> withStartupLock(
        context: Context,
        deadlineElapsedRealtime: Long = Long.MAX_VALUE,
        cancelled: AtomicBoolean? = null,
        action: () -> T,
    ): T {
        // Blocking waits are refused on the main thread.
        check(Looper.myLooper() != Looper.getMainLooper()) { "browser_worker_busy" }
        // Nested calls are refused. A second tryLock on startup.lock from the same JVM would throw
        // instead of waiting.
        check(!startupMutex.isHeldByCurrentThread) { "browser_worker_busy" }
        var mutexHeld = false
        try {
            if (Thread.currentThread().isInterrupted) throw InterruptedException("browser_worker_busy")
            // With the default deadline of Long.MAX_VALUE the wait is effectively unbounded, and
            // only cancellation or interruption ends it.
            val waitMillis = deadlineElapsedRealtime - SystemClock.elapsedRealtime()
            if (cancelled?.get() == true || waitMillis <= 0) error("browser_worker_busy")
            while (!mutexHeld) {
                if (cancelled?.get() == true || SystemClock.elapsedRealtime() >= deadlineElapsedRealtime) {
                    throw IllegalStateException("browser_worker_busy")
                }
                // Each attempt waits at most 50 ms so cancellation and the deadline are rechecked;
                // with 30 ms left, it waits 30.
                mutexHeld = startupMutex.tryLock(
                    minOf(50L, deadlineElapsedRealtime - SystemClock.elapsedRealtime()),
                    TimeUnit.MILLISECONDS,
                )
            }
            if (cancelled?.get() == true || SystemClock.elapsedRealtime() >= deadlineElapsedRealtime) {
                error("browser_worker_busy")
            }
            val startupDirectory = File(context.noBackupFilesDir, "browser-process")
                .apply { check(mkdirs() || isDirectory) }
                .canonicalFile
            RandomAccessFile(File(startupDirectory, "startup.lock"), "rw").use { file ->
                var processLock: FileLock? = null
                while (processLock == null) {
                    if (Thread.currentThread().isInterrupted) {
                        throw InterruptedException("browser_worker_busy")
                    }
                    if (cancelled?.get() == true || SystemClock.elapsedRealtime() >= deadlineElapsedRealtime) {
                        error("browser_worker_busy")
                    }
                    processLock = file.channel.tryLock()
                    if (processLock == null) {
                        val processWait = deadlineElapsedRealtime - SystemClock.elapsedRealtime()
                        if (cancelled?.get() == true || processWait <= 0) error("browser_worker_busy")
                        // Polls the file lock every 10 ms at most, or for less when the deadline
                        // is nearer.
                        Thread.sleep(minOf(10L, processWait))
                    }
                }
                processLock.use {
                    if (Thread.currentThread().isInterrupted) {
                        throw InterruptedException("browser_worker_busy")
                    }
                    if (cancelled?.get() == true || SystemClock.elapsedRealtime() >= deadlineElapsedRealtime) {
                        error("browser_worker_busy")
                    }
                    // The action's result is returned from inside use, so the file lock is
                    // released and the file closed before the mutex is unlocked in finally.
                    return action()
                }
            }
        } catch (exception: InterruptedException) {
            // Restores the interrupt status, since the sleep and the timed tryLock clear it when
            // they throw.
            Thread.currentThread().interrupt()
            throw exception
        } finally {
            // Unlocks only if this call actually acquired the mutex.
            if (mutexHeld) startupMutex.unlock()
        }
    }
}
