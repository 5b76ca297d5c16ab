package com.priritix.agent

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.Settings
import android.view.Display
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.priritix.agent.runtime.DeviceRuntimeManager
import com.priritix.agent.runtime.IPririTixDeviceService
import java.io.File
import java.security.MessageDigest
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The phone side of the agent's tasks: accessibility setup, scheduled phone tasks, foreground tool
 * confirmations, actions on other apps through [PririTixAccessibilityService], the installed apps
 * and geocoding.
 */
class PririTixAutomationModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    private val handler = Handler(Looper.getMainLooper())
    private val background = Executors.newSingleThreadExecutor()
    private val hybridLease = PririTixHybridLease()

    /** The accessibility setup waiting for the service to connect, and whether to come back. */
    private var accessibilityRequest: Pair<Promise, Boolean>? = null

    /** The newest foreground tool confirmation, its phone task and how to cancel it. */
    var foregroundConfirmationId: String? = null
    var foregroundConfirmationTask: String? = null
    var dismissForegroundConfirmation: (() -> Unit)? = null

    private val serviceConnected = PririTixAutomationModuleAccessibilityServiceConnected(this)
    private val taskStopped: (String) -> Unit = { taskId ->
        handler.post { if (foregroundConfirmationTask == taskId) dismissForegroundConfirmation?.invoke() }
    }

    init {
        PririTixAccessibilityService.connected = serviceConnected
        PririTixPhoneTaskService.stopped = taskStopped
    }

    override fun getName(): String = NAME

    override fun invalidate() {
        if (PririTixAccessibilityService.connected === serviceConnected) PririTixAccessibilityService.connected = null
        if (PririTixPhoneTaskService.stopped === taskStopped) PririTixPhoneTaskService.stopped = null
        background.shutdown()
        hybridLease.close()
        super.invalidate()
    }

    // Accessibility setup

    private fun accessibilityAnswer(enabled: Boolean, opened: Boolean, confirmed: Boolean, reason: String? = null) =
        Arguments.createMap().apply {
            putBoolean("enabled", enabled)
            putBoolean("opened", opened)
            putBoolean("confirmed", confirmed)
            if (reason != null) putString("reason_code", reason)
        }

    /**
     * Sends the user to the accessibility settings to turn the service on and answers once it
     * connects. Unless JS says the user [confirmed] the disclosure already, it is shown first.
     */
    @ReactMethod
    fun openAccessibilitySettings(confirmed: Boolean, promise: Promise) {
        if (PririTixAccessibilityService.instance != null) {
            promise.resolve(accessibilityAnswer(true, false, confirmed))
            return
        }
        val activity = currentActivity ?: run {
            promise.resolve(accessibilityAnswer(false, false, confirmed, "accessibility_needs_foreground"))
            return
        }
        val fromForeground = context.lifecycleState == LifecycleState.RESUMED
        val action = Settings.ACTION_ACCESSIBILITY_SETTINGS
        val settingsIntent = Intent(action)
        val fallbackIntent = Intent(Settings.ACTION_SETTINGS)
        activity.runOnUiThread {
            if (confirmed) {
                acceptAccessibilityDisclosure(true, activity, settingsIntent, action, fallbackIntent, fromForeground, promise, null, DialogInterface.BUTTON_POSITIVE)
                return@runOnUiThread
            }
            AlertDialog.Builder(activity)
                .setTitle(R.string.accessibility_setup_title)
                .setMessage(R.string.accessibility_setup_disclosure)
                .setCancelable(false)
                .setPositiveButton(
                    R.string.accessibility_setup_agree,
                    PririTixAutomationModuleSettingsDialogAccept(confirmed, activity, settingsIntent, action, fallbackIntent, fromForeground, this, promise),
                )
                .setNegativeButton(
                    android.R.string.cancel,
                    PririTixAutomationModuleSettingsDialogDecline(confirmed, activity, settingsIntent, action, fallbackIntent, fromForeground, this, promise),
                )
                .show()
        }
    }

    /** The disclosure was accepted: open the settings, or the general ones where they are missing. */
    fun acceptAccessibilityDisclosure(
        confirmed: Boolean,
        activity: Activity,
        settingsIntent: Intent,
        action: String,
        fallbackIntent: Intent,
        fromForeground: Boolean,
        promise: Promise,
        dialog: DialogInterface?,
        which: Int,
    ) {
        dialog?.dismiss()
        accessibilityRequest?.first?.resolve(accessibilityAnswer(false, false, confirmed, "accessibility_request_replaced"))
        accessibilityRequest = promise to fromForeground
        val opened = listOf(settingsIntent, fallbackIntent).any { intent ->
            try {
                activity.startActivity(intent)
                true
            } catch (error: ActivityNotFoundException) {
                false
            }
        }
        if (!opened) {
            accessibilityRequest = null
            promise.resolve(accessibilityAnswer(false, false, true, "accessibility_settings_unavailable").apply {
                putString("action", action)
            })
        }
    }

    /** The disclosure was declined: nothing opens and the service stays off. */
    fun declineAccessibilityDisclosure(
        confirmed: Boolean,
        activity: Activity,
        settingsIntent: Intent,
        action: String,
        fallbackIntent: Intent,
        fromForeground: Boolean,
        promise: Promise,
        dialog: DialogInterface?,
        which: Int,
    ) {
        dialog?.dismiss()
        promise.resolve(accessibilityAnswer(false, false, confirmed, "accessibility_disclosure_declined"))
    }

    /** The service connected: answer the waiting setup and bring the app back if it sent the user. */
    fun returnFromAccessibilitySettings(service: PririTixAccessibilityService) {
        val (promise, fromForeground) = accessibilityRequest ?: return
        accessibilityRequest = null
        if (fromForeground) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                ?.let { intent -> runCatching { service.startActivity(intent) } }
        }
        promise.resolve(accessibilityAnswer(true, true, true))
    }

    // Phone tasks

    /** A step is its title, or a map that gives one. */
    private fun stepTitle(step: Any?): String = when (step) {
        is ReadableMap -> step.getString("title").orEmpty()
        is Map<*, *> -> step["title"]?.toString().orEmpty()
        else -> step?.toString().orEmpty()
    }

    private fun ReadableMap.list(key: String): List<*>? =
        if (hasKey(key) && getType(key) == ReadableType.Array) getArray(key)?.toArrayList() else null

    /**
     * Starts a phone task in [PririTixPhoneTaskService] (or updates the running one) and answers
     * with its receipt once the service reports it active.
     */
    @ReactMethod
    fun runPhoneTask(taskId: String, params: ReadableMap, promise: Promise) {
        val values = params.toHashMap()
        val steps = params.list("steps")
        val remaining = (params.list("remaining") ?: steps).orEmpty().map(::stepTitle)
        handler.post(
            PririTixAutomationModuleRunTask(
                SystemClock.elapsedRealtime(),
                PririTixPhoneTaskService.activeTaskId() == taskId,
                this,
                taskId,
                values,
                values["withOverlay"] == true,
                steps,
                values["withFallback"] == true,
                params.list("fallbackSteps"),
                values["retryOnFailure"] == true,
                params.list("candidates"),
                params.list("resultItems"),
                (values["maxAttempts"] as? Number)?.toInt() ?: 1,
                values["silent"] == true,
                promise,
                remaining,
            )
        )
    }

    fun runScheduledTask(
        startTime: Long,
        restart: Boolean,
        taskId: String,
        params: HashMap<*, *>,
        withOverlay: Boolean,
        steps: List<*>?,
        withFallback: Boolean,
        fallbackSteps: List<*>?,
        retryOnFailure: Boolean,
        candidates: List<*>?,
        resultItems: List<*>?,
        maxAttempts: Int,
        silent: Boolean,
        promise: Promise,
        remaining: List<String>,
    ) {
        // The fallback plan stands in for a task that brings no steps of its own.
        val fallback = withFallback && steps.isNullOrEmpty()
        val plan = if (fallback) fallbackSteps.orEmpty() else steps.orEmpty()
        val intent = Intent()
            .putExtra(PririTixPhoneTaskService.EXTRA_TASK_ID, taskId)
            .putExtra(PririTixPhoneTaskService.EXTRA_TITLE, params["title"] as? String)
            .putStringArrayListExtra(PririTixPhoneTaskService.EXTRA_STEPS, ArrayList(plan.map(::stepTitle)))
            .putStringArrayListExtra(PririTixPhoneTaskService.EXTRA_REMAINING, ArrayList(remaining))
            .putExtra(PririTixPhoneTaskService.EXTRA_OVERLAY, withOverlay)
            .putExtra(PririTixPhoneTaskService.EXTRA_SILENT, silent)
            .putExtra(PririTixPhoneTaskService.EXTRA_STARTED_AT, startTime)
            .putExtra(
                PririTixPhoneTaskService.EXTRA_RECEIPT,
                hashMapOf<String, Any?>(
                    "restart" to restart,
                    "fallback" to fallback,
                    "candidates" to (candidates?.size ?: 0),
                    "result_items" to (resultItems?.size ?: 0),
                    "attempts_left" to maxAttempts,
                ),
            )
        try {
            PririTixPhoneTaskService.start(context, intent)
        } catch (error: RuntimeException) {
            promise.reject("phone_task_start_failed", error.message ?: "phone_task_start_failed")
            return
        }
        lateinit var poll: Runnable
        val timeout = Runnable {
            handler.removeCallbacks(poll)
            if (retryOnFailure && maxAttempts > 1) {
                handler.post(
                    PririTixAutomationModuleRunTask(
                        SystemClock.elapsedRealtime(), true, this, taskId, params, withOverlay, steps, withFallback,
                        fallbackSteps, retryOnFailure, candidates, resultItems, maxAttempts - 1, silent, promise, remaining,
                    )
                )
            } else {
                promise.reject("phone_task_receipt_timeout", "phone_task_receipt_timeout")
            }
        }
        val wait = PririTixAutomationModuleAgentReceiptWait(taskId, handler, timeout, promise)
        poll = Runnable {
            wait()
            if (PririTixPhoneTaskService.agentReceipt(taskId)["active"] != true) handler.postDelayed(poll, RECEIPT_POLL_MS)
        }
        handler.postDelayed(timeout, (startTime + RECEIPT_TIMEOUT_MS - SystemClock.elapsedRealtime()).coerceAtLeast(0))
        handler.post(poll)
    }

    // Foreground tool confirmation

    /**
     * Asks the user in the foreground whether a tool may run; answers "confirmed", "cancelled" or
     * "expired" after [timeoutMs]. The task's progress overlay stays paused meanwhile.
     */
    @ReactMethod
    fun confirmForegroundTool(id: String, taskId: String?, title: String, message: String, timeoutMs: Double, promise: Promise) {
        val activity = currentActivity ?: run {
            promise.reject("confirmation_needs_foreground", "confirmation_needs_foreground")
            return
        }
        activity.runOnUiThread {
            val settled = Ref.BooleanRef()
            val expiry = Ref.ObjectRef<Runnable?>()
            val dialog = Ref.ObjectRef<AlertDialog?>()
            val pause = PririTixPhoneTaskService.pauseProgress(taskId ?: PririTixPhoneTaskService.activeTaskId(), NAME, CONFIRMATION_OWNER, id)
            val finish = PririTixAutomationModuleConfirmToolFinish(settled, expiry, handler, dialog, this, id, pause, promise)
            foregroundConfirmationId = id
            foregroundConfirmationTask = taskId
            dismissForegroundConfirmation = PririTixAutomationModuleConfirmToolCancel(finish)
            dialog.element = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish("confirmed") }
                .setNegativeButton(android.R.string.cancel) { _, _ -> finish("cancelled") }
                .setOnCancelListener { finish("cancelled") }
                .show()
            expiry.element = Runnable { finish("expired") }.also { handler.postDelayed(it, timeoutMs.toLong().coerceAtLeast(0)) }
        }
    }

    // Actions on other apps, through the accessibility service

    /** Tags a result with the native stage it came from and the service's state. */
    fun withNativeDiagnostic(result: WritableMap, stage: String): WritableMap = result.apply {
        putMap("native_diagnostic", Arguments.createMap().apply {
            putString("stage", stage)
            putBoolean("service_connected", PririTixAccessibilityService.instance != null)
            putInt("sdk", Build.VERSION.SDK_INT)
        })
    }

    private fun withService(promise: Promise, stage: String? = null, action: (PririTixAccessibilityService) -> Unit) {
        val service = PririTixAccessibilityService.instance
        if (service == null) {
            val answer = Arguments.createMap().apply {
                putBoolean("ok", false)
                putString("reason_code", "accessibility_service_unavailable")
            }
            promise.resolve(if (stage == null) answer else withNativeDiagnostic(answer, stage))
            return
        }
        handler.post { action(service) }
    }

    private fun nodeTarget(target: ReadableMap?): Map<String, String> =
        listOf("text", "description", "view_id").mapNotNull { key ->
            target?.takeIf { it.hasKey(key) && !it.isNull(key) }?.getString(key)?.let { key to it }
        }.toMap()

    /** Clicks a point ({x, y}) or the node whose text, description or view_id the target gives. */
    @ReactMethod
    fun click(target: ReadableMap, promise: Promise) {
        val result = PririTixAutomationModuleClickResult(promise)
        withService(promise) { service ->
            if (target.hasKey("x") && target.hasKey("y")) {
                service.clickPoint(target.getDouble("x").toFloat(), target.getDouble("y").toFloat(), result)
            } else {
                service.clickNode(nodeTarget(target), result)
            }
        }
    }

    /** Swipes up, down, left or right and answers whether the content was seen to move. */
    @ReactMethod
    fun swipe(direction: String, promise: Promise) {
        withService(promise) { service -> service.swipe(direction, SwipeResultHandler(promise)) }
    }

    @ReactMethod
    fun takeScreenshot(promise: Promise) {
        withService(promise, "screenshot_capture") { service -> service.screenshot(ScreenshotResultHandler(promise, this)) }
    }

    /** A global action, "snapshot" of the active window, or an action on the node [target] names. */
    @ReactMethod
    fun dispatchUiAction(action: String, target: ReadableMap?, text: String?, promise: Promise) {
        withService(promise, "ui_dispatch") { service ->
            service.dispatch(action, nodeTarget(target), text, PririTixAutomationModuleDispatchUiResult(promise, this))
        }
    }

    // Installed apps

    /** Launchable apps as {name, packageName}, by name regardless of case, then package. */
    @ReactMethod
    fun listInstalledApps(promise: Promise) {
        val packageManager = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val apps = packageManager.queryIntentActivities(launcher, 0)
            .map { it.loadLabel(packageManager).toString() to it.activityInfo.packageName }
            .distinct()
            .sortedWith(compareBy(PririTixAutomationModuleAppNameKey, PririTixAutomationModulePackageNameKey))
        promise.resolve(Arguments.createArray().apply {
            apps.forEach { (label, packageName) ->
                pushMap(Arguments.createMap().apply {
                    putString("name", label)
                    putString("packageName", packageName)
                })
            }
        })
    }

    @ReactMethod
    fun isAppInstalled(packageName: String, promise: Promise) {
        promise.resolve(PririTixAutomationModuleInstalledAndEnabled(context.packageManager)(packageName))
    }

    // Geocoding

    private fun geocode(promise: Promise, lookup: (Geocoder, (List<Address>?) -> Unit) -> Unit) {
        val completed = AtomicBoolean(false)
        lateinit var finish: (List<Address>?) -> Unit
        val timeout = Runnable { finish(null) }
        finish = GeocoderFinishHandler(completed, handler, timeout, promise)
        if (!Geocoder.isPresent()) return finish(null)
        handler.postDelayed(timeout, GEOCODER_TIMEOUT_MS)
        val geocoder = Geocoder(context)
        background.execute {
            try {
                lookup(geocoder, finish)
            } catch (error: Exception) {
                finish(null)
            }
        }
    }

    /** Up to five places that match [query]. */
    @ReactMethod
    fun geocodeAddress(query: String, promise: Promise) {
        geocode(promise) { geocoder, finish ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocationName(query, MAX_ADDRESSES, GeocoderListenerCallback(finish))
            } else {
                @Suppress("DEPRECATION")
                finish(geocoder.getFromLocationName(query, MAX_ADDRESSES))
            }
        }
    }

    /** Up to five places at a point. */
    @ReactMethod
    fun reverseGeocode(latitude: Double, longitude: Double, promise: Promise) {
        geocode(promise) { geocoder, finish ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocation(latitude, longitude, MAX_ADDRESSES, GeocoderListenerCallback(finish))
            } else {
                @Suppress("DEPRECATION")
                finish(geocoder.getFromLocation(latitude, longitude, MAX_ADDRESSES))
            }
        }
    }

    // Photo search: media, selection, semantic index and query, model state, faces.

    private class PhotoError(val code: String, message: String) : Exception(message)

    /** Runs photo work off the JS thread and settles the promise with its value or error. */
    private fun photoWork(promise: Promise, work: () -> Any?) {
        background.execute {
            try {
                promise.resolve(work())
            } catch (error: PhotoError) {
                promise.reject(error.code, error.message)
            } catch (error: SecurityException) {
                promise.reject("photo_permission_denied", error.message)
            } catch (error: Exception) {
                promise.reject("photo_failed", error.message, error)
            }
        }
    }

    private fun photoAsset(asset: PhotoMediaStore.Asset) = Arguments.createMap().apply {
        putDouble("id", asset.id.toDouble())
        putString("uri", asset.uri.toString())
        putBoolean("video", asset.video)
        putString("name", asset.name)
        putString("album", asset.album)
        putInt("width", asset.width)
        putInt("height", asset.height)
        putDouble("taken", asset.taken.toDouble())
        putDouble("modified", asset.modified.toDouble())
        putDouble("durationMs", asset.durationMs.toDouble())
        putBoolean("selectedDocument", asset.selectedDocument)
    }

    private fun photoAssets(video: Boolean, album: String? = null) =
        PhotoMediaStore.visibleAssets(context, video, album)
            ?: throw PhotoError("photo_media_unavailable", "The media store did not answer")

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun photoModelHash(installed: PhotoModelRuntime.InstalledModel) =
        sha256(File(installed.directory, "manifest.json").readBytes()).joinToString("", transform = PririTixAutomationModuleModelHashHex)

    /** The index revision: a new model, revision or manifest starts a new index. */
    private fun photoRevisionKey(installed: PhotoModelRuntime.InstalledModel) =
        sha256("${installed.model}|${installed.revision}|${photoModelHash(installed)}".toByteArray())
            .joinToString("", transform = PririTixAutomationModuleRevisionKeyHex)

    /** The embedding PhotoSemanticJobService saved for an image, if any. */
    private fun photoVector(asset: PhotoMediaStore.Asset, revision: String): FloatArray? {
        val digest = sha256("${asset.id}|${asset.modified}|$revision".toByteArray()).joinToString("", transform = PririTixAutomationModulePhotoDigestHex)
        val values = runCatching {
            JSONObject(File(context.cacheDir, "priritix-photo-index/image/$digest.json").readText()).getJSONArray("vector")
        }.getOrNull() ?: return null
        return FloatArray(values.length()) { values.getDouble(it).toFloat() }.takeIf { it.size == PhotoModelRuntime.DIMENSIONS }
    }

    @ReactMethod
    fun photoReadPermissions(media: String, promise: Promise) {
        promise.resolve(Arguments.fromList(PhotoMediaStore.readPermissions(Build.VERSION.SDK_INT, media)))
    }

    @ReactMethod
    fun photoSelectedDocuments(promise: Promise) = photoWork(promise) {
        Arguments.createArray().apply {
            PhotoMediaStore.selectedDocuments(context).forEach { (uri, selection) ->
                pushMap(Arguments.createMap().apply {
                    putString("uri", uri.toString())
                    putDouble("id", selection.id.toDouble())
                    putBoolean("video", selection.video)
                })
            }
        }
    }

    @ReactMethod
    fun photoUpdateSelection(documents: ReadableArray, clear: Boolean, promise: Promise) = photoWork(promise) {
        PhotoMediaStore.updateSelection(context, documents.toArrayList().filterIsInstance<String>(), clear)
    }

    /** Visible photos ("photo"), videos ("video") or both, newest taken first, then larger id. */
    @ReactMethod
    fun photoList(media: String, album: String?, promise: Promise) = photoWork(promise) {
        val kinds = when (media) {
            "photo" -> listOf(false)
            "video" -> listOf(true)
            else -> listOf(false, true)
        }
        val order = PririTixAutomationModuleIdDescending(PririTixAutomationModuleTakenDescending<PhotoMediaStore.Asset>())
        Arguments.createArray().apply {
            kinds.flatMap { photoAssets(it, album) }.sortedWith(order).forEach { pushMap(photoAsset(it)) }
        }
    }

    /**
     * Scores the query's text embedding against the indexed images and video frames, highest first.
     * Items not indexed yet are left out and the index job is scheduled; `complete` tells.
     */
    @ReactMethod
    fun photoSearch(text: String, limit: Int, promise: Promise) = photoWork(promise) {
        val runtime = PhotoModelRuntime.shared(context)
        val installed = runtime.installedModel() ?: throw PhotoError("photo_model_missing", "No photo model is installed")
        val query = runtime.embedText(text) ?: throw PhotoError("photo_query_failed", "The query has no embedding")
        val revision = photoRevisionKey(installed)
        // A name holding any word of the query, taken literally.
        val words = text.trim().split(Regex("\\s+")).filter(String::isNotEmpty)
        val names = Regex(words.joinToString("|", transform = PririTixAutomationModulePhotoTextEscape), RegexOption.IGNORE_CASE)
        val scored = mutableListOf<Pair<Double, Pair<PhotoMediaStore.Asset, Double?>>>()
        var complete = true
        for (image in photoAssets(false)) {
            val vector = photoVector(image, revision)
            if (vector == null) complete = false
            else scored += query.indices.sumOf { query[it].toDouble() * vector[it] } to (image to null)
        }
        for (video in photoAssets(true)) {
            if (!PhotoVideoIndex.complete(context, video.id, video.modified, revision)) complete = false
            PhotoVideoIndex.best(context, video.id, video.modified, revision, query)?.let { (score, time) -> scored += score to (video to time) }
        }
        if (!complete) PhotoSemanticJobService.schedule(context, revision)
        Arguments.createMap().apply {
            putBoolean("complete", complete)
            putArray("results", Arguments.createArray().apply {
                scored.sortedWith(PhotoScoreDescendingComparator()).take(limit).forEach { (score, hit) ->
                    pushMap(photoAsset(hit.first).apply {
                        putDouble("score", score)
                        hit.second?.let { putDouble("time", it) }
                        putBoolean("nameMatch", words.isNotEmpty() && names.containsMatchIn(hit.first.name))
                    })
                }
            })
        }
    }

    @ReactMethod
    fun photoModelState(promise: Promise) = photoWork(promise) {
        val installed = PhotoModelRuntime.shared(context).installedModel()
        Arguments.createMap().apply {
            putBoolean("installed", installed != null)
            if (installed != null) {
                putString("model", installed.model)
                putString("revision", installed.revision)
                putString("hash", photoModelHash(installed))
            }
        }
    }

    @ReactMethod
    fun photoRemoveModel(promise: Promise) = photoWork(promise) {
        synchronized(PhotoSemanticJobService.cacheLock) { PhotoModelRuntime.shared(context).removeInstalled() }
    }

    /** Faces in an image: bounds and landmarks in the image's pixels. */
    @ReactMethod
    fun photoFaces(id: Double, promise: Promise) = photoWork(promise) {
        val asset = PhotoMediaStore.find(context, id.toLong(), false) ?: throw PhotoError("photo_not_found", "No such image")
        val bitmap = context.contentResolver.openInputStream(asset.uri)?.use(BitmapFactory::decodeStream)
            ?: throw PhotoError("photo_unreadable", "The image could not be read")
        val faces = PririTixAutomationModuleFaceDetectorFactory().use { Tasks.await(it.process(InputImage.fromBitmap(bitmap, 0))) }
        Arguments.createArray().apply {
            faces.forEach { face ->
                pushMap(Arguments.createMap().apply {
                    putInt("left", face.boundingBox.left)
                    putInt("top", face.boundingBox.top)
                    putInt("right", face.boundingBox.right)
                    putInt("bottom", face.boundingBox.bottom)
                    putArray("landmarks", Arguments.createArray().apply {
                        face.allLandmarks.forEach { landmark ->
                            pushMap(Arguments.createMap().apply {
                                putInt("type", landmark.landmarkType)
                                putDouble("x", landmark.position.x.toDouble())
                                putDouble("y", landmark.position.y.toDouble())
                            })
                        }
                    })
                })
            }
        }
    }

    // Device actions, through the device runtime's helper (DeviceRuntimeManager, IPririTixDeviceService)

    private fun deviceAction(ownerId: String, promise: Promise, action: (IPririTixDeviceService, String) -> Bundle) {
        DeviceRuntimeManager.deviceAction(ownerId, action) { result ->
            result.fold(DeviceActionResultHandler(promise)) { error -> promise.reject(error.message ?: "device_action_failed", error.message, error) }
        }
    }

    /** The active window's nodes: sensitive fields first, then clickable ones, with their click risks. */
    @ReactMethod
    fun deviceQueryWindow(ownerId: String, promise: Promise) = deviceAction(ownerId, promise) { service, authority ->
        service.queryWindow(authority, ownerId, Display.DEFAULT_DISPLAY)
    }

    /** "tap" {x, y, confirmed}, "swipe" {x1, y1, x2, y2, duration_ms}, "text" {text} or "key" {key_code}. */
    @ReactMethod
    fun deviceInput(ownerId: String, operation: String, parameters: ReadableMap?, promise: Promise) =
        deviceAction(ownerId, promise) { service, authority ->
            service.input(authority, ownerId, operation, Arguments.toBundle(parameters))
        }

    /** Starts the activity of an intent: URI ("intent:#Intent;component=…;end"). */
    @ReactMethod
    fun deviceLaunchActivity(ownerId: String, intentUri: String, promise: Promise) = deviceAction(ownerId, promise) { service, authority ->
        service.launchActivity(authority, ownerId, intentUri)
    }

    /** A PNG of the screen, kept beside the accessibility screenshots. */
    @ReactMethod
    fun deviceCaptureFrame(ownerId: String, promise: Promise) = deviceAction(ownerId, promise) { service, authority ->
        val file = File(File(context.cacheDir, "priritix-screenshots").apply { mkdirs() }, "${UUID.randomUUID()}.png")
        ParcelFileDescriptor.AutoCloseInputStream(service.captureFrame(authority, ownerId, Display.DEFAULT_DISPLAY)).use { input ->
            file.outputStream().use(input::copyTo)
        }
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(file.path, it) }
        Bundle().apply {
            putString("uri", "file://${file.path}")
            putInt("width", size.outWidth)
            putInt("height", size.outHeight)
        }
    }

    // Hybrid tasks

    /** The hybrid tasks that are running; leases of the others end. */
    @ReactMethod
    fun setHybridActiveTasks(taskIds: ReadableArray) {
        hybridLease.setActiveTasks(taskIds.toArrayList().map { it.toString() }.toSet())
    }

    /** Renews the task's lease at [endpoint] until it ends; false for a task that is not active. */
    @ReactMethod
    fun configureHybridLease(taskId: String, endpoint: String, apiKey: String, deviceId: String, epoch: String, promise: Promise) {
        promise.resolve(hybridLease.configure(taskId, endpoint, apiKey, deviceId, epoch))
    }

    @ReactMethod
    fun clearHybridLease(taskId: String) {
        hybridLease.clear(taskId)
    }

    /** The lease's epoch, attempts, last status and whether a renewal is in flight; null once it ended. */
    @ReactMethod
    fun hybridLeaseStatus(taskId: String, promise: Promise) {
        promise.resolve(hybridLease.status(taskId)?.let(Arguments::makeNativeMap))
    }

    /** Where a stop of the task is sent, and the generation task cancelled with it. */
    @ReactMethod
    fun configureHybridStop(taskId: String, leaseEndpoint: String, key: String, deviceId: String, generationId: String?, promise: Promise) {
        try {
            PririTixHybridStopWorker.queue(context).apply {
                configure(taskId, leaseEndpoint, key, deviceId)
                generation(taskId, generationId)
            }
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("hybrid_stop_configure_failed", error.message ?: "hybrid_stop_configure_failed")
        }
    }

    /** Queues the task's stop and sends it; false when it could not be stored. */
    @ReactMethod
    fun stopHybridTask(taskId: String, promise: Promise) {
        promise.resolve(PririTixHybridStopWorker.stop(context, taskId))
    }

    /** Sends the stored stops again, of one task or of all. */
    @ReactMethod
    fun resumeHybridStops(taskId: String?) {
        PririTixHybridStopWorker.resume(context, taskId)
    }

    /** The stored stops: task_id, conversation_task_id, request_id and generation_task_id. */
    @ReactMethod
    fun pendingHybridStops(promise: Promise) {
        try {
            val stops = PririTixHybridStopWorker.queue(context).pending()
            promise.resolve(Arguments.createArray().apply {
                stops.forEach { stop -> pushMap(Arguments.createMap().apply { stop.forEach(::putString) }) }
            })
        } catch (error: Exception) {
            promise.reject("hybrid_stop_unavailable", error.message ?: "hybrid_stop_unavailable")
        }
    }

    /** Drops a stop that the server confirmed; false while it is not confirmed. */
    @ReactMethod
    fun acknowledgeHybridStop(taskId: String, requestId: String, promise: Promise) {
        try {
            promise.resolve(PririTixHybridStopWorker.queue(context).acknowledge(taskId, requestId))
        } catch (error: Exception) {
            promise.reject("hybrid_stop_unavailable", error.message ?: "hybrid_stop_unavailable")
        }
    }

    /** Where the task notifications are polled and with which key; the poll runs periodically. */
    @ReactMethod
    fun configureTaskNotifications(endpoint: String, key: String, promise: Promise) {
        try {
            PririTixNotificationWorker.preferences(context).edit().putString("endpoint", endpoint).putString("key", key).commit()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "hybrid-notifications",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(PririTixNotificationWorker::class.java, 15, TimeUnit.MINUTES)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
            promise.resolve(true)
        } catch (error: Exception) {
            promise.reject("hybrid_notifications_unavailable", error.message ?: "hybrid_notifications_unavailable")
        }
    }

    @ReactMethod
    fun cancelTaskNotifications(taskId: String) {
        PririTixNotificationWorker.cancelTaskNotifications(context, taskId)
    }

    companion object {
        const val NAME = "PririTixAutomation"
        private const val CONFIRMATION_OWNER = "foreground_confirmation"
        private const val RECEIPT_POLL_MS = 100L
        private const val RECEIPT_TIMEOUT_MS = 10_000L
        private const val GEOCODER_TIMEOUT_MS = 10_000L
        const val MAX_ADDRESSES = 5
    }
}
