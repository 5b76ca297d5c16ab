/*
 * Prepares and publishes the startup record for a new browser session. It registers the account if
 * one is given. For each leftover lease file, it waits for that worker to release the lock,
 * deletes the stale session's directory and upload snapshots, and removes the lease. The record is
 * written to a temporary file and renamed to startup.json, but only if startup is neither
 * cancelled nor past its deadline. Each step name is stored in phase before the step runs, so
 * whoever holds that shared reference can tell which step threw.
 */
package com.priritix.agent

import android.os.SystemClock
import android.provider.Settings
import com.priritix.agent.PririTixBrowserProcessSession.Session
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class OpenStartupCommit(
    private val phase: Ref.ObjectRef<String>,
    private val accountId: String?,
    private val session: PririTixBrowserProcessSession,
    private val owner: Session,
) : () -> Unit {
    override fun invoke() {
        phase.element = "account_identity"
        accountId?.let {
            PririTixBrowserAccounts.registered(
                session.context,
                it
            )
        }
        // startup.lock is excluded, and every other .lock file in the root is treated as a worker
        // lease.
        val previousLeases = session.root.listFiles().orEmpty().filter {
            it.name.endsWith(".lock") && it.name != "startup.lock"
        }
        previousLeases.forEach { lease ->
            check(!owner.startupCancelled.get()) { "startup_expired" }
            phase.element = "previous_worker_lease"
            RandomAccessFile(lease, "rw").use { file ->
                // Wait until the previous worker releases its lease.
                var lock: FileLock? = null
                // Polls every 20 ms and is bounded only by cancellation, which is rechecked each
                // round, so a cancelled startup stops with startup_expired.
                while (lock == null) {
                    if (owner.startupCancelled.get()) error("startup_expired")
                    lock = file.channel.tryLock()
                    if (lock == null) {
                        Thread.sleep(20)
                    }
                }
                lock.use {
                    phase.element = "previous_task_cleanup"
                    val staleSession = lease.name.removeSuffix(".lock")
                    // Only names of 36 lowercase hex digits or dashes get their directory and
                    // snapshots removed; other leases just lose their lock file below.
                    if (staleSession.matches(Regex("^[a-f0-9-]{36}$"))) {
                        session.removeOwnedDirectory(
                            File(
                                session.root,
                                staleSession
                            )
                        )
                        session.removeOwnedUploadSnapshots(staleSession)
                    }
                }
            }
            check(lease.delete() || !lease.exists()) { "browser_cleanup_incomplete" }
        }
        phase.element = "startup_commit"
        // Rechecked after the possibly long waits above; the deadline is compared against
        // elapsedRealtime, the time since boot.
        check(
            !owner.startupCancelled.get() &&
                    SystemClock.elapsedRealtime() < owner.startupDeadline
        ) { "startup_expired" }
        // account_id becomes JSON null when there is no account, claimed starts false, and boot is
        // -1 when the boot count setting is missing.
        val record = JSONObject()
            .put("session", owner.id)
            .put("token", owner.token)
            .put("protocol", 1)
            .put("account_id", accountId ?: JSONObject.NULL)
            .put("deadline", owner.startupDeadline)
            .put("claimed", false)
            .put(
                "boot", Settings.Global.getInt(
                    session.context
                        .contentResolver, Settings.Global.BOOT_COUNT, -1
                )
            )
            .toString()
        // Writing to startup.tmp and then renaming means startup.json appears only after the whole
        // record is written. A failed rename throws browser_startup_commit_failed.
        val startupTemporary = File(session.root, "startup.tmp")
        startupTemporary.writeText(record)
        check(
            startupTemporary.renameTo(
                File(
                    session.root,
                    "startup.json"
                )
            )
        ) { "browser_startup_commit_failed" }
    }
}
