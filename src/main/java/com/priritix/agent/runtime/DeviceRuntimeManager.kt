/*
 * Starts and holds the connection to a privileged helper process. activate, or
 * prepareUsbActivation for an outside shell, calls prepareStart, which stores a one-time nonce and
 * a mode and returns an app_process command. The helper then calls attach through the provider
 * with that nonce, which completes the attached future that activate waits on. From then on,
 * service and authority (the nonce) are the credentials every helper call carries. drop() clears
 * them and bumps session, so health results taken under an older session are rejected. Activation,
 * health checks and device actions each have their own single-thread executor, so calls of one
 * kind run in order while different kinds overlap.
 */
package com.priritix.agent.runtime

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import com.priritix.agent.runtime.adb.AdbClient
import com.priritix.agent.runtime.adb.AdbKey
import com.priritix.agent.runtime.adb.AdbPairingClient
import com.priritix.agent.runtime.adb.AdbServiceDiscovery
import com.priritix.agent.runtime.adb.PreferenceAdbKeyStore
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

/**
 * The app's side of the device runtime: starts the privileged process (wireless debugging through
 * the app's own adb client, a computer over USB, or root), takes its binder when it attaches
 * through DeviceRuntimeProvider, and holds the device service client the device actions call.
 */
object DeviceRuntimeManager {
    /** One pairing flow's activation; a cancelled one stops before it connects. */
    class PairingAttempt {
        /**
         * Written by cancelPairing from another thread. The activation thread reads it at two
         * checkpoints: after pairing and after the connect port is known.
         */
        @Volatile var cancelled = false
    }

    private const val PREFS = "priritix_device_runtime"
    private const val WIRELESS_RESTORE = "wireless_restore"
    private const val CONNECT_SERVICE = "_adb-tls-connect._tcp."
    /**
     * Discovery gives up after 5 s and yields null. Attach must arrive within 10 s of the start
     * command. Each device action asks for a 30 s lease.
     */
    private const val DISCOVERY_MS = 5_000L
    private const val ATTACH_MS = 10_000L
    private const val LEASE_MS = 30_000L
    /**
     * Main class that app_process runs, with the app's own APK as the classpath.
     */
    private const val STARTER = "com.priritix.agent.runtime.DeviceRuntimeStarter"

    private lateinit var context: Context
    /**
     * Separate threads mean a slow activation never blocks health checks or device actions.
     */
    private val activation = Executors.newSingleThreadExecutor()
    private val health = Executors.newSingleThreadExecutor()
    private val actions = Executors.newSingleThreadExecutor()
    /** The helper exits when this token dies, that is with the app. */
    private val clientToken = Binder()
    /**
     * Generation counter bumped by attach and drop. refreshStatus compares it before and after its
     * call to detect a helper that was replaced.
     */
    private val session = AtomicLong()
    @Volatile private var service: IPririTixDeviceService? = null
    @Volatile private var authority: String? = null
    /**
     * Set by prepareStart and cleared by the first attach, whether that attach matches or not.
     */
    @Volatile private var pendingNonce: String? = null
    @Volatile private var pendingMode: String? = null
    /**
     * Replaced by every prepareStart, so activate waits for the attach that belongs to its own
     * command.
     */
    @Volatile private var attached = CompletableFuture<Unit>()
    @Volatile private var mode: String? = null
    @Volatile private var reason = "runtime_inactive"
    @Volatile private var lastHealth: Bundle? = null
    @Volatile private var notice: String? = null

    /** Binds the manager to the app; a new application (a new process) starts from nothing. */
    @Synchronized
    fun initialize(context: Context) {
        val app = context.applicationContext ?: context
        // The same application object means the same process, so repeated calls from each onCreate
        // change nothing.
        if (this::context.isInitialized && this.context === app) return
        this.context = app
        // A different application resets the binder, nonce, mode and reasons. pendingMode and the
        // attached future are left for the next prepareStart.
        drop()
        pendingNonce = null
        mode = null
        reason = "runtime_inactive"
        notice = null
    }

    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Wireless debugging came with Android 11. */
    fun hasKnownMissingWirelessDebugging(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.R

    fun canRestoreWirelessOnBoot(): Boolean =
        !hasKnownMissingWirelessDebugging() && prefs().getBoolean(WIRELESS_RESTORE, false)

    /**
     * The path is passed to the helper in the start command and read back by status(). The
     * external cache is used when present, otherwise the internal cache.
     */
    private fun diagnosticsFile() = File(context.externalCacheDir ?: context.cacheDir, "device-runtime.tsv")

    fun status(): Bundle {
        // Liveness comes from the binder itself. The granted and ready flags come from the last
        // health result and only count while the binder is alive, so a dead binder with cached
        // ready health reports all false.
        val alive = service?.asBinder()?.isBinderAlive == true
        val granted = alive && lastHealth?.getBoolean("granted") == true
        return Bundle().apply {
            putBoolean("available", alive)
            putBoolean("binder_alive", alive)
            putBoolean("permission_granted", granted)
            putBoolean("granted", granted)
            putBoolean("execution_ready", granted && lastHealth?.getBoolean("execution_ready") == true)
            putString("reason_code", reason)
            putString("mode", mode)
            putBoolean("wireless_restore", canRestoreWirelessOnBoot())
            notice?.let { putString("pairing_notice", it) }
            putBundle("diagnostics", DeviceRuntimeDiagnostics.read(diagnosticsFile().takeIf(File::exists)))
        }
    }

    /** Asks the helper for its health; fails with runtime_session_changed when it was replaced meanwhile. */
    fun refreshStatus(): CompletableFuture<Bundle> {
        val current = session.get()
        return CompletableFuture.supplyAsync({
            val client = service
            if (client != null) {
                val checked = runCatching { client.healthCheck(authority) }.getOrNull()
                // If a helper attached or was dropped during healthCheck, this throws and the old
                // result is not stored against the new session. The returned future then fails.
                check(session.get() == current) { "runtime_session_changed" }
                // A health check that throws or returns null counts as a dead helper and drops it.
                if (checked == null) {
                    drop()
                    reason = "runtime_health_failed"
                } else {
                    lastHealth = checked
                    reason = checked.getString("reason_code") ?: "runtime_health_failed"
                }
            }
            status()
        }, health)
    }

    fun openActivation(isCurrent: () -> Boolean): CompletableFuture<Bundle?> {
        // Completes with null when isCurrent() is false, with status plus opened=true when the
        // activity starts, and exceptionally when startActivity throws.
        val opened = CompletableFuture<Bundle?>()
        // The check and the start both run on the main looper. NEW_TASK is required because
        // context is the application context.
        Handler(Looper.getMainLooper()).post {
            if (!isCurrent()) {
                opened.complete(null)
                return@post
            }
            runCatching {
                context.startActivity(
                    Intent(context, DeviceActivationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.onSuccess { opened.complete(status().apply { putBoolean("opened", true) }) }
                .onFailure(opened::completeExceptionally)
        }
        return opened
    }

    /**
     * Starts the runtime: with root, or over wireless debugging (pairing first when a code is
     * given, then the connect port, found when not given). A healthy runtime is kept as it is.
     */
    fun activate(
        pairingPort: Int?,
        pairingCode: String?,
        connectPort: Int?,
        root: Boolean,
        attempt: PairingAttempt? = null,
        maintainAfterPairing: Boolean = false,
        bootRestore: Boolean = false,
        finished: (Result<*>) -> Unit,
    ) {
        activation.execute {
            val result = runCatching {
                // Only a plain wireless start, with no root and no code, can return early on an
                // already ready helper. Giving a code always pairs again.
                if (!root && pairingCode == null && healthy()) return@runCatching status()
                if (root) {
                    val command = prepareStart("root")
                    try {
                        // exec only launches su. A root start that never reaches attach surfaces
                        // as runtime_start_timeout below.
                        Runtime.getRuntime().exec(arrayOf("su", "-c", command))
                    } catch (error: IOException) {
                        throw IllegalStateException("root_unavailable", error)
                    }
                } else {
                    check(!hasKnownMissingWirelessDebugging()) { "wireless_debugging_unavailable" }
                    val key = AdbKey(PreferenceAdbKeyStore(prefs()), "priritix@${Build.MODEL}")
                    // Pairing and connecting both target this device's own adb daemon on loopback,
                    // using the same key.
                    val host = InetAddress.getLoopbackAddress()
                    if (pairingCode != null) {
                        // For example, port 37000 with code "123456" passes, while a null port or
                        // "abc123" fails with invalid_pairing_details.
                        require(pairingPort != null && pairingCode.matches(Regex("[0-9]{6}"))) { "invalid_pairing_details" }
                        network("pairing") { AdbPairingClient(host, pairingPort, pairingCode, key).pair() }
                        check(attempt?.cancelled != true) { "pairing_cancelled" }
                        // Restore is recorded only after pairing succeeds and was not cancelled.
                        if (maintainAfterPairing) prefs().edit().putBoolean(WIRELESS_RESTORE, true).apply()
                    }
                    // An explicit connect port wins. Otherwise the TLS connect service is
                    // discovered, waiting up to 5 s.
                    val port = connectPort ?: discover(CONNECT_SERVICE)
                        ?: throw IllegalStateException("wireless_debugging_connect_port_required")
                    check(attempt?.cancelled != true) { "pairing_cancelled" }
                    // The start is prepared only now, so the nonce belongs to this command.
                    // bootRestore changes only the recorded mode.
                    val command = prepareStart(if (bootRestore) "boot_restore" else "wireless")
                    // use closes the adb connection after the shell command. The command itself
                    // backgrounds the helper with nohup.
                    network("wireless") { AdbClient(host, port, key).use { it.connect(); it.shell(command) } }
                }
                try {
                    attached.get(ATTACH_MS, TimeUnit.MILLISECONDS)
                } catch (_: TimeoutException) {
                    throw IllegalStateException("runtime_start_timeout")
                }
                // Scheduled on every successful start while restore is enabled. Scheduling with
                // the same job ID replaces the earlier job.
                if (canRestoreWirelessOnBoot()) scheduleRestore()
                status()
            }
            // The exception message becomes the reason code. For example, a cancelled pairing
            // leaves reason pairing_cancelled.
            result.exceptionOrNull()?.let { reason = it.message ?: "activation_failed" }
            finished(result)
        }
    }

    /**
     * A health check that throws counts as not healthy.
     */
    private fun healthy() = service?.let { runCatching { it.healthCheck(authority).getBoolean("execution_ready") }.getOrNull() } == true

    /** Maps socket failures to the reasons the messages know. */
    private fun network(stage: String, block: () -> Unit) = try {
        block()
    } catch (error: ConnectException) {
        // Only these two socket errors are mapped, by stage. Any other exception keeps its own
        // message.
        throw IllegalStateException(if (stage == "pairing") "pairing_port_discovery_failed" else "wireless_connection_refused", error)
    } catch (error: SocketTimeoutException) {
        throw IllegalStateException(if (stage == "pairing") "adb_pairing_failed" else "wireless_connection_timeout", error)
    }

    private fun discover(type: String): Int? {
        val found = CompletableFuture<Int?>()
        // complete keeps only the first port reported, so later callbacks are ignored.
        val discovery = AdbServiceDiscovery(context, type) { port -> found.complete(port) }
        discovery.start()
        return try {
            found.get(DISCOVERY_MS, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            null
        } finally {
            // Discovery is closed on every path, including the timeout.
            discovery.close()
        }
    }

    /** A fresh nonce that the next attach must bring, and the shell command that starts the helper with it. */
    @Synchronized
    private fun prepareStart(startMode: String): String {
        // 32 random bytes give a 64-character hex nonce.
        val nonce = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        pendingNonce = nonce
        pendingMode = startMode
        attached = CompletableFuture()
        // The diagnostics file is emptied so status() reads output from this start only.
        val diagnostics = diagnosticsFile().apply { parentFile?.mkdirs(); writeText("") }
        return "CLASSPATH=${context.applicationInfo.sourceDir} nohup app_process /system/bin $STARTER " +
            "$nonce ${diagnostics.path} >/dev/null 2>&1 &"
    }

    /** The helper's binder arrives through the provider; only the pending nonce is taken, once. */
    fun attach(server: IBinder, nonce: String, callerUid: Int): Bundle? {
        val expected = synchronized(this) {
            // The nonce is taken and cleared under the lock, so it works once. A wrong nonce also
            // uses up the pending one.
            pendingNonce.also { pendingNonce = null }
        }
        val future = attached
        try {
            // Compares the bytes with MessageDigest.isEqual. A null expected value means no start
            // is pending.
            check(expected != null && MessageDigest.isEqual(expected.toByteArray(), nonce.toByteArray())) { "runtime_nonce_denied" }
            val binder = IPririTixRuntimeBootstrap.Stub.asInterface(server)
                .connect(Process.myUid(), nonce, signerDigest(context, context.packageName), clientToken)
            val client = IPririTixDeviceService.Stub.asInterface(binder)
            // A new session makes any health check still in flight for the previous helper discard
            // its result.
            session.incrementAndGet()
            service = client
            authority = nonce
            lastHealth = null
            mode = pendingMode
            reason = "runtime_attached"
            // The death callback drops state only while this client is still current, so a dying
            // old helper cannot clear its replacement.
            binder.linkToDeath({
                if (service === client) {
                    drop()
                    reason = "runtime_binder_died"
                }
            }, 0)
            future.complete(Unit)
            return Bundle().apply {
                putBoolean("attached", true)
                putInt("runtime_uid", callerUid)
            }
        } catch (error: RuntimeException) {
            // Only an attach that consumed a pending nonce fails the future, which ends activate's
            // wait early. An attach with no start pending leaves the future alone.
            if (expected != null) future.completeExceptionally(error)
            throw error
        }
    }

    /** The command a computer runs with `adb shell` (or root) to start the helper. */
    fun prepareUsbActivation(callerUid: Int): Bundle? {
        // Only uid 0 or 2000 may ask. uid 0 records mode root and uid 2000 records usb.
        check(callerUid == 0 || callerUid == 2000) { "runtime_sender_denied" }
        return Bundle().apply { putString("command", prepareStart(if (callerUid == 0) "root" else "usb")) }
    }

    /** SHA-256 over the signing certificates' digests, in order: 64 hex characters. */
    fun signerDigest(context: Context, packageName: String): String {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        }
        check(!signers.isNullOrEmpty()) { "runtime_signer_unavailable" }
        val digest = MessageDigest.getInstance("SHA-256")
        // Each certificate is hashed, the hashes are sorted by their hex form and then hashed
        // together, so the result does not depend on the order in which the platform lists
        // signers.
        signers.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()) }
            .sortedBy { it.joinToString("") { byte -> "%02x".format(byte) } }
            .forEach(digest::update)
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun cancelPairing(attempt: PairingAttempt) {
        // This only sets a flag. activate notices it at its next checkpoint, and a pairing call
        // already running finishes first.
        attempt.cancelled = true
    }

    /** Keeps why the last pairing failed, for the activation screen and the status. */
    fun pairingNotice(reason: String) {
        notice = reason
    }

    fun disableFullControl(done: (Bundle) -> Unit) {
        activation.execute {
            val client = service
            // cleaned is false only when shutdown throws. With no helper present it stays true,
            // and local state is dropped either way.
            val cleaned = runCatching { client?.shutdown(authority) }.isSuccess
            drop()
            mode = null
            reason = "runtime_stopped"
            // Clearing the flag and cancelling the job keeps anything from restarting the helper
            // after boot.
            prefs().edit().remove(WIRELESS_RESTORE).apply()
            context.getSystemService(JobScheduler::class.java).cancel(DeviceRuntimeRestoreJob.ID)
            done(status().apply {
                putBoolean("stopped", true)
                if (!cleaned) putString("reason_code", "wireless_cleanup_incomplete")
            })
        }
    }

    private fun scheduleRestore() {
        context.getSystemService(JobScheduler::class.java).schedule(
            JobInfo.Builder(DeviceRuntimeRestoreJob.ID, ComponentName(context, DeviceRuntimeRestoreJob::class.java))
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .build(),
        )
    }

    private fun drop() {
        // Bumping session first makes any health check in flight discard its result.
        session.incrementAndGet()
        service = null
        authority = null
        lastHealth = null
    }

    /**
     * Runs one call of the device service under a lease for [ownerId], taken before and given back
     * after, on the actions thread.
     */
    fun <T> deviceAction(ownerId: String, action: (IPririTixDeviceService, String) -> T, done: (Result<T>) -> Unit) {
        actions.execute {
            done(runCatching {
                val client = service ?: throw IllegalStateException("runtime_not_running")
                val key = checkNotNull(authority) { "runtime_not_running" }
                // The lease is cancelled in finally, even when the action throws. A refused lease
                // fails with the helper's reason or runtime_busy.
                val lease = client.beginLease(key, ownerId, LEASE_MS, false)
                check(lease.getBoolean("granted")) { lease.getString("reason_code") ?: "runtime_busy" }
                try {
                    action(client, key)
                } finally {
                    client.cancelLease(key, ownerId)
                }
            })
        }
    }
}
