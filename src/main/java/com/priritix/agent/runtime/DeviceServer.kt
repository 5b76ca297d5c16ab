package com.priritix.agent.runtime

import android.app.UiAutomation
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/**
 * The device service that runs in the privileged process. Every call must come from the owner uid
 * with the startup nonce as its authority; window, input, launch and capture calls also need the
 * caller's unexpired lease on the display.
 */
class DeviceServer private constructor(
    private val context: Context,
    private val ownerUid: Int,
    private val nonce: String,
    private val signer: String,
) : IPririTixDeviceService.Stub() {
    private class Lease(val ownerId: String, val id: String, var expiresAt: Long)

    /** One node of the window snapshot: higher priority first, then tree order. */
    class SnapshotCandidate(val node: AccessibilityNodeInfo, val priority: Int, val order: Int)

    private var lease: Lease? = null

    private fun authorize(authority: String?) {
        check(Binder.getCallingUid() == ownerUid) { "runtime_caller_denied" }
        check(MessageDigest.isEqual(authority.orEmpty().toByteArray(), nonce.toByteArray())) {
            "runtime_authority_denied"
        }
    }

    private fun ownerPackage(): String? = context.packageManager.getPackagesForUid(ownerUid)?.firstOrNull()

    private fun requireLease(ownerId: String?, displayId: Int = Display.DEFAULT_DISPLAY): UiAutomation {
        val current = lease
        check(current != null && current.ownerId == ownerId && SystemClock.elapsedRealtime() < current.expiresAt) {
            "runtime_lease_required"
        }
        require(displayId == Display.DEFAULT_DISPLAY) { "runtime_display_unsupported" }
        return automation ?: throw IllegalStateException("runtime_observation_service_unavailable")
    }

    @Synchronized
    override fun healthCheck(authority: String?): Bundle {
        authorize(authority)
        // The signer is checked again, so an app reinstalled under another key loses the runtime.
        val identity = ownerPackage()?.let { runCatching { DeviceRuntimeManager.signerDigest(context, it) }.getOrNull() }
        val granted = identity == signer
        val ready = granted && automation != null
        return Bundle().apply {
            putBoolean("available", true)
            putBoolean("granted", granted)
            putBoolean("execution_ready", ready)
            putBoolean("lease_active", lease?.let { SystemClock.elapsedRealtime() < it.expiresAt } == true)
            putString(
                "reason_code",
                when {
                    !granted -> "runtime_identity_changed"
                    !ready -> "runtime_observation_service_unavailable"
                    else -> "runtime_ready"
                },
            )
        }
    }

    @Synchronized
    override fun beginLease(authority: String?, ownerId: String?, durationMs: Long, mustBeForeground: Boolean): Bundle {
        authorize(authority)
        require(!ownerId.isNullOrBlank() && durationMs in 1..MAX_LEASE_MS) { "runtime_lease_invalid" }
        val now = SystemClock.elapsedRealtime()
        val current = lease?.takeIf { now < it.expiresAt }
        val result = Bundle().apply { putString("owner_id", ownerId) }
        if (current != null && current.ownerId != ownerId) {
            return result.apply {
                putBoolean("granted", false)
                putString("reason_code", "runtime_busy")
            }
        }
        if (mustBeForeground && automation?.rootInActiveWindow?.packageName?.toString() != ownerPackage()) {
            return result.apply {
                putBoolean("granted", false)
                putString("reason_code", "runtime_owner_not_foreground")
            }
        }
        // The same owner renews its lease under the same id; a new lease gets a new id.
        val granted = current ?: Lease(ownerId, UUID.randomUUID().toString(), 0L)
        granted.expiresAt = now + durationMs
        lease = granted
        return result.apply {
            putBoolean("granted", true)
            putString("lease_id", granted.id)
            putLong("expires_in_ms", durationMs)
        }
    }

    @Synchronized
    override fun queryWindow(authority: String?, displayOwnerId: String?, displayId: Int): Bundle {
        authorize(authority)
        val root = requireLease(displayOwnerId, displayId).rootInActiveWindow
            ?: return Bundle().apply { putString("reason_code", "runtime_window_unavailable") }
        val candidates = mutableListOf<SnapshotCandidate>()
        collect(root, candidates)
        val nodes = candidates
            .sortedWith(compareByDescending<SnapshotCandidate> { it.priority }.thenBy { it.order })
            .take(MAX_NODES)
            .map(::describe)
        return Bundle().apply {
            putString("package", root.packageName?.toString())
            putParcelableArrayList("nodes", ArrayList(nodes))
            putBoolean("truncated", candidates.size > MAX_NODES)
            if (DevicePermissionPrompt.visible(root)) putString("reason_code", DevicePermissionPrompt.REASON)
        }
    }

    private fun collect(node: AccessibilityNodeInfo, out: MutableList<SnapshotCandidate>) {
        if (!node.isVisibleToUser) return
        val order = out.size
        val priority = when {
            DeviceSensitiveFields.requiresUserTakeover(node) -> 3
            node.isClickable || node.isEditable -> 2
            !node.text.isNullOrBlank() || !node.contentDescription.isNullOrBlank() -> 1
            else -> 0
        }
        out += SnapshotCandidate(node, priority, order)
        for (index in 0 until node.childCount) node.getChild(index)?.let { collect(it, out) }
    }

    private fun describe(candidate: SnapshotCandidate): Bundle = Bundle().apply {
        val node = candidate.node
        val sensitive = candidate.priority == 3
        val bounds = Rect().also(node::getBoundsInScreen)
        putInt("order", candidate.order)
        putString("class", node.className?.toString())
        putString("id", node.viewIdResourceName)
        // A field that asks for a secret is handed to the user: its text never leaves the device.
        putString("text", if (sensitive) "[REDACTED]" else node.text?.toString())
        putString("description", node.contentDescription?.toString())
        putIntArray("bounds", intArrayOf(bounds.left, bounds.top, bounds.right, bounds.bottom))
        putBoolean("clickable", node.isClickable)
        putBoolean("editable", node.isEditable)
        putBoolean("sensitive", sensitive)
        if (node.isClickable) DeviceUiClickRisk.label(node, node, hitCenter = true)?.let { putString("risk", it) }
    }

    @Synchronized
    override fun input(authority: String?, displayOwnerId: String?, operation: String?, parameters: Bundle?): Bundle {
        authorize(authority)
        val automation = requireLease(displayOwnerId)
        val args = parameters ?: Bundle()
        // Numbers come from JS as doubles (Arguments.toBundle), or as ints and longs.
        @Suppress("DEPRECATION")
        fun number(key: String, default: Long = 0L) = (args.get(key) as? Number)?.toLong() ?: default
        fun int(key: String) = number(key).toInt()
        val root = automation.rootInActiveWindow
        val refused = when {
            root != null && DevicePermissionPrompt.visible(root) -> DevicePermissionPrompt.REASON
            operation == "tap" -> nodeAt(root, int("x"), int("y"))?.let { target ->
                // A tap on a risky control needs the user's confirmation, passed as "confirmed".
                DeviceUiClickRisk.label(target, target, hitCenter = true)
                    ?.takeUnless { args.getBoolean("confirmed") }
                    ?.let { "runtime_action_confirmation_required:$it" }
            }
            operation == "text" -> root?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                ?.takeIf(DeviceSensitiveFields::requiresUserTakeover)?.let { "runtime_sensitive_field" }
            else -> null
        }
        if (refused != null) {
            return Bundle().apply {
                putBoolean("performed", false)
                putString("reason_code", refused.substringBefore(':'))
                if (':' in refused) putString("risk", refused.substringAfter(':'))
            }
        }
        val performed = when (operation) {
            "tap" -> swipe(automation, int("x"), int("y"), int("x"), int("y"), 50L)
            "swipe" -> swipe(
                automation, int("x1"), int("y1"), int("x2"), int("y2"),
                number("duration_ms", 300L).coerceIn(50L, 5_000L),
            )
            "text" -> root?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.performAction(
                AccessibilityNodeInfo.ACTION_SET_TEXT,
                Bundle().apply {
                    putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, args.getString("text"))
                },
            ) == true
            "key" -> int("key_code").let { code ->
                val now = SystemClock.uptimeMillis()
                automation.injectInputEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0), true) &&
                    automation.injectInputEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0), true)
            }
            else -> throw IllegalArgumentException("runtime_input_unsupported")
        }
        return Bundle().apply {
            putBoolean("performed", performed)
            if (!performed) putString("reason_code", "runtime_input_failed")
        }
    }

    private fun nodeAt(node: AccessibilityNodeInfo?, x: Int, y: Int): AccessibilityNodeInfo? {
        if (node == null || !node.isVisibleToUser || !Rect().also(node::getBoundsInScreen).contains(x, y)) return null
        for (index in node.childCount - 1 downTo 0) nodeAt(node.getChild(index), x, y)?.let { return it }
        return node.takeIf { it.isClickable }
    }

    private fun swipe(automation: UiAutomation, x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): Boolean {
        val start = SystemClock.uptimeMillis()
        fun event(action: Int, time: Long, x: Int, y: Int) =
            MotionEvent.obtain(start, time, action, x.toFloat(), y.toFloat(), 0).apply {
                source = InputDevice.SOURCE_TOUCHSCREEN
            }
        val steps = (durationMs / 25L).coerceAtLeast(1L)
        var ok = automation.injectInputEvent(event(MotionEvent.ACTION_DOWN, start, x1, y1), true)
        for (step in 1..steps) {
            if (x1 == x2 && y1 == y2) break
            val x = x1 + ((x2 - x1) * step / steps).toInt()
            val y = y1 + ((y2 - y1) * step / steps).toInt()
            ok = ok && automation.injectInputEvent(event(MotionEvent.ACTION_MOVE, start + step * 25L, x, y), true)
        }
        return ok && automation.injectInputEvent(event(MotionEvent.ACTION_UP, start + durationMs, x2, y2), true)
    }

    @Synchronized
    override fun launchActivity(authority: String?, intentOwnerId: String?, rawIntentUri: String?): Bundle {
        authorize(authority)
        requireLease(intentOwnerId)
        val intent = Intent.parseUri(requireNotNull(rawIntentUri) { "runtime_intent_invalid" }, Intent.URI_INTENT_SCHEME)
        require(intent.component != null || intent.`package` != null) { "runtime_intent_invalid" }
        // Only a plain start: the caller can't grant itself URI permissions through the runtime.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
        return Bundle().apply {
            putBoolean("launched", true)
            putString("package", intent.component?.packageName ?: intent.`package`)
        }
    }

    @Synchronized
    override fun captureFrame(authority: String?, displayOwnerId: String?, displayId: Int): ParcelFileDescriptor {
        authorize(authority)
        val bitmap = requireLease(displayOwnerId, displayId).takeScreenshot()
            ?: throw IllegalStateException("runtime_capture_failed")
        val file = File.createTempFile("priritix-frame", ".png")
        try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } finally {
            // The open descriptor keeps the bytes; the name goes at once.
            file.delete()
        }
    }

    @Synchronized
    override fun cancelLease(authority: String?, ownerId: String?) {
        authorize(authority)
        if (lease?.ownerId == ownerId) lease = null
    }

    @Synchronized
    override fun shutdown(authority: String?) {
        authorize(authority)
        lease = null
        // Ends the runtime loop; the process ends when its entry point returns.
        runtimeLooper?.quitSafely()
    }

    companion object {
        const val MAX_LEASE_MS = 10 * 60_000L
        const val MAX_NODES = 200

        /** The window observation that the entry point starts before it hands the runtime over. */
        @Volatile var automation: UiAutomation? = null
        @Volatile var runtimeLooper: Looper? = null

        fun create(context: Context, ownerUid: Int, nonce: String, signer: String): DeviceServer =
            DeviceServer(context, ownerUid, nonce, signer)
    }
}
