/*
 * Runs a bound Android service on the main looper that hosts browser tabs and relays request and
 * reply messages between the client Messenger and those tabs. Incoming messages are buffered until
 * process startup is configured. They are then checked for uid, protocol, session and token and
 * routed to the tab named by tab_id or to the active tab, with large parameters read from a file
 * descriptor on a background thread first. Tabs answer through deliver, which drops messages from
 * stale tabs and moves large results into a descriptor. Tab commands, page-opened windows and
 * download commands share the tabs map, activeId and the companion current pointer, and failed
 * commands roll these back; shutdown tears everything down once and kills the process.
 */
package com.priritix.agent

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class PririTixBrowserSessionService : Service() {
    /**
     * Main-looper handler that brings background transport work back to the main thread and posts
     * the final process kill.
     */
    private val handler = Handler(Looper.getMainLooper())
    internal val usedIds = HashSet<String>()
    /**
     * A single thread, so descriptor reads of incoming parameters and attachments of large results
     * run one at a time in submission order.
     */
    internal val uploadIo: ExecutorService = Executors.newSingleThreadExecutor()
    internal val downloadIo: ExecutorService = Executors.newFixedThreadPool(2)
    internal val uploadSnapshots = HashMap<String, PririTixBrowserTab.UploadSnapshot>()
    /**
     * Insertion order matters: tabState lists tabs in this order, and closing the active tab falls
     * back to the first other key.
     */
    private val tabs = LinkedHashMap<String, PririTixBrowserTab>()
    /**
     * Tabs already removed from tabs that still hold downloads; deliver keeps forwarding their
     * download events and closes each one when its count reaches zero.
     */
    private val downloadTabs = ArrayList<PririTixBrowserTab>()
    internal var client: Messenger? = null
    /**
     * Starts as "main", the id of the tab created once startup is configured.
     */
    private var activeId = "main"
    internal val activeTabId: String get() = activeId
    internal var uploadSnapshotBytes = 0L
    /**
     * Until this flips in the startup callback, messages from this process's own uid are buffered
     * rather than handled.
     */
    private var workerConfigured = false
    /**
     * Set only by shutdown; every handler and posted callback checks it so nothing is sent or
     * created afterwards.
     */
    private var closing = false
    /**
     * Set once a restore completes, so a restore is accepted at most once; the restore's finally
     * block also reads it to decide whether to discard the new tabs.
     */
    private var directoryRestored = false
    private val startupMessages = ArrayList<Message>()
    /**
     * Maps a request id to the tab expected to answer it, so a cancel can reach that tab; deliver
     * clears the entry when that tab sends a message with the id.
     */
    private val requestTabs = HashMap<String, PririTixBrowserTab>()
    internal var executionProgress: JSONObject? = null
    /**
     * Concurrent because the upload thread polls it while reading a descriptor and the main thread
     * adds to it.
     */
    private val cancelledTransport = ConcurrentHashMap.newKeySet<String>()
    internal var hapticsEnabled = false

    private val incomingHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            if (closing) return
            if (!workerConfigured) {
                // A copy is kept because the looper recycles the original message once dispatch
                // returns.
                if (message.sendingUid == android.os.Process.myUid()) startupMessages += Message.obtain(message)
                return
            }
            val config = PririTixBrowserProcessStartup.config ?: return
            val data = message.data
            // Any message that fails the uid, protocol 1, session or token check is dropped
            // without a reply.
            if (message.sendingUid != android.os.Process.myUid() ||
                data.getInt("protocol") != 1 ||
                data.getString("session") != config.optString("session") ||
                data.getString("token") != config.optString("token")
            ) return
            val method = data.getString("method") ?: return
            val requestId = data.getString("id") ?: return
            // Only hello may come from a Messenger other than the registered client; every other
            // method needs its replyTo binder to match client.
            if (method != "hello" && (client == null || client?.binder != message.replyTo?.binder)) return
            // Marking the id stops an in-flight descriptor read and discards its later result; the
            // tab bound to the request, if any, also receives the cancel.
            if (method == "cancel") {
                cancelledTransport += requestId
                requestTabs.remove(requestId)?.receive(message)
                return
            }
            // hello and close always go to the active tab, whatever tab_id they carry.
            if (method == "hello" || method == "close") {
                tabs[activeId]?.receive(message)
                return
            }
            // Parameters too large to pass inline arrive through a file descriptor.
            data.getParcelable<ParcelFileDescriptor?>("params_fd")?.let { descriptor ->
                val response = Message.obtain(message).apply { this.data.remove("params_fd") }
                uploadIo.execute {
                    val decoded = runCatching {
                        // The read is given a check it can poll to stop early once the request is
                        // cancelled.
                        PririTixBrowserTransport.read(descriptor) { cancelledTransport.contains(requestId) }
                    }
                    // Posted back to the main thread because the tab maps and client are only
                    // touched there.
                    handler.post {
                        // The result is dropped if the service is closing, the request was
                        // cancelled meanwhile, or a different client is now bound.
                        if (closing || cancelledTransport.contains(requestId) ||
                            client?.binder != response.replyTo?.binder) return@post
                        decoded.fold(
                            onSuccess = { response.data.putString("params", it); handleMessage(response) },
                            onFailure = {
                                runCatching {
                                    // The failure reply carries session, token and id so the
                                    // client can match it to its request; send errors are ignored.
                                    client?.send(
                                        Message.obtain().apply {
                                            this.data = Bundle().apply {
                                                putString("session", config.getString("session"))
                                                putString("token", config.getString("token"))
                                                putInt("protocol", 1)
                                                putString("id", requestId)
                                                putString("error", "browser_params_transport_failed")
                                            }
                                        }
                                    )
                                }
                            },
                        )
                    }
                }
                return
            }
            // A request cancelled before it arrived is dropped silently.
            if (cancelledTransport.contains(requestId)) return
            // A missing params string counts as an empty object; unparseable JSON leaves
            // parameters null, reported below as browser_params_invalid.
            val parameters = runCatching {
                JSONObject(data.getString("params") ?: "{}")
            }.getOrNull()
            // For browser_command, tab_id is read from the nested params, except the "tabs"
            // operation, which always targets the active tab; e.g.
            // {"operation":"click","params":{"tab_id":"t1"}} goes to t1, while the same with
            // operation "tabs" goes to the active tab. Other methods read tab_id from the top
            // level.
            val tabCall = parameters
                ?.takeIf { data.getString("method") == "browser_command" }
            val tabParameters = if (tabCall != null) {
                if (tabCall.optString("operation") == "tabs") null else tabCall.optJSONObject("params")
            } else parameters
            val requestedTab = tabParameters?.opt("tab_id")
            // A supplied tab_id must be a non-empty string of at most 160 characters; a numeric
            // tab_id such as 5 makes the request invalid.
            val invalidRequestedTab = parameters == null ||
                (requestedTab != null && (requestedTab !is String || requestedTab.isEmpty() || requestedTab.length > 160))
            // When the supplied tab_id is not a string, the active id is used only so the error
            // reply has a tab_id to echo.
            val targetId = (requestedTab as? String) ?: activeId
            val target = if (invalidRequestedTab) null else tabs[targetId]
            if (target == null) {
                runCatching {
                    client?.send(
                        Message.obtain().apply {
                            this.data = Bundle().apply {
                                putString("session", config.getString("session"))
                                putString("token", config.getString("token"))
                                putInt("protocol", 1)
                                putString("id", requestId)
                                putString("tab_id", targetId)
                                // Invalid parameters and an unknown tab are reported with
                                // different error codes.
                                putString("error", if (invalidRequestedTab) "browser_params_invalid" else "browser_tab_not_found")
                            }
                        }
                    )
                }
                return
            }
            try {
                // Tabs can exist without being initialized, so the first request to one
                // initializes it.
                if (!target.initialized()) target.initialize()
                target.receive(message)
            } catch (failure: Exception) {
                requestTabs[requestId] = target
                // The exception message becomes the error, falling back to
                // browser_tab_start_failed.
                target.reply(requestId, error = failure.message ?: "browser_tab_start_failed")
            }
        }
    }
    /**
     * Its binder is what onBind hands to clients.
     */
    private val messenger = Messenger(incomingHandler)

    override fun onCreate() {
        super.onCreate()
        // Once startup is configured, the main tab is created and made current. Then buffered
        // messages are replayed in arrival order from a snapshot of the list, so they pass through
        // the full checks.
        PririTixBrowserProcessStartup.whenConfigured {
            if (closing) return@whenConfigured
            val tab = PririTixBrowserTab(this, "main").also { tabs["main"] = it; current = it }
            tab.initialize()
            workerConfigured = true
            val pending = startupMessages.toList()
            startupMessages.clear()
            pending.forEach { incomingHandler.handleMessage(it) }
        }
    }

    /**
     * Not sticky, so the system does not recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) =
        Service.START_NOT_STICKY

    override fun onBind(intent: Intent): IBinder = messenger.binder

    /**
     * Losing the binding ends the session; returning false means onRebind is not requested.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        shutdown()
        return false
    }

    /**
     * Messages from tabs no longer in the map are dropped, except browser_download_event messages
     * from tabs kept in downloadTabs.
     */
    internal fun deliver(tab: PririTixBrowserTab, message: Message) {
        if (closing || tabs[tab.tabId] !== tab &&
            !(downloadTabs.contains(tab) && message.data.getString("id") == "browser_download_event")
        ) return
        val id = message.data.getString("id")
        if (id != null && requestTabs[id] === tab) requestTabs.remove(id)
        // Readiness and surface events from tabs other than the active one are not forwarded, so
        // the client sees only the visible tab's surface state.
        if (tab.tabId != activeId && id in listOf(
                "ready",
                "surface",
                "surface_attached",
                "surface_detached",
            )
        ) return
        // The client is captured now; the asynchronous send goes ahead only if the same client is
        // still bound.
        val endpoint = client
        val result = message.data.getString("result")
        // Large results are handed over through a file descriptor instead of inline.
        if (result != null && result.length > 16384) {
            val response = Message.obtain(message)
            uploadIo.execute {
                var descriptor: ParcelFileDescriptor? = null
                try {
                    // attach receives the response bundle and the key "result". On failure, both
                    // result and result_fd are cleared and an error is sent in their place.
                    descriptor = PririTixBrowserTransport.attach(
                        response.data,
                        "result",
                        result,
                        this,
                    )
                    handler.post {
                        try {
                            if (!closing && client?.binder == endpoint?.binder) {
                                runCatching { endpoint?.send(response) }
                            }
                        } finally {
                            // The local descriptor is closed once the send attempt is over,
                            // whether or not the send happened.
                            descriptor?.close()
                        }
                    }
                } catch (failure: Exception) {
                    descriptor?.close()
                    handler.post {
                        if (!closing && client?.binder == endpoint?.binder) {
                            response.data.remove("result")
                            response.data.remove("result_fd")
                            response.data.putString("error", "browser_response_transport_failed")
                            runCatching { endpoint?.send(response) }
                        }
                    }
                }
            }
        } else {
            // Send failures, such as a dead client, are ignored.
            runCatching { endpoint?.send(message) }
        }
        // Each download event from a retained tab rechecks its count, and the tab is closed for
        // good once none remain.
        if (id == "browser_download_event" &&
            downloadTabs.contains(tab) && tab.retainedDownloads() == 0
        ) {
            downloadTabs.remove(tab)
            tab.closeTab()
        }
    }

    /**
     * A snapshot of all tabs in insertion order; ready reflects only the active tab.
     */
    private fun tabState() = JSONObject()
        .put("ok", true).put("active_tab_id", activeId)
        .put("tabs", JSONArray(tabs.values.map { it.tabMetadata() }))
        .put("ready", tabs[activeId]?.isReady() == true)

    internal fun publishTabs(source: PririTixBrowserTab) = source.emitTabs(tabState())

    internal fun commandTabs(source: PririTixBrowserTab, id: String, params: JSONObject) {
        // The active id, tab and attached activity are captured first so the catch block can roll
        // back to them.
        val previousId = activeId
        val previousTab = tabs[previousId]
        val previousActivity = previousTab?.attachedActivity()
        var createdId: String? = null
        try {
            val action = params.optString("action")
            // Unknown actions throw, and the catch block turns that into an error reply from the
            // source tab.
            if (action !in listOf("list", "new", "switch", "close", "restore", "ensure")) {
                throw IllegalStateException("browser_method_denied")
            }
            when (action) {
            "list" -> {
                source.reply(id, tabState())
                return
            }
            "restore" -> {
                // New tabs are collected here and only swapped in after every record has been
                // validated and the target tab has initialized.
                val replacement = LinkedHashMap<String, PririTixBrowserTab>()
                try {
                    val config = PririTixBrowserProcessStartup.config ?: throw IllegalStateException("browser_process_unconfigured")
                    // A restore needs an account_id, no earlier restore, and the source as the
                    // only tab under "main", and the source must allow it.
                    if (config.isNull("account_id") || directoryRestored || tabs.size != 1 || tabs["main"] !== source || !source.canRestoreDirectory()) {
                        throw IllegalStateException("browser_tab_restore_conflict")
                    }
                    val snapshot = params.getJSONObject("manifest")
                    val records = snapshot.getJSONArray("tabs")
                    // The version must be numeric and equal to 1, so 1 or 1.0 pass, and at least
                    // one record is required.
                    if (snapshot.opt("version") !is Number || snapshot.getDouble("version") != 1.0 ||
                        records.length() <= 0
                    ) throw IllegalStateException("browser_tab_restore_invalid")
                    for (index in 0 until records.length()) {
                        val record = records.getJSONObject(index)
                        val tabId = record.getString("id")
                        val tabUrl = record.getString("url")
                        // Ids must be 1 to 160 letters, digits, underscores or hyphens and unique;
                        // desktopMode must be a boolean and the URL must pass the URL policy.
                        val identifierPattern = Regex("^[a-zA-Z0-9_-]{1,160}$")
                        if (!identifierPattern.matches(tabId) || tabId in replacement ||
                            record.opt("desktopMode") !is Boolean || !PririTixBrowserUrlPolicy.allowed(tabUrl, true)
                        ) throw IllegalStateException("browser_tab_restore_invalid")
                        replacement[tabId] = PririTixBrowserTab(
                            this,
                            tabId,
                            tabUrl,
                            initialDesktopSite = record.getBoolean("desktopMode"),
                            initialGeneration = source.tabMetadata().getInt("generation") + 1,
                            restoredPending = true,
                        )
                    }
                    val desiredId = snapshot.getString("active_tab_id")
                    if (desiredId !in replacement) throw IllegalStateException("browser_tab_restore_invalid")
                    // Only the tab that will be active is initialized now; the others stay pending
                    // until a request or ensure reaches them.
                    replacement.getValue(desiredId).initialize()
                    if (!replacement.getValue(desiredId).initialized()) {
                        throw IllegalStateException("browser_tab_allocation_failed")
                    }
                    // The activity moves from the source to the restored tab across the swap of
                    // the map, active id and current pointer.
                    val attached = source.attachedActivity()
                    attached?.let(source::detach)
                    tabs.clear()
                    tabs.putAll(replacement)
                    activeId = desiredId
                    current = replacement.getValue(desiredId)
                    directoryRestored = true
                    attached?.let { replacement.getValue(desiredId).attach(it) }
                    // The restored tab answers the request because the source is closed next.
                    requestTabs[id] = replacement.getValue(desiredId)
                    source.closeTab()
                    replacement.getValue(desiredId).let { restored ->
                        restored.emitTabs(tabState())
                        restored.reply(id, tabState().put("restore_verified", true))
                    }
                } finally {
                    // Tabs built for a restore that did not complete are discarded.
                    if (!directoryRestored) replacement.values.forEach { runCatching { it.closeTab() } }
                }
                return
            }
            "ensure" -> {
                // ensure initializes a named tab without changing which tab is active.
                val tab = tabs[params.getString("tab_id")] ?: throw IllegalStateException("browser_tab_not_found")
                if (!tab.initialized()) tab.initialize()
                source.reply(id, tabState())
                return
            }
            }
            var targetId = params.optString("tab_id")
            if (action == "new") {
                // New tabs default to about:blank, must pass the URL policy and get a random UUID
                // id.
                val url = params.optString("url", "about:blank")
                if (!PririTixBrowserUrlPolicy.allowed(url, true)) throw IllegalStateException("browser_public_url_required")
                UUID.randomUUID().toString().also {
                    createdId = it
                    targetId = it
                    tabs[it] = PririTixBrowserTab(this, it, url)
                }
            } else if (!tabs.containsKey(targetId)) {
                throw IllegalStateException("browser_tab_not_found")
            }
            val closingTab = if (action == "close") tabs[targetId] else null
            // A busy tab cannot be closed.
            if (closingTab?.isBusy() == true) throw IllegalStateException("browser_session_busy")
            // Closing an inactive tab just removes and retires it; the active tab is unchanged.
            if (action == "close" && targetId != activeId) {
                tabs.remove(targetId)
                closingTab?.let(::retireTab)
                source.emitTabs(tabState())
                source.reply(id, tabState())
                return
            }
            val retargetId = if (action == "close") {
                // Closing the active tab switches to the first other tab in order, or to a fresh
                // blank tab if it was the last. With tabs [main, A] and main active, closing main
                // makes A active.
                tabs.keys.firstOrNull { it != targetId } ?: UUID.randomUUID().toString().also {
                    createdId = it
                    tabs[it] = PririTixBrowserTab(this, it)
                }
            } else targetId
            // activate, when present, must be a boolean; only "new" reads it, defaulting to true.
            if (params.has("activate") && params.opt("activate") !is Boolean) {
                throw IllegalStateException("browser_params_invalid")
            }
            val shouldActivate = action != "new" || params.optBoolean("activate", true)
            val activeTab = tabs.getValue(activeId)
            val activeActivity = activeTab.attachedActivity()
            if (shouldActivate && retargetId != activeId) {
                // Switching away is refused while the active tab has a foreground operation.
                if (activeTab.hasForegroundOperation()) throw IllegalStateException("browser_session_busy")
                activeActivity?.let(activeTab::detach)
                activeId = retargetId
                current = tabs.getValue(retargetId)
            }
            val tab = tabs.getValue(retargetId)
            val wasInitialized = tab.initialized()
            val initializationActivity = if (shouldActivate) activeActivity else null
            source.emitTabs(tabState())
            if (!wasInitialized) tab.initialize()
            initializationActivity?.let(tab::attach)
            // The closed tab is removed only after the replacement has been initialized and
            // attached.
            closingTab?.let { tabs.remove(it.tabId); retireTab(it) }
            // The target tab answers the request.
            requestTabs[id] = tab
            tab.emitTabs(tabState())
            tab.publishNavigationState()
            val result = tabState()
            createdId?.let { result.put("created_tab_id", it) }
            tab.reply(id, result)
        } catch (failure: Throwable) {
            // Errors other than exceptions and out-of-memory are rethrown; out-of-memory is
            // reported as browser_tab_allocation_failed.
            if (failure !is Exception && failure !is OutOfMemoryError) throw failure
            // Roll back to the tab that was active before the command.
            val previous = tabs[previousId]
            if (previous != null) {
                // The activity is taken from whichever tab became active and returned to the
                // previous one; a tab created by this command is removed and closed.
                tabs[activeId]?.attachedActivity()?.let { tabs[activeId]?.detach(it) }
                activeId = previousId
                current = previous
                previousActivity?.let(previous::attach)
            }
            createdId?.let { tabs.remove(it)?.let { orphan -> runCatching { orphan.closeTab() } } }
            // The source tab answers the failure.
            requestTabs[id] = source
            source.reply(
                id,
                error = when (failure) {
                    is OutOfMemoryError -> "browser_tab_allocation_failed"
                    else -> failure.message ?: "browser_tab_failed"
                },
            )
        }
    }

    /**
     * False when there is no active tab.
     */
    internal fun isSurfaceShown(surfaceId: String?) = tabs[activeId]?.isSurfaceShown(surfaceId) == true

    internal fun openWindow(
        source: PririTixBrowserTab,
        isDialog: Boolean,
        userGesture: Boolean,
        result: Message,
    ): Boolean {
        // Only a user-gesture, non-dialog window opened by the active, idle tab while not closing
        // is accepted.
        if (closing || isDialog || !userGesture || tabs[activeId] !== source || source.hasForegroundOperation()) {
            return false
        }
        val transport = result.obj as? WebView.WebViewTransport ?: return false
        val id = UUID.randomUUID().toString()
        val activity = source.attachedActivity()
        var created: PririTixBrowserTab? = null
        try {
            // A window the page opens gets its first navigation through the transport below, so
            // it loads nothing itself.
            created = PririTixBrowserTab(this, id, bootstrap = false).also {
                tabs[id] = it
            }
            created.initialize()
            activity?.let(source::detach)
            activeId = id
            current = created
            activity?.let(created::attach)
            // The new tab's WebView is handed to the transport and the result is sent, so the
            // opened page loads into that tab.
            transport.setWebView(created.webView)
            result.sendToTarget()
            created.emitTabs(tabState())
            return true
        } catch (failure: Throwable) {
            if (failure !is Exception && failure !is OutOfMemoryError) throw failure
            // On failure the partly built tab is discarded and the source becomes active again
            // with its activity.
            tabs.remove(id)
            created?.let { runCatching { it.closeTab() } }
            activeId = source.tabId
            current = source
            activity?.let(source::attach)
            return false
        }
    }

    internal fun downloadCommand(operation: String, value: JSONObject, target: PririTixBrowserTab?): JSONObject {
        // A given tab is the only candidate; otherwise all open tabs plus retained download tabs
        // are searched.
        val candidates = target?.let { listOf(it) } ?: (tabs.values + downloadTabs)
        if (operation == "download_state") {
            // Downloads are sorted by id and paged after after_id, 64 at a time. With 70 downloads
            // the first page returns 64 with next_after_id set to the 64th id; the next call
            // returns 6 and null. An empty after_id starts from the beginning.
            val afterId = if (value.has("after_id")) value.getString("after_id") else ""
            if (afterId.isNotEmpty() && !Regex("[a-zA-Z0-9_-]{1,160}").matches(afterId)) {
                throw IllegalArgumentException("browser_params_invalid")
            }
            val downloads = candidates.flatMap { it.downloadStates() }.sortedBy { it.getString("id") }
                .filter { it.getString("id") > afterId }
            val page = downloads.take(64)
            return JSONObject()
                .put("downloads", JSONArray(page))
                .put("next_after_id", if (downloads.size > page.size) page.last().getString("id") else JSONObject.NULL)
        }
        // Other operations go to the first candidate owning the id.
        val owner = candidates.firstOrNull { it.hasDownload(value.optString("id")) }
            ?: throw IllegalStateException("browser_download_not_found")
        return owner.ownedDownloadCommand(operation, value)
    }

    internal fun bindRequest(id: String, tab: PririTixBrowserTab) {
        requestTabs[id] = tab
    }

    internal fun retainedDownloads(): Int =
        (tabs.values + downloadTabs).sumOf { it.retainedDownloads() }

    /**
     * A tab still holding downloads moves to downloadTabs, and closeTab is told whether to keep
     * them.
     */
    private fun retireTab(tab: PririTixBrowserTab) {
        val retainDownloads = tab.retainedDownloads() > 0
        if (retainDownloads) downloadTabs += tab
        tab.closeTab(retainDownloads)
    }

    /**
     * Idempotent: later calls return at once.
     */
    internal fun shutdown() {
        if (closing) return
        closing = true
        startupMessages.clear()
        PririTixBrowserProcessStartup.cancelPreparation()
        requestTabs.clear()
        executionProgress = null
        (tabs.values + downloadTabs).toList().forEach { runCatching { it.closeTab() } }
        tabs.clear()
        downloadTabs.clear()
        current = null
        stopSelf()
        // The kill is posted so it runs after the current main-thread work finishes.
        handler.post { android.os.Process.killProcess(android.os.Process.myPid()) }
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    /**
     * Only the active tab may end the session, and only while no tab is busy.
     */
    internal fun canEndSession(source: PririTixBrowserTab) =
        !closing && tabs[activeId] === source && tabs.values.none { it.isBusy() }

    /**
     * Points at the active tab; only this class sets it, and it is null after shutdown.
     */
    companion object { var current: PririTixBrowserTab? = null; private set }
}
