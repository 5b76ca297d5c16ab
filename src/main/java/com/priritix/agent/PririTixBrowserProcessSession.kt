/*
 * Runs one browser worker process for a React Native host and relays its requests, events and file
 * results. open checks the account and writes a start intent on a background executor, then binds
 * a service and talks to it through Messengers. Every Session field changes on the main-looper
 * handler. Blocking file work runs on two single-thread executors, and each result is posted back
 * and checked again with current(). A session moves from STARTING to READY to CLOSING to DEAD;
 * close and died both end in finishCleanup, which clears active and runs the close callbacks once
 * the binder is gone and no imports remain.
 */
package com.priritix.agent

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JSONArguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Events reach JavaScript only when context is a ReactContext; with any other context, each emit
 * in receive is skipped and the message is dropped.
 */
class PririTixBrowserProcessSession(internal val context: Context) {
  /**
   * State for one worker. hostId and clientLease name the caller's lease. id and token are made
   * fresh for each session and sent in every envelope, and receive accepts only messages that echo
   * both.
   */
  inner class Session(
    val hostId: String,
    val clientLease: String,
    val accountId: String?,
    val id: String,
    val token: String
  ) {
    /**
     * Takes the values STARTING, READY, CLOSING and DEAD; only finishCleanup sets DEAD, and only
     * after the worker is unbound.
     */
    var state: String = "STARTING"
    /**
     * Atomic because the startup thread and transport reads check it off the main thread; close
     * and died set it.
     */
    val startupCancelled: AtomicBoolean = AtomicBoolean(false)
    /**
     * Fixed when the session is created; open checks it before the lock, inside account selection,
     * before the commit and again before binding.
     */
    val startupDeadline: Long = SystemClock.elapsedRealtime() + STARTUP_TIMEOUT_MS
    /**
     * Bounds each cleanup attempt's wait for the startup lock; set as the attempt starts.
     */
    var closeDeadline: Long = Long.MAX_VALUE
    /**
     * Names the last startup step reached; startupFailure puts it into the diagnostic's phase.
     */
    var startupPhase: String = "startup_lock"
    /**
     * The connection given to bindService; current() compares against it, so callbacks from an
     * older connection are ignored.
     */
    var binding: ServiceConnection? = null
    var remote: Messenger? = null
    var binder: IBinder? = null
    var death: IBinder.DeathRecipient? = null
    /**
     * Set once by died; finishCleanup runs only after it is set, so every session reaches DEAD
     * through died.
     */
    var deathHandled: Boolean = false
    /**
     * True from a successful bindService until unbindService; finishCleanup waits while it is
     * true.
     */
    var bindRegistered: Boolean = false
    /**
     * Counts artifact copies still running on importExecutor; cleanup waits until it is zero.
     */
    var imports: Int = 0
    /**
     * Identifies the latest browser activity launch; surface, attach and panel messages with
     * another id are ignored.
     */
    var surfaceId: String? = null
    var surfaceShown: Boolean = false
    var surfaceAttached: Boolean = false
    /**
     * Pause on phone-task progress held while the current surface is launched or attached.
     */
    var surfacePause: PririTixPhoneTaskService.OverlayPauseLease? = null
    /**
     * Progress pauses taken for a request id while the worker shows a decision overlay; released
     * on the response, on cancel or when the surface detaches.
     */
    val decisionPauses: MutableMap<String, PririTixPhoneTaskService.OverlayPauseLease> = mutableMapOf()
    /**
     * Request id mapped to the phone task that was active when the request was sent; overlay
     * pauses are taken for that task.
     */
    val phoneTasks: MutableMap<String, String> = mutableMapOf()
    /**
     * Request id mapped to its success and failure callbacks. The pair is compared by identity
     * (===) to tell whether the same request is still waiting.
     */
    val pending: LinkedHashMap<String, Pair<(JSONObject) -> Unit, (String, JSONObject?) -> Unit>> = linkedMapOf()
    /**
     * Request id mapped to its method; receive drops a response with no entry here and uses the
     * method to choose artifact handling.
     */
    val methods: HashMap<String, String> = hashMapOf()
    /**
     * Tab id the request named, if any; a response from another tab fails.
     */
    val requestTabs: HashMap<String, String> = hashMapOf()
    /**
     * Local timeout runnables, removed from the handler when their request ends.
     */
    val deadlines: HashMap<String, Runnable> = hashMapOf()
    /**
     * Waiters for startup; they succeed when the worker reports ready, or fail with a startup
     * reason.
     */
    val ready: ArrayList<Pair<() -> Unit, (String) -> Unit>> = arrayListOf()
    /**
     * Waiters for the browser surface to become visible; only the first one launches or probes,
     * the others queue behind it.
     */
    val showing: ArrayList<Pair<(Boolean) -> Unit, (String) -> Unit>> = arrayListOf()
    /**
     * Close callbacks; finishCleanup runs their success side once the session is DEAD.
     */
    val closed: ArrayList<Pair<() -> Unit, (String) -> Unit>> = arrayListOf()
    /**
     * These two flags stop a second revoke or cleanup attempt from starting while one is still
     * queued.
     */
    var revokePending: Boolean = false
    var cleanupPending: Boolean = false
    /**
     * The first startup diagnostic recorded; startupFailure keeps it and does not replace it.
     */
    var startupFailure: JSONObject? = null
    /**
     * Passed as replyTo in every envelope. Its handler runs on the main looper, so replies are
     * handled on the same thread as all other state changes.
     */
    val receiver = Messenger(Handler(Looper.getMainLooper()) { message: Message ->
      receive(this, message)
      true
    })
  }

  companion object {
    /**
     * A worker that has not written its start intent and been bound within this time never starts.
     */
    const val STARTUP_TIMEOUT_MS = 30_000L
    /**
     * Each revoke or cleanup attempt gets this long to take the startup lock; a failed attempt is
     * retried 100 ms later with a new deadline.
     */
    const val CLOSE_ATTEMPT_MS = 5_000L
    /**
     * Methods a caller may request. surface_probe, hello, cancel and close are sent only from
     * inside this class.
     */
    val METHODS = setOf("browser_command", "navigation", "manual_navigation", "navigate", "snapshot", "read", "edit", "find", "click", "type", "select", "scroll", "key", "wait", "assert", "screenshot", "visual", "upload", "upload_files", "download", "takeover")
  }
  /**
   * At most one session is active. Each executor has a single thread, so its tasks run in the
   * order they were submitted.
   */
  private var active: Session? = null; private val importExecutor = Executors.newSingleThreadExecutor(); private val sessionIo = Executors.newSingleThreadExecutor(); private val handler = Handler(Looper.getMainLooper())
  /**
   * Created on first use; check throws if the directory cannot be made. The path is made canonical
   * so later path checks compare like with like.
   */
  val root: File by lazy { File(context.noBackupFilesDir, "browser-process").apply { check(mkdirs() || isDirectory) }.canonicalFile }
  /**
   * A lease added here, by close or died, can no longer be opened or have a panel shown; nothing
   * here removes entries.
   */
  private val retiredLeases = hashSetOf<Pair<String, String>>()
  /**
   * For each lease, the one visible panel id and the pause taken for it. retiredPanels keeps every
   * panel that has been hidden so it cannot be shown again.
   */
  private val panelPauses = linkedMapOf<Pair<String, String>, Pair<String, PririTixPhoneTaskService.OverlayPauseLease?>>()
  private val retiredPanels = linkedSetOf<Triple<String, String, String>>()
  // A session counts only while it is the active one and, when given, still uses the same binding and binder.
  internal fun current(session: Session, connection: ServiceConnection? = null, binder: IBinder? = null) = active === session && (connection == null || session.binding === connection) && (binder == null || session.binder === binder)
  /**
   * Returns result.value from the bundle, or null when the result is missing, not JSON or has no
   * value object.
   */
  private fun parseValue(data: Bundle) = runCatching { JSONObject(data.getString("result") ?: "{}").getJSONObject("value") }.getOrNull()
  private fun reactContext() = context as? ReactContext
  /**
   * Main-thread dispatcher for every message from the worker, including results that arrive
   * through a file descriptor and are fed back in.
   */
  internal fun receive(session: Session, message: Message) {
    val data = message.data
    // Drops messages for a replaced or unbound session, for one that is closing or dead, from
    // another uid, or with the wrong session, token or protocol.
    if (!current(session) || session.binder == null || session.state != "STARTING" && session.state != "READY" || message.sendingUid != Process.myUid() || data.getString("session") != session.id || data.getString("token") != session.token || data.getInt("protocol") != 1) return
    val id = data.getString("id") ?: return
    // Large results come as a descriptor. They are read on importExecutor, the read stops once
    // startup is cancelled, and the text is fed back as an ordinary result with the descriptor
    // removed, so the second pass takes the normal route.
    val resultFd = data.getParcelable<ParcelFileDescriptor>("result_fd")
    if (resultFd != null) {
      val forwarded = Message.obtain(message).apply { this.data.remove("result_fd") }
      importExecutor.execute {
        val result = runCatching { PririTixBrowserTransport.read(resultFd) { session.startupCancelled.get() } }
        handler.post {
          // The session may have been closed or replaced while the read ran.
          if (!current(session) || session.binder == null) return@post
          result.onSuccess {
            forwarded.data.putString("result", it)
            receive(session, forwarded)
          }.onFailure {
            // failTransport acts only if the request is still pending; it cancels the request on
            // the worker before failing it.
            failTransport(session, id, "browser_response_transport_failed")
          }
        }
      }
      return
    }
    when (id) {
      "browser_interaction_event", "browser_navigation_event", "browser_stop_requested", "browser_tabs_event", "open_library", "browser_download_event" -> {
        val value = parseValue(data) ?: return
        // A request to add a page to a draft counts only when it comes from the surface now shown.
        if (id == "open_library" && value.optString("section") == "add_page_to_draft" && value.optString("surface_id") != session.surfaceId) return
        val rn = reactContext() ?: return
        // open_library sends flat fields, with generation defaulting to 0 when absent; every other
        // event sends its whole value as payload.
        rn.getJSModule(RCTDeviceEventEmitter::class.java).emit(when (id) { "browser_interaction_event" -> "PririTixBrowserInteraction"; "browser_navigation_event" -> "PririTixBrowserNavigation"; "browser_stop_requested" -> "PririTixBrowserStopRequested"; "browser_tabs_event" -> "PririTixBrowserTabs"; "browser_download_event" -> "PririTixBrowserDownload"; else -> "PririTixBrowserLibrary" }, Arguments.createMap().apply { putString("hostId", session.hostId); putString("clientLease", session.clientLease); putString("tab_id", value.optString("tab_id")); putString("active_tab_id", value.optString("active_tab_id")); if (id == "open_library") { putString("section", value.optString("section")); putString("url", value.optString("url")); putString("title", value.optString("title")); putInt("generation", value.optInt("generation")) } else putMap("payload", JSONArguments.fromJSONObject(value)) })
      }
      "manage_profiles" -> reactContext()?.getJSModule(RCTDeviceEventEmitter::class.java)?.emit("PririTixBrowserManageProfiles", Arguments.createMap().apply { putString("hostId", session.hostId); putString("clientLease", session.clientLease) }) ?: return
      "panel_hidden", "end_session" -> {
        // These are forwarded only when they name the current surface; a missing or different
        // surface_id drops them.
        val surfaceId = runCatching { JSONObject(data.getString("result") ?: "{}").getJSONObject("value").getString("surface_id") }.getOrNull()
        if (surfaceId != null && surfaceId == session.surfaceId) reactContext()?.getJSModule(RCTDeviceEventEmitter::class.java)?.emit(if (id == "end_session") "PririTixBrowserEndSession" else "PririTixBrowserPanelHidden", Arguments.createMap().apply { putString("hostId", session.hostId); putString("clientLease", session.clientLease) })
      }
      "overlay_pause" -> {
        // When the worker pauses for a decision on a screenshot, upload or takeover request,
        // progress pauses for that request's phone task; a repeated pause keeps the first lease,
        // and an unpause releases it.
        val value = parseValue(data) ?: return
        val decisionId = value.optString("decision_id")
        if (value.optBoolean("paused")) {
          val method = session.methods[decisionId]
          if (session.state != "READY" || method == null || method !in setOf("screenshot", "upload", "takeover")) return
          val task = session.phoneTasks[decisionId] ?: return
          if (!session.decisionPauses.containsKey(decisionId)) PririTixPhoneTaskService.pauseProgress(task, session.hostId, session.id, decisionId)?.let { session.decisionPauses[decisionId] = it }
        } else session.decisionPauses.remove(decisionId)?.release()
      }
      "surface_attached", "surface_detached" -> {
        // Tracks whether the current surface's window is attached. On detach it is marked not
        // shown, queued shows fail, and all pauses tied to the surface or its decisions are
        // released.
        val surfaceId = runCatching { JSONObject(data.getString("result") ?: "{}").getJSONObject("value").getString("surface_id") }.getOrNull()
        if (surfaceId != session.surfaceId) return
        session.surfaceAttached = id == "surface_attached"
        if (session.surfaceAttached) return
        session.surfaceShown = false
        val pending = session.showing.toList(); session.showing.clear(); pending.forEach { it.second("browser_needs_user_foreground") }
        session.surfacePause?.release(); session.surfacePause = null
        session.decisionPauses.values.forEach(PririTixPhoneTaskService.OverlayPauseLease::release); session.decisionPauses.clear()
      }
      "surface" -> {
        // A shown report for the current surface completes queued show waiters with true; a hidden
        // report only clears surfaceShown.
        val value = parseValue(data) ?: return
        if (value.optString("surface_id") != session.surfaceId) return
        if (value.optBoolean("shown").also { session.surfaceShown = it }) session.showing.toList().also { session.showing.clear() }.forEach { it.first(true) }
      }
      "ready" -> {
        if (session.state != "STARTING") return
        session.startupPhase = "ready_validation"
        if (data.getString("error") != null || !runCatching { val value = JSONObject(data.getString("result") ?: "{}").getJSONObject("value"); value.opt("ready") == true && value.opt("directory_configured") == true && value.opt("network_transport") == "system" && value.opt("egress_pinning_supported") == false }.getOrDefault(false)) {
          // The reason is built first so it records the ready_validation phase. Waiters are taken
          // off before close so close does not fail them with browser_session_closed; they get
          // this reason instead.
          val reason = startupFailure(session, IllegalStateException("browser_ready_invalid"))
          val listeners = session.ready.toList(); session.ready.clear()
          close(session.hostId, session.clientLease, {}, {})
          listeners.forEach { it.second(reason) }
          return
        }
        // The session becomes READY before waiters run, so a waiter that calls request or show
        // finds it ready.
        session.state = "READY"; session.ready.toList().also { session.ready.clear() }.forEach { it.first() }
      }
      else -> {
        // A reply to a request. Its side entries are removed first, so every exit below leaves
        // none behind; the pending entry itself is removed at each exit.
        val pending = session.pending[id] ?: return
        val method = session.methods.remove(id) ?: return
        val requestedTab = session.requestTabs.remove(id)
        session.decisionPauses.remove(id)?.release()
        session.phoneTasks.remove(id)
        session.deadlines.remove(id)?.let(handler::removeCallbacks)
        val error = data.getString("error"); val tabId = data.getString("tab_id")
        // A reply needs a non-empty tab_id, and it must equal the requested tab if one was named.
        // For example, a request for tab t1 answered from t2 fails with
        // browser_tab_response_mismatch; a request that named no tab accepts any tab.
        if (tabId.isNullOrEmpty() || requestedTab != null && requestedTab != tabId) { session.pending.remove(id); pending.second("browser_tab_response_mismatch", null); return }
        if (error != null) {
          // Only a bounded, whitelisted copy of the worker's readiness diagnostic is passed on.
          val diagnostic = data.getString("readiness_diagnostic")?.takeIf { it.length <= 4096 }?.let {
            runCatching { JSONObject(it) }.getOrNull()?.takeIf { value ->
              value.optString("schema") == "priritix.browser-readiness-diagnostic/v1" && value.optString("phase") == "native_readiness"
            }?.let { input ->
              JSONObject().put("schema", "priritix.browser-readiness-diagnostic/v1").put("phase", "native_readiness").apply {
                input.opt("stage").takeIf { it in listOf("navigation_started", "document_probe", "protocol_probe", "ready_accepted") }?.let { put("stage", it) }
                listOf("started", "visual_commit_seen", "finished", "document_probe_started", "document_probe_returned", "document_proof_matched", "protocol_probe_started", "protocol_probe_returned", "ready_message_received").forEach { name -> input.opt(name).takeIf { it is Boolean }?.let { put(name, it) } }
                listOf("generation", "elapsed_ms", "document_probe_count", "protocol_probe_count").forEach { name -> (input.opt(name) as? Number)?.let { number -> number.toDouble().takeIf { it.isFinite() && it >= 0 && it <= 9007199254740991.0 && it == number.toLong().toDouble() }?.let { put(name, number.toLong()) } } }
              }
            }
          }
          session.pending.remove(id); pending.second(error, diagnostic)
          return
        }
        // A result that is not JSON fails with browser_response_invalid.
        val result = runCatching { JSONObject(data.getString("result") ?: "{}") }.getOrElse { session.pending.remove(id); pending.second("browser_response_invalid", null); return }
        // A blocked screenshot is one refused as sensitive, or one the user cancelled at the
        // native screenshot-consent step.
        val screenshotBlocked = result.optJSONObject("value")?.let { it.optString("reason_code") == "browser_sensitive_capture_blocked" || it.optString("reason_code") == "browser_user_cancelled" && it.optString("cancellation_source") == "native_user" && it.optString("cancellation_scope") == "screenshot_consent" } == true
        // A browser_command result that carries a uri points at a file. It is copied under a new
        // name, and the worker's file is left in place.
        val structuredResult = method == "browser_command" && result.optJSONObject("value")?.has("uri") == true
        val noArtifact = method != "screenshot" && method != "download" && !structuredResult
        // Completes directly when no file is expected, or for a blocked screenshot whose ok,
        // completed, verified, executed and dispatched are all false. Any other screenshot or
        // download goes to transferArtifact, which fails if the value has no uri.
        if (noArtifact || method == "screenshot" && result.optJSONObject("value")?.let { it.opt("ok") == false && it.opt("completed") == false && it.opt("verified") == false && it.opt("executed") == false && it.opt("dispatched") == false } == true && screenshotBlocked) {
          session.pending.remove(id); pending.first(result); return
        }
        // imports goes up before the copy is queued, so cleanup waits for it. The binding and
        // binder are captured to check that the result still belongs to the same connection.
        session.imports += 1; val nativeId = session.id; val connection = session.binding; val binder = session.binder
        importExecutor.execute {
          val artifact = runCatching { transferArtifact(result, nativeId, !structuredResult) }
          // The result is delivered only if the same connection, the same pending entry and READY
          // still hold; otherwise the copied file is deleted off the main thread. The last import
          // to finish on a closing, unbound session starts cleanup.
          handler.post { session.imports -= 1; if (current(session, connection, binder) && session.pending[id] === pending && session.state == "READY") { session.pending.remove(id); artifact.onSuccess { pending.first(result) }.onFailure { pending.second("browser_artifact_import_failed", null) } } else artifact.getOrNull()?.let { importExecutor.execute { it.delete() } }; if (current(session) && session.state == "CLOSING" && session.binder == null && session.imports == 0) finishCleanup(session) }
        }
      }
    }
  }
  /**
   * Keeps at most one pause per lease for the panel the host shows. Hiding retires the panel and
   * releases its pause. Showing the same panel again keeps the existing pause; showing another
   * panel replaces it with a pause on the active phone task.
   */
  fun panelVisible(hostId: String, clientLease: String, panelId: String, visible: Boolean): Boolean {
    val lease = Pair(hostId, clientLease); val panel = Triple(hostId, clientLease, panelId)
    if (!visible) { retiredPanels.add(panel); panelPauses[lease]?.takeIf { it.first == panelId }?.let { panelPauses.remove(lease)?.second?.release() }; return true }
    // Ids are 1 to 128 letters, digits, underscores or hyphens.
    val identifier = Regex("^[a-zA-Z0-9_-]{1,128}$")
    if (lease in retiredLeases || panel in retiredPanels || !identifier.matches(hostId) || !identifier.matches(clientLease) || !identifier.matches(panelId)) return false
    if (panelPauses[lease]?.first == panelId) return true
    panelPauses.remove(lease)?.second?.release(); panelPauses[lease] = panelId to PririTixPhoneTaskService.pauseProgress(PririTixPhoneTaskService.activeTaskId(), hostId, clientLease, panelId); return true
  }
  /**
   * Opens or reuses the worker for a lease. A READY session for another lease is closed first, and
   * open is retried from close's success; a session for another lease that is still starting or
   * closing makes the call fail as busy.
   */
  fun open(hostId: String, clientLease: String, accountId: String?, success: () -> Unit, failure: (String) -> Unit) {
    val lease = Pair(hostId, clientLease)
    if (!Regex("^[a-zA-Z0-9_-]{1,128}$").let { it.matches(hostId) && it.matches(clientLease) } || lease in retiredLeases) { failure("browser_stale_host_lease"); return }
    active?.let {
      if (it.hostId != hostId || it.clientLease != clientLease) {
        if (it.state != "READY") { failure("browser_worker_busy"); return }
        close(it.hostId, it.clientLease, { open(hostId, clientLease, accountId, success, failure) }, failure); return
      }
    }
    // For the same lease the account must match. READY succeeds at once, STARTING queues the
    // caller, and CLOSING queues a reopen after close and pushes cleanup along.
    active?.let {
      if (it.accountId != accountId) { failure("browser_account_switch_requires_new_host"); return }
      if (it.state == "READY") { success(); return }
      if (it.state == "STARTING") { it.ready.add(success to failure); return }
      if (it.state == "CLOSING") { afterClose(it, { open(hostId, clientLease, accountId, success, failure) }, failure); finishCleanup(it); return }
    }
    // The token is 32 random bytes written as 64 hex digits. Setting active at once makes a second
    // open for the same lease queue on ready instead of starting another worker.
    val session = Session(hostId, clientLease, accountId, UUID.randomUUID().toString(), ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }); active = session; session.ready.add(success to failure)
    // Startup runs on sessionIo inside the account startup lock, bounded by the session deadline
    // and cancel flag. Expiry and cancellation are checked before the lock, during account
    // selection and before the start intent is written.
    sessionIo.execute {
      var startupPhase = "startup_lock"
      val result = runCatching {
        if (session.startupCancelled.get() || SystemClock.elapsedRealtime() >= session.startupDeadline) throw IllegalStateException("startup_expired")
        PririTixBrowserAccounts.withStartupLock(context, session.startupDeadline, session.startupCancelled) {
          startupPhase = "startup_lock"
          PririTixBrowserAccounts.selectStartingForAccount(context, accountId, { accountDirectory ->
            if (session.startupCancelled.get() || SystemClock.elapsedRealtime() >= session.startupDeadline) throw IllegalStateException("startup_expired")
            startupPhase = "auth_profile_prepare"; PririTixBrowserAccounts.authProfileForStarting(context, accountDirectory)
          }) { selected ->
            if (session.startupCancelled.get() || SystemClock.elapsedRealtime() >= session.startupDeadline) throw IllegalStateException("startup_expired")
            // The start intent is written by OpenStartupCommit, which reports its own phases.
            val phase = Ref.ObjectRef<String>().apply { element = "start_intent_write" }
            try { OpenStartupCommit(phase, accountId, this, session)() } finally { startupPhase = phase.element }
          }
        }
      }
      // Back on the main thread, the result is dropped if the session was replaced or has left
      // STARTING; any failure before or during binding goes to died.
      handler.post {
        if (!current(session) || session.state != "STARTING") return@post
        session.startupPhase = startupPhase
        result.onSuccess {
          if (session.startupCancelled.get()) return@onSuccess
          try {
            if (SystemClock.elapsedRealtime() >= session.startupDeadline) throw IllegalStateException("browser_process_start_timeout")
            // lateinit lets the callbacks compare themselves, through current(), against the
            // connection stored in the session.
            lateinit var connection: ServiceConnection
            connection = object : ServiceConnection {
              override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // Only the first binder for this connection is taken, and only while STARTING with
                // the bind still registered.
                if (!current(session, connection) || !session.bindRegistered || session.state != "STARTING" || session.binder != null) return
                session.binder = service
                // The death recipient posts to the main thread and acts only if the same binder is
                // still current.
                val recipient = IBinder.DeathRecipient { handler.post { if (current(session, connection, service)) died(session) } }
                session.death = recipient
                try {
                  // The phase moves forward before each step, so an exception names the step that
                  // failed. The hello goes out with id ready, and the worker's reply with that id
                  // lands in the ready branch.
                  session.startupPhase = "binder_link"; service.linkToDeath(recipient, 0); session.remote = Messenger(service); session.startupPhase = "hello_send"; send(session, "ready", "hello", JSONObject()); session.startupPhase = "ready_wait"
                } catch (error: Exception) {
                  if (current(session, connection, service)) died(session, error)
                }
              }
              // Disconnect, binding death and a null binding all end the session through died.
              override fun onServiceDisconnected(name: ComponentName) { if (current(session, connection)) died(session) }
              override fun onBindingDied(name: ComponentName) { if (current(session, connection)) died(session) }
              override fun onNullBinding(name: ComponentName) { if (current(session, connection)) died(session) }
            }
            session.binding = connection
            session.startupPhase = "bind_service"
            // A false result from bindService makes check throw browser_bind_rejected, which the
            // catch passes to died.
            session.bindRegistered = context.bindService(Intent(context, PririTixBrowserSessionService::class.java), connection, Context.BIND_AUTO_CREATE)
            check(session.bindRegistered) { "browser_bind_rejected" }
            // Polls for a failure report written by the worker process while it is still starting.
            fun inspectStartup() {
              // Polls every 100 ms on sessionIo while the session is STARTING on this connection;
              // it stops once the session is READY, closing or replaced.
              if (!current(session, connection) || session.state != "STARTING") return
              sessionIo.execute {
                val diagnostic = readStartupFailure(session.id)
                handler.post {
                  if (!current(session, connection) || session.state != "STARTING") return@post
                  if (diagnostic != null) { session.startupFailure = diagnostic; died(session) }
                  else handler.postDelayed(::inspectStartup, 100L)
                }
              }
            }
            inspectStartup()
          } catch (error: Exception) { if (current(session)) died(session, error) }
        }.onFailure { if (current(session)) died(session, it) }
      }
    }
  }
  /**
   * Makes the browser visible for a READY lease. A show already in flight queues the caller.
   * Without a focused activity the existing surface is only probed, an already-shown surface
   * succeeds with false, and otherwise a new activity is launched.
   */
  fun show(hostId: String, clientLease: String, activity: Activity?, success: (Boolean) -> Unit, failure: (String) -> Unit) {
    val session = active?.takeIf { it.hostId == hostId && it.clientLease == clientLease } ?: run { failure("browser_stale_host_lease"); return }
    if (session.state != "READY") { failure("browser_needs_user_foreground"); return }
    if (session.showing.isNotEmpty()) { session.showing.add(success to failure); return }
    if (activity == null || activity.isFinishing || !activity.hasWindowFocus()) { probeVisibleSurface(session, success, failure); return }
    if (session.surfaceShown) { success(false); return }
    startSurface(session, activity, success, failure)
  }
  /**
   * Asks the worker whether the current surface is on screen, as a pending request with a 1.5 s
   * timer. The reply passes receive's tab check only if it has a non-empty tab_id. It succeeds
   * with false only when the worker reports this same surface shown and it is still the current
   * one.
   */
  private fun probeVisibleSurface(session: Session, success: (Boolean) -> Unit, failure: (String) -> Unit) {
    val surfaceId = session.surfaceId?.takeIf(String::isNotEmpty) ?: run { failure("browser_needs_user_foreground"); return }
    session.surfaceShown = false; val id = "surface-probe-" + UUID.randomUUID()
    val settleOnce: (JSONObject) -> Unit = { response -> if (!current(session)) failure("browser_stale_host_lease") else { val value = response.optJSONObject("value"); val visible = value?.optBoolean("shown") == true && value.optString("surface_id") == surfaceId && session.surfaceId == surfaceId; session.surfaceShown = visible; if (visible) success(false) else failure("browser_needs_user_foreground") } }
    val failOnce: (String, JSONObject?) -> Unit = { reason, _ -> failure(reason) }
    val callback = settleOnce to failOnce
    session.pending[id] = callback
    session.methods[id] = "surface_probe"
    // The timer fails the probe only if the same callback is still pending, and it removes every
    // entry for the probe.
    val timeout = Runnable { if (current(session) && session.pending[id] === callback) { session.pending.remove(id); session.methods.remove(id); session.requestTabs.remove(id); session.deadlines.remove(id); callback.second("browser_needs_user_foreground", null) } }
    session.deadlines[id] = timeout; handler.postDelayed(timeout, 1_500)
    // If sending fails, the probe's entries are removed at once and it fails with
    // browser_needs_user_foreground.
    try { send(session, id, "surface_probe", JSONObject().put("surface_id", surfaceId)) } catch (error: Exception) { handler.removeCallbacks(timeout); session.deadlines.remove(id); session.pending.remove(id); session.methods.remove(id); callback.second("browser_needs_user_foreground", null) }
  }
  /**
   * Launches the browser activity for a new surface id. The new pause is taken before the old one
   * is released, so progress has no unpaused gap. The waiter completes when the worker reports the
   * surface shown, and fails on detach or worker loss.
   */
  private fun startSurface(session: Session, activity: Activity, success: (Boolean) -> Unit, failure: (String) -> Unit) {
    val entry = success to failure
    if (session.showing.isNotEmpty()) { session.showing.add(entry); return }
    session.showing.add(entry)
    val id = UUID.randomUUID().toString(); val previousPause = session.surfacePause; session.surfaceId = id; session.surfaceAttached = false; session.surfacePause = PririTixPhoneTaskService.pauseProgress(PririTixPhoneTaskService.activeTaskId(), session.hostId, session.id, id)
    previousPause?.release()
    // If the launch throws, the waiter is removed, and the new pause is released if no other
    // launch has replaced this surface.
    try { activity.startActivity(Intent(activity, PririTixBrowserActivity::class.java).putExtra("session", session.id).putExtra("surface_id", id)) } catch (error: Exception) { session.showing.remove(entry); if (session.surfaceId == id) { session.surfacePause?.release(); session.surfacePause = null }; failure("browser_needs_user_foreground") }
  }
  /**
   * Sends one call to a READY session; a duplicate id, a method not in METHODS or a bad tab id
   * fails before anything is stored.
   */
  fun request(hostId: String, clientLease: String, id: String, method: String, params: JSONObject, success: (JSONObject) -> Unit, failure: (String, JSONObject?) -> Unit, deadlineElapsedMs: Long? = null) {
    val session = active?.takeIf { it.hostId == hostId && it.clientLease == clientLease } ?: run { failure("browser_stale_host_lease", null); return }
    if (session.state != "READY" || session.pending.containsKey(id)) { failure("browser_session_unavailable", null); return }
    if (method !in METHODS) { failure("browser_method_denied", null); return }
    // The worker gets a deadline ahead of the caller's so it can still answer in time.
    val workerDeadline = deadlineElapsedMs?.minus(1_500)
    if (workerDeadline != null && workerDeadline <= SystemClock.elapsedRealtime()) { failure("browser_request_timeout", null); return }
    // For browser_command the tab id is read from the nested params; the tabs operation ignores
    // tab_id. A tab id must be a string of 1 to 160 characters.
    val operation = if (method == "browser_command") params.optString("operation") else null
    val operationParams = if (method == "browser_command") params.optJSONObject("params") else params
    val requestedTab = if (operation == "tabs" || operationParams == null) null else operationParams.opt("tab_id")
    if (requestedTab != null && (requestedTab !is String || requestedTab.isEmpty() || requestedTab.length > 160)) { failure("browser_params_invalid", null); return }
    val entry = success to failure; val connection = session.binding; val binder = session.binder
    // Entries are stored before send, so a fast reply finds them.
    session.pending[id] = entry; session.methods[id] = method; (requestedTab as? String)?.let { session.requestTabs[id] = it }
    // While a phone task is active, the request records it, and panel and surface pauses held for
    // another task move to this one.
    PririTixPhoneTaskService.activeTaskId()?.let { taskId ->
      session.phoneTasks[id] = taskId
      val lease = session.hostId to session.clientLease
      panelPauses[lease]?.let { pause ->
        if (pause.second?.ownsTask(taskId) != true) { pause.second?.release(); panelPauses[lease] = pause.first to PririTixPhoneTaskService.pauseProgress(taskId, hostId, clientLease, pause.first) }
      }
      if (session.surfaceAttached && session.surfacePause?.ownsTask(taskId) != true) session.surfaceId?.let { surfaceId -> session.surfacePause?.release(); session.surfacePause = PririTixPhoneTaskService.pauseProgress(taskId, session.hostId, session.id, surfaceId) }
    }
    // The timer holds the current binding and binder, so requestTimedOut acts only if the
    // connection has not changed.
    val timeoutRunnable = PririTixBrowserRequestTimeout(this, session, connection!!, binder!!, id, entry, hostId, clientLease, failure)
    // For a caller deadline D the worker gets D−1500 and the local timer fires at D−1000, 500 ms
    // later, so the worker's own timeout reply can come first. For example, with D 1200 ms away
    // the worker deadline has already passed and the call fails at once.
    val localTimeoutDelay = deadlineElapsedMs?.let { it - 1_000 - SystemClock.elapsedRealtime() }
    // This runs after the entries are stored, so cancel clears them and tells the worker.
    if (localTimeoutDelay != null && localTimeoutDelay <= 0 || workerDeadline != null && workerDeadline <= SystemClock.elapsedRealtime()) { cancel(hostId, clientLease, id); failure("browser_request_timeout", null); return }
    localTimeoutDelay?.let { session.deadlines[id] = timeoutRunnable; handler.postDelayed(timeoutRunnable, it) }
    // A failed send on the same connection is treated as worker loss, and died fails every pending
    // request.
    try { send(session, id, method, params, workerDeadline) } catch (error: Exception) { if (current(session, connection, binder)) died(session) }
  }
  /**
   * A request's local timer: while the session is still connected through the same binding and
   * binder and the request still waits, it is cancelled and fails with browser_request_timeout.
   */
  internal fun requestTimedOut(owner: Session, connection: ServiceConnection, binder: IBinder, id: String, entry: Pair<*, *>, hostId: String, clientLease: String, failure: (String, JSONObject?) -> Unit) {
    if (current(owner, connection, binder) && owner.pending[id] === entry) { cancel(hostId, clientLease, id); failure("browser_request_timeout", null) }
  }
  /**
   * Returns false only when the lease is not active. An unknown id still returns true without
   * telling the worker. The cancel message is sent as best effort only.
   */
  fun cancel(hostId: String, clientLease: String, id: String): Boolean {
    val session = active?.takeIf { it.hostId == hostId && it.clientLease == clientLease } ?: return false
    if (session.pending.remove(id) == null) return true
    session.decisionPauses.remove(id)?.release()
    session.phoneTasks.remove(id)
    session.methods.remove(id); session.requestTabs.remove(id); session.deadlines.remove(id)?.let(handler::removeCallbacks)
    session.remote?.let { runCatching { send(session, id, "cancel", JSONObject()) } }
    return true
  }
  /**
   * Retiring the lease first means the same lease cannot be opened again, even if this close
   * fails. With no matching session the close succeeds at once.
   */
  fun close(hostId: String, clientLease: String, success: () -> Unit, failure: (String) -> Unit) {
    retiredLeases.add(hostId to clientLease); panelPauses.remove(hostId to clientLease)?.second?.release()
    val session = active?.takeIf { it.hostId == hostId && it.clientLease == clientLease } ?: run { success(); return }
    afterClose(session, success, failure)
    // A repeated close only adds its callback and pushes cleanup, or the revoke if the worker
    // never connected.
    if (session.state == "CLOSING") {
      if (session.deathHandled) finishCleanup(session)
      else if (session.remote == null) revokeUnconnectedStartup(session)
      return
    }
    val starting = session.state == "STARTING"
    session.state = "CLOSING"
    session.startupCancelled.set(true)
    session.ready.toList().also { session.ready.clear() }.forEach { it.second("browser_session_closed") }
    session.decisionPauses.values.forEach(PririTixPhoneTaskService.OverlayPauseLease::release); session.decisionPauses.clear()
    session.phoneTasks.clear()
    // A worker that connected but never reported ready is unbound; a READY worker is asked to
    // close; a startup that never connected has its start intent revoked.
    if (starting && session.remote != null && session.bindRegistered && session.binding != null) {
      runCatching { context.unbindService(session.binding!!); session.bindRegistered = false }.onFailure { if (current(session)) died(session) }
    } else if (session.remote != null) {
      runCatching { send(session, "close", "close", JSONObject()) }.onFailure { if (current(session)) died(session) }
    } else {
      revokeUnconnectedStartup(session)
    }
  }
  /**
   * Under the startup lock, bounded by CLOSE_ATTEMPT_MS, RevokeUnconnectedStartupOutcome undoes a
   * startup that never connected. On success the service is stopped and died moves on to cleanup;
   * on failure it retries 100 ms later.
   */
  private fun revokeUnconnectedStartup(session: Session) {
    if (!current(session) || session.state != "CLOSING" || session.deathHandled || session.revokePending) return
    session.revokePending = true
    session.closeDeadline = SystemClock.elapsedRealtime() + CLOSE_ATTEMPT_MS
    sessionIo.execute {
      val result = runCatching { PririTixBrowserAccounts.withStartupLock(context, session.closeDeadline) { RevokeUnconnectedStartupOutcome(this, session)() } }
      handler.post {
        session.revokePending = false
        if (current(session) && session.state == "CLOSING" && !session.deathHandled) result.onSuccess {
          runCatching { context.stopService(Intent(context, PririTixBrowserSessionService::class.java)) }
          died(session)
        }.onFailure { handler.postDelayed({ revokeUnconnectedStartup(session) }, 100L) }
      }
    }
  }
  /**
   * Callbacks added here run when finishCleanup marks the session DEAD.
   */
  private fun afterClose(session: Session, success: () -> Unit, failure: (String) -> Unit) { session.closed.add(success to failure) }
  /**
   * Every message carries the session id, the token, protocol 1, the request id, the method, the
   * params as text and an optional worker deadline. replyTo routes replies to this session's
   * receiver.
   */
  private fun envelope(session: Session, id: String, method: String, params: JSONObject, deadlineElapsedMs: Long? = null) = Message.obtain().apply { data = Bundle().apply { putString("session", session.id); putString("token", session.token); putInt("protocol", 1); putString("id", id); putString("method", method); putString("params", params.toString()); deadlineElapsedMs?.let { putLong("native_deadline_elapsed_ms", it) } }; replyTo = session.receiver }
  /**
   * Tells the worker to cancel, clears the request's entries and then fails it; a request no
   * longer pending is left alone.
   */
  private fun failTransport(session: Session, id: String, reason: String) { if (!current(session)) return; val callback = session.pending[id] ?: return; cancel(session.hostId, session.clientLease, id); callback.second(reason, null) }
  /**
   * Params of up to 16384 characters go inline. Larger params need a pending entry and are
   * attached through PririTixBrowserTransport on sessionIo. A failure there is reported through
   * failTransport, not thrown to the caller.
   */
  private fun send(session: Session, id: String, method: String, params: JSONObject, deadlineElapsedMs: Long? = null) {
    check(current(session))
    val remote = checkNotNull(session.remote) { "browser_worker_unavailable" }
    val serialized = params.toString()
    if (serialized.length <= 16384) {
      remote.send(envelope(session, id, method, params, deadlineElapsedMs))
      return
    }
    // Larger params go through an attached file descriptor instead of the message bundle.
    val callback = session.pending[id] ?: throw IllegalStateException("browser_request_invalid")
    sessionIo.execute {
      val message = envelope(session, id, method, JSONObject(), deadlineElapsedMs)
      var attachedResultDescriptor: ParcelFileDescriptor? = null
      val result = runCatching {
        attachedResultDescriptor = PririTixBrowserTransport.attach(
          message.data,
          "params",
          serialized,
          context
        )
      }
      handler.post {
        result.onSuccess {
          // The send happens only if the session, its remote and the same pending entry are all
          // unchanged, and the deadline has not passed.
          if (!current(session) || session.remote !== remote || session.pending[id] !== callback) return@onSuccess
          if (deadlineElapsedMs != null && SystemClock.elapsedRealtime() >= deadlineElapsedMs) {
            failTransport(session, id, "browser_request_timeout")
            return@onSuccess
          }
          try { remote.send(message) }
          catch (_: Exception) { if (current(session) && session.pending[id] === callback) failTransport(session, id, "browser_request_transport_failed") }
        }.onFailure { if (current(session) && session.remote === remote && session.pending[id] === callback) failTransport(session, id, "browser_request_transport_failed") }
        // The attached descriptor is closed after the send attempt, whether or not the message
        // went out.
        attachedResultDescriptor?.close()
      }
    }
  }
  /**
   * Reads failure-<session>.json from root. The file must be a regular file of 1 to 4096 bytes
   * whose canonical path equals its absolute path, and whose session field matches. Its fields are
   * rebuilt by PririTixBrowserProcessStartup.diagnostic; any failure returns null.
   */
  private fun readStartupFailure(session: String): JSONObject? {
    return runCatching {
      val file = File(root, "failure-$session.json")
      check(file.isFile && file.length() in 1..4096 && file.canonicalFile == file.absoluteFile)
      val diagnostic = JSONObject(file.readText()).also { check(it.getString("session") == session) }
      PririTixBrowserProcessStartup.diagnostic(diagnostic.optString("phase"), diagnostic.optString("type"), diagnostic.optString("reason"), diagnostic.optString("frame"))
    }.getOrNull()
  }
  /**
   * Builds a diagnostic from the current phase and the error's class, message and first stack
   * frame, unless one is already stored, logs it and returns it as
   * browser_process_start_failed:phase:reason:type:frame.
   */
  private fun startupFailure(session: Session, error: Throwable? = null): String {
    session.startupFailure = session.startupFailure ?: PririTixBrowserProcessStartup.diagnostic(session.startupPhase, error?.javaClass?.simpleName ?: "unknown", error?.message, error?.stackTrace?.firstOrNull()?.let { "${it.className}.${it.methodName}:${it.lineNumber}" } ?: "unavailable")
    val diagnostic = checkNotNull(session.startupFailure)
    Log.e("PririTixBrowserBroker", diagnostic.toString())
    return "browser_process_start_failed:${diagnostic.getString("phase")}:${diagnostic.getString("reason")}:${diagnostic.getString("type")}:${diagnostic.getString("frame")}"
  }
  /**
   * Tears down a lost or closing worker once, guarded by deathHandled. It releases pauses, retires
   * the lease, unlinks and unbinds, fails show waiters with browser_worker_lost and pending
   * requests with browser_worker_lost_inspect_actions, and clears timers. It then reads the
   * worker's failure report before failing startup waiters and starting cleanup.
   */
  private fun died(session: Session, error: Throwable? = null) {
    if (!current(session) || session.state == "DEAD" || session.deathHandled) return
    session.deathHandled = true
    session.startupCancelled.set(true)
    session.state = "CLOSING"
    // Records the phase and error before state is cleared. A report read from the worker's file
    // later replaces it, because startupFailure keeps whatever is already stored.
    if (session.ready.isNotEmpty()) startupFailure(session, error)
    session.surfacePause?.release(); session.surfacePause = null
    session.decisionPauses.values.forEach(PririTixPhoneTaskService.OverlayPauseLease::release); session.decisionPauses.clear()
    session.phoneTasks.clear()
    retiredLeases.add(session.hostId to session.clientLease)
    session.death?.let { recipient -> session.binder?.let { binder -> runCatching { binder.unlinkToDeath(recipient, 0) } } }; session.death = null; session.remote = null; session.binder = null; session.surfaceShown = false
    val connection = session.binding; session.binding = null; if (session.bindRegistered && connection != null) runCatching { context.unbindService(connection) }; session.bindRegistered = false
    session.showing.toList().also { session.showing.clear() }.forEach { it.second("browser_worker_lost") }
    session.pending.values.toList().forEach { it.second("browser_worker_lost_inspect_actions", null) }
    session.pending.clear(); session.methods.clear(); session.requestTabs.clear(); session.deadlines.values.toList().also { session.deadlines.clear() }.forEach(handler::removeCallbacks)
    sessionIo.execute {
      val diagnostic = readStartupFailure(session.id)
      handler.post {
        if (!current(session) || session.state != "CLOSING") return@post
        diagnostic?.let { session.startupFailure = it }
        // Startup waiters get the detailed reason; it falls back to the plain prefix only if no
        // waiters remain to report to.
        val startupReason = if (session.ready.isNotEmpty()) startupFailure(session, error) else "browser_process_start_failed"
        val starting = session.ready.toList()
        session.ready.clear()
        starting.forEach { it.second(startupReason) }
        finishCleanup(session)
      }
    }
  }
  /**
   * Runs only for a closing session that died, is unbound, has no imports left and has no attempt
   * queued. FinishCleanupOutcome runs under the startup lock, bounded by CLOSE_ATTEMPT_MS. On
   * success the session becomes DEAD, active is cleared and close callbacks run; on failure it
   * retries.
   */
  private fun finishCleanup(session: Session) {
    if (!current(session) || session.state != "CLOSING" || session.binder != null || session.bindRegistered || !session.deathHandled || session.imports > 0 || session.cleanupPending) return
    session.cleanupPending = true
    session.closeDeadline = SystemClock.elapsedRealtime() + CLOSE_ATTEMPT_MS
    val id = session.id
    sessionIo.execute {
      val result = runCatching {
        // The key, the lease, the session directory and the failure report are removed under the
        // startup lock (FinishCleanupOutcome). A failure retries every 100 ms.
        PririTixBrowserAccounts.withStartupLock(context, session.closeDeadline) { FinishCleanupOutcome(this, id)() }
      }
      handler.post {
        session.cleanupPending = false
        // Conditions are checked again because a binder or an import may have come back while the
        // attempt ran.
        if (!current(session) || session.state != "CLOSING" || session.binder != null || session.bindRegistered || session.imports > 0) return@post
        result.onSuccess {
          session.state = "DEAD"
          active = null
          session.closed.toList().also { session.closed.clear() }.forEach { it.first() }
        }.onFailure { handler.postDelayed({ finishCleanup(session) }, 100L) }
      }
    }
  }
  /**
   * Copies a worker export into the cache and points the result's uri at the copy, so the caller
   * never sees the worker's path. The source must sit directly in root/<session>/exports, be named
   * by 36 hex or hyphen characters with .png or .download, and have exactly the declared bytes.
   */
  private fun transferArtifact(result: JSONObject, nativeSessionId: String, consumeSource: Boolean = true): File {
    val value = result.getJSONObject("value")
    val source = File(URI(value.getString("uri")))
    val expectedDirectory = File(File(root, nativeSessionId), "exports")
    check(source.canonicalFile.parentFile == expectedDirectory.canonicalFile && source.canonicalPath == source.absolutePath && source.name.matches(Regex("^[a-f0-9-]{36}\\.(png|download)$")))
    // The length must be at least 1, below 2^53, and equal to the declared bytes.
    check(source.length() in 1 until (1L shl 53) && source.length() == value.getLong("bytes"))
    val destinationDirectory = File(context.cacheDir, "priritix-browser").apply { mkdirs() }
    val destination = File(destinationDirectory, if (consumeSource) source.name else "${UUID.randomUUID()}.download")
    var created = false
    try {
      check(destinationDirectory.usableSpace >= value.getLong("bytes")) { "browser_download_storage_unavailable" }
      // createNewFile fails if the name already exists, so an existing file is never overwritten.
      check(destination.createNewFile()); created = true
      val digest = MessageDigest.getInstance("SHA-256")
      var bytes = 0L
      FileInputStream(source).use { input ->
        FileOutputStream(destination).use { output ->
          val buffer = ByteArray(16384)
          // The running count stops the copy as soon as it passes the declared size; the full
          // length and SHA-256 are compared after the copy.
          while (true) {
            val length = input.read(buffer)
            if (length < 0) break
            bytes += length
            check(bytes <= value.getLong("bytes"))
            digest.update(buffer, 0, length)
            output.write(buffer, 0, length)
          }
        }
      }
      check(bytes == value.getLong("bytes") && digest.digest().joinToString("") { "%02x".format(it) } == value.getString("sha256"))
      value.put("uri", destination.toURI().toString())
    } catch (error: Throwable) {
      // A failed copy removes its partial file. The finally still deletes the consumed source, so
      // a failed screenshot or download leaves no export behind.
      if (created) destination.delete()
      throw error
    } finally {
      if (consumeSource) source.delete()
    }
    return destination
  }

  /**
   * Deletes a session directory that is directly under root and named by 36 hex or hyphen
   * characters. Entries are removed deepest first. Each one must resolve to itself inside the
   * directory, and the first failed delete throws and leaves the rest in place.
   */
  fun removeOwnedDirectory(directory: File) {
    check(directory.name.matches(Regex("^[a-f0-9-]{36}$")) && directory.canonicalFile.parentFile == root.canonicalFile)
    if (!directory.exists()) return
    directory.walkBottomUp().forEach { entry ->
      check(entry.canonicalPath == entry.absolutePath && entry.canonicalPath.startsWith(directory.canonicalPath))
      check(entry.delete())
    }
  }

  /**
   * Removes cacheDir/priritix-browser-uploads/<session>, holding at most 16 reservation
   * directories with at most two payload files each. Anything unexpected in name, type, count or
   * path resolution throws browser_cleanup_incomplete.
   */
  fun removeOwnedUploadSnapshots(nativeSessionId: String) {
    check(nativeSessionId.matches(Regex("^[a-f0-9-]{36}$")))
    val cacheRoot = context.cacheDir.canonicalFile
    val uploadRoot = File(cacheRoot, "priritix-browser-uploads")
    val sessionDirectory = File(uploadRoot, nativeSessionId)
    check(
      uploadRoot.canonicalFile == uploadRoot.absoluteFile &&
        uploadRoot.parentFile == cacheRoot &&
        sessionDirectory.canonicalFile == sessionDirectory.absoluteFile
    )
    if (!sessionDirectory.exists()) return
    val reservations = sessionDirectory.listFiles() ?: error("browser_cleanup_incomplete")
    if (reservations.size > 16) error("browser_cleanup_incomplete")
    reservations.forEach { reservation ->
      check(
        reservation.name.matches(Regex("^[a-f0-9-]{36}$")) &&
          reservation.isDirectory &&
          reservation.canonicalFile == reservation.absoluteFile &&
          reservation.canonicalFile.parentFile == sessionDirectory
      )
      val children = reservation.listFiles() ?: error("browser_cleanup_incomplete")
      if (children.size > 2) error("browser_cleanup_incomplete")
      children.forEach { child ->
        check(
          child.name.matches(Regex("^payload\\.(pending|[a-z0-9]{1,16})$")) &&
            child.isFile &&
            child.canonicalFile == child.absoluteFile &&
            child.canonicalFile.parentFile == reservation
        )
        if (!child.delete()) error("browser_cleanup_incomplete")
      }
      if (!reservation.delete()) error("browser_cleanup_incomplete")
    }
    // The final exists() check makes the call throw if the directory is still there after delete.
    if (!sessionDirectory.delete() || sessionDirectory.exists()) {
      error("browser_cleanup_incomplete")
    }
  }
}
