package com.priritix.agent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.webkit.ProcessGlobalConfig
import androidx.webkit.WebViewFeature
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

// Stores process-global settings before WebView instantiates any provider.
object PririTixBrowserProcessStartup {
  var config: JSONObject? = null
    private set
  private var claimedConfig: JSONObject? = null
  private var startupRoot: File? = null
  private var startupSession: String? = null
  private var preparationStarted = false
  private val preparationCancelled = AtomicBoolean(false)
  private val prepared = ArrayList<() -> Unit>()
  private var lease: FileLock? = null
  private var leaseFile: RandomAccessFile? = null
  private var accountLease: FileLock? = null
  private var accountLeaseFile: RandomAccessFile? = null
  private var phase = "private_root"
  // Stable setup markers are safe; WebView/native exception text never reaches diagnostics.
  private val diagnosticReasons =
    setOf(
    "startup_identity_invalid",
    "startup_boot_mismatch",
    "startup_expired",
    "startup_already_claimed",
    "browser_worker_busy",
    "browser_account_busy",
    "startup_not_claimed",
    "startup_lease_invalid",
    "browser_private_directory_unavailable",
    "browser_account_lease_invalid",
    "browser_account_invalid",
    "browser_account_missing",
    "browser_previous_worker_alive",
    "browser_startup_commit_failed",
    "browser_bind_rejected",
    "browser_worker_unavailable",
    "browser_ready_invalid",
    "browser_process_start_timeout",
    "browser_service_create_failed",
    "browser_proxy_configure_failed",
    "browser_blank_load_failed",
    "browser_process_startup_failed",
    "browser_process_unconfigured",
    "browser_egress_unsupported",
  )

  fun prepare(context: Context) {
    // Must run on the main thread. The queue in prepared is only touched there, so it needs no
    // locking.
    check(Looper.myLooper() == Looper.getMainLooper())
    // Preparation runs at most once per process; later calls do nothing.
    if (preparationStarted) return
    preparationStarted = true
    // Exclusive/capability startup work may touch disk and must not own the UI.
    val executor = Executors.newSingleThreadExecutor()
    executor.execute {
      initialize(context)
      Handler(Looper.getMainLooper()).post {
        // Checked after the disk work. Once cancelled, configure never runs, so
        // ProcessGlobalConfig is never applied and queued actions are dropped.
        if (preparationCancelled.get()) return@post
        configure(context)
        // Snapshot and clear before running, so each queued action runs exactly once.
        val ready = prepared.toList()
        prepared.clear()
        ready.forEach { it() }
      }
    }
    // The one task still runs; the worker thread then ends.
    executor.shutdown()
  }

  fun whenConfigured(action: () -> Unit) {
    check(Looper.myLooper() == Looper.getMainLooper())
    if (preparationCancelled.get()) return
    // Actions queue until config is set, then run at once. After cancellation they are dropped
    // without running.
    if (config == null) prepared.add(action) else action()
  }

  fun cancelPreparation() {
    preparationCancelled.set(true)
    prepared.clear()
  }

  private fun initialize(context: Context) {
    // Startup setup catches Throwable itself and encodes why we are
    // intentionally aborting.
    try {
    val root = File(context.noBackupFilesDir, "browser-process").apply { mkdirs() }.canonicalFile
    startupRoot = root
    phase = "startup_lock"
    PririTixBrowserAccounts.withStartupLock(context, cancelled = preparationCancelled) {
      phase = "startup_read"
    val startupFile = File(root, "startup.json")
    val startup = JSONObject(startupFile.readText())
    val session = startup.getString("session")
    // The session becomes part of lock and failure file names. Allowing only 36 lowercase hex or
    // hyphen characters keeps those paths inside root.
    check(session.matches(Regex("^[a-f0-9-]{36}$")) && startup.getInt("protocol") == 1) {
      "startup_identity_invalid"
    }
    // Set early so any later failure is also written to failure-<session>.json. Failures before
    // this point only reach logcat.
    startupSession = session
    phase = "boot_identity"
    // BOOT_COUNT reads as -1 when absent. This check makes the elapsedRealtime deadline
    // meaningful, since that clock restarts at boot.
    check(startup.getInt("boot") == Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)) {
      "startup_boot_mismatch"
    }
    phase = "startup_deadline"
    check(SystemClock.elapsedRealtime() <= startup.getLong("deadline")) { "startup_expired" }
    check(!startup.optBoolean("claimed")) { "startup_already_claimed" }
    phase = "worker_lease"
    leaseFile = RandomAccessFile(File(root, "$session.lock"), "rw")
    // tryLock returns null while another process holds the lock. The lease is kept in a field and
    // never released here, so it lasts until the process exits.
    lease = leaseFile!!.channel.tryLock() ?: throw IllegalStateException("browser_worker_busy")
    if (!startup.isNull("account_id")) {
      phase = "account_identity"
      val accountId = startup.getString("account_id")
      PririTixBrowserAccounts.registered(context, accountId)
      accountLeaseFile = RandomAccessFile(File(PririTixBrowserAccounts.root(context), "$accountId.lock"), "rw")
      accountLease = accountLeaseFile!!.channel.tryLock() ?: throw IllegalStateException("browser_account_busy")
    }
    phase = "startup_claim"
    // The claim is set only after both leases are held. Any later process reading this document
    // fails with startup_already_claimed.
    startup.put("claimed", true)
    // Never expose a missing startup document; either old no-claim or new claim is durable.
    val temporary = File(root, "startup.tmp")
    temporary.writeText(startup.toString())
    check(temporary.renameTo(startupFile)) { "browser_startup_commit_failed" }
      // Published only after the rename succeeds. configure refuses to run without it.
      claimedConfig = startup
    }
    } catch (t: Throwable) {
      failStartup(t)
    }
  }

  private fun configure(context: Context) {
    // Startup setup catches Throwable itself and encodes why we are
    // intentionally aborting.
    try {
    phase = "application_configure"
    val startup = requireNotNull(claimedConfig) { "startup_not_claimed" }
    // config == null keeps the apply step to one run. The worker lease must still be valid.
    check(config == null && lease?.isValid == true) { "startup_lease_invalid" }
    // Rechecked because time passes between the background work and this main-thread post.
    check(SystemClock.elapsedRealtime() <= startup.getLong("deadline")) { "startup_expired" }
    val root = requireNotNull(startupRoot)
    val session = startup.getString("session")
    phase = "directory_capability"
    check(
      WebViewFeature.isStartupFeatureSupported(
        context,
        WebViewFeature.STARTUP_FEATURE_SET_DIRECTORY_BASE_PATHS,
      ),
    ) {
      "browser_private_directory_unavailable"
    }
    phase = "directory_create"
    // isNull is true for both a JSON null and a missing key, so either gives a null accountId.
    val accountId = startup.takeUnless { it.isNull("account_id") }?.getString("account_id")
    check(accountId == null || accountLease?.isValid == true) { "browser_account_lease_invalid" }
    val taskRoot = accountId?.let { PririTixBrowserAccounts.registered(context, it) }
      ?: File(root, session).apply { mkdirs() }
    val dataRoot = File(taskRoot, "data").apply { mkdirs() }
    val cacheRoot = File(taskRoot, "cache").apply { mkdirs() }
    // A per-task suffix prevents WebView from sharing Local Storage, cookies,
    // or HTTP cache across concurrent or future browser runs.
    phase = "suffix_configure"
    val configuration =
      ProcessGlobalConfig()
        .setDataDirectorySuffix(
          context,
          accountId?.let { "priritix-account-$it" } ?: "priritix-task-$session",
        )
    phase = "directory_configure"
    configuration.setDirectoryBasePaths(context, dataRoot, cacheRoot)
    // The supported API performs the single process-global mutation.
    phase = "config_apply"
    ProcessGlobalConfig.apply(configuration)
      // Set only after apply succeeds. Clearing claimedConfig stops a second configure from
      // reusing the claim.
      config = startup
      claimedConfig = null
    } catch (t: Throwable) {
      failStartup(t)
    }
  }

  // Failure details never include URLs/titles or free-form messages. The
  // exception type and emitting frame are enough to diagnose setup failures safely.
  internal fun diagnostic(
    phase: String,
    kind: String,
    reason: String?,
    frame: String,
  ): JSONObject =
    JSONObject()
      .put("phase", phase.takeIf { it.matches(Regex("^[a-z_]{1,80}$")) } ?: "unknown")
      .put("type", kind.takeIf { it.matches(Regex("^[A-Za-z0-9_$]{1,80}$")) } ?: "unknown")
      .put("reason", reason?.takeIf { it in diagnosticReasons } ?: "details_redacted")
      .put("frame", frame.takeIf { it.length <= 160 && it.matches(Regex("^[A-Za-z0-9_.$<>:-]+$")) } ?: "unavailable")

  /**
   * Called from both the background executor and the main thread.
   */
  @Synchronized
  fun recordFailure(
    phase: String,
    error: Throwable,
  ) {
    // For example "com.priritix.agent.PririTixBrowserProcessStartup.initialize:113"; names over 160
    // characters become "unavailable".
    val frame = error.stackTrace.firstOrNull()?.let { "${it.className}.${it.methodName}:${it.lineNumber}" } ?: "unavailable"
    val diagnostic = diagnostic(phase, error.javaClass.simpleName, error.message, frame)
    // Make adb the immediate oracle; also retain a bounded file for unavailable logcat.
    Log.e("PririTixBrowserStartup", diagnostic.toString())
    val session = startupSession ?: return
    val root = startupRoot ?: return
    // Write errors are swallowed so that recording a failure never replaces the original error.
    runCatching {
      // The filename is process-owned, while the payload still carries the session for correlation.
      val file = File(root, "failure-$session.json")
      val temporary = File(root, "failure-$session.tmp")
      temporary.writeText(diagnostic.put("session", session).toString())
      check(temporary.renameTo(file))
    }
  }

  private fun failStartup(error: Throwable): Nothing {
    recordFailure(phase, error)
    // A partially claimed ProcessGlobalConfig may be durable; avoid allowing
    // this process's WebView factories to be constructed after it.
    Process.killProcess(Process.myPid())
    // Only reached if killProcess returns before the process dies. The return type Nothing lets
    // callers treat the failure path as terminal.
    throw IllegalStateException("browser_process_startup_failed")
  }
}
