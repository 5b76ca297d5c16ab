/*
 * Runs wireless-debugging pairing as a foreground service driven through notifications. A plain
 * start opens a new session, discovers the TLS pairing port and posts a notification with a code
 * field. The typed code comes back as another start command; it is passed with the port to
 * DeviceRuntimeManager.activate, and the result is then checked with refreshStatus. A stop command
 * or a two-minute timer ends the session early. Each session is a number stamped into pending
 * intents and captured by callbacks, and finish or onDestroy changes it so that late results from
 * an old session are dropped.
 */
package com.priritix.agent.runtime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.priritix.agent.R
import com.priritix.agent.runtime.adb.AdbServiceDiscovery

internal class DevicePairingService : Service() {
    private val channel = "priritix_device_pairing"
    private val notificationId = 4970
    private val handler = Handler(Looper.getMainLooper())
    private var maintainAfterPairing = false
    /**
     * Session token, set from elapsedRealtimeNanos on each new start and incremented by finish and
     * onDestroy; any captured copy that no longer equals it marks stale work.
     */
    private var session = 0L
    /**
     * True once a code has been accepted for the current session; it blocks a second reply and
     * turns the expiry runnable into a no-op.
     */
    private var submitted = false
    private var attempt: DeviceRuntimeManager.PairingAttempt? = null

    private var discovery: AdbServiceDiscovery? = null
    private var pairingPort: Int? = null
    /**
     * Posted 120 seconds after a session starts; it does nothing once a code is submitted, because
     * activation then owns the outcome.
     */
    private val expiry = Runnable { if (!submitted) finish("pairing_window_expired") }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Pairing is handled only from API 30 (R) on; earlier versions stop right away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            stopSelf()
            return START_NOT_STICKY
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with the same id only updates it, so doing this
        // on every command is harmless.
        notificationManager.createNotificationChannel(
            NotificationChannel(channel, getString(R.string.device_pair_channel), NotificationManager.IMPORTANCE_HIGH)
        )
        if (intent?.action == "stop") {
            // The session extra must match the live session, so a cancel action on an old
            // notification cannot end a newer session; a missing extra reads as -1.
            if (intent.getLongExtra("session", -1L) != session) return START_NOT_STICKY
            attempt?.let(DeviceRuntimeManager::cancelPairing)
            finish("pairing_cancelled")
            return START_NOT_STICKY
        }
        // A reply from the notification's RemoteInput arrives as a start command; the code comes
        // from the pair_code result key and is null for any other start.
        val code = intent?.let(RemoteInput::getResultsFromIntent)
            ?.getCharSequence("pair_code")?.toString()
        if (code != null) {
            // Only the first reply for the current session is used; repeated replies and replies
            // to an older notification are ignored.
            if (submitted || intent?.getLongExtra("session", -1L) != session) return START_NOT_STICKY
            submitted = true
            handler.removeCallbacks(expiry)
            discovery?.close(); discovery = null
            startForeground(
                notificationId,
                notification(getString(R.string.device_runtime_working), false, false, true)
            )
            // Captured so that results arriving after a cancel, expiry or destroy, all of which
            // change session, are discarded.
            val current = session
            val pairingAttempt = DeviceRuntimeManager.PairingAttempt()
            attempt = pairingAttempt
            DeviceRuntimeManager.activate(pairingPort, code, null, false, pairingAttempt, maintainAfterPairing) { result ->
                result.exceptionOrNull()?.let { error ->
                    handler.post { if (current == session) finish(error.message) }
                    return@activate
                }
                // Activation success alone is not enough. Status is refreshed, and the session
                // counts as ready only when execution_ready is true, while binder_alive separately
                // decides the connected outcome.
                DeviceRuntimeManager.refreshStatus().whenComplete { status, error ->
                    handler.post {
                        if (current == session) {
                            val ready = error == null && status?.getBoolean("execution_ready") == true
                            val reason = when {
                                ready -> null
                                // A status that is not ready reports its own reason_code, or
                                // runtime_health_failed if it has none; a failed status request
                                // also gives runtime_health_failed.
                                status != null -> status.getString("reason_code") ?: "runtime_health_failed"
                                else -> "runtime_health_failed"
                            }
                            finish(
                                reason,
                                ready = ready,
                                connected = error == null && status?.getBoolean("binder_alive") == true
                            )
                        }
                    }
                }
            }
            return START_NOT_STICKY
        }

        // A plain start resets all state: any in-flight pairing is cancelled and a fresh session
        // token is taken, so callbacks from the previous session become stale.
        attempt?.let(DeviceRuntimeManager::cancelPairing)
        attempt = null
        session = SystemClock.elapsedRealtimeNanos()
        submitted = false
        pairingPort = null
        maintainAfterPairing = intent?.getBooleanExtra("maintain_after_pairing", false) == true
        // Also clears the previous result notification (notificationId + 1) so the new search does
        // not sit beside an old outcome.
        discovery?.close(); notificationManager.cancel(notificationId + 1)
        startForeground(
            notificationId,
            notification(getString(R.string.device_pair_searching), false, false, true)
        )
        handler.removeCallbacks(expiry)
        // 120_000 ms is the two-minute window before the expiry runnable fires.
        handler.postDelayed(expiry, 120_000L)
        val current = session
        // Discovery reports the pairing port, or null on failure. A null port shows the failure
        // text without a code field, while a real port enables the field.
        discovery = AdbServiceDiscovery(this, "_adb-tls-pairing._tcp.") { port ->
            if (current != session || submitted) return@AdbServiceDiscovery
            pairingPort = port
            notificationManager.notify(
                notificationId,
                notification(
                    getString(if (port == null) R.string.device_pair_discovery_failed else R.string.device_pair_enter_notification),
                    enableInput = port != null,
                    retry = false,
                    ongoing = true
                )
            )
        }.also(AdbServiceDiscovery::start)
        return START_NOT_STICKY
    }

    /**
     * Ends a session with one outcome. Bumping session invalidates every captured callback, and
     * the result goes to a separate non-ongoing notification (id + 1) that outlives the foreground
     * one removed in onDestroy. Retry is offered only when the result is neither ready nor
     * connected. For example, a null error message with ready false sends activation_failed to
     * pairingNotice and shows the generic failure text.
     */
    private fun finish(reason: String?, ready: Boolean = false, connected: Boolean = false) {
        session++; handler.removeCallbacks(expiry)
        attempt = null
        val retry = !ready && !connected
        if (retry) DeviceRuntimeManager.pairingNotice(reason ?: "activation_failed")
        val text = when {
            ready -> getString(R.string.device_runtime_ready)
            connected -> getString(R.string.device_runtime_connected)
            else -> DeviceActivationMessages.error(this, reason)
                ?: getString(R.string.device_runtime_failed, getString(R.string.device_runtime_check_failed))
        }
        getSystemService(NotificationManager::class.java)
            .notify(notificationId + 1, notification(text, false, retry, false))
        stopSelf()
    }

    /**
     * Builds both the live and the result notifications. The retry intent uses request code 1 plus
     * restart_pairing, so it stays a distinct PendingIntent from the plain open intent with code
     * 0.
     */
    private fun notification(text: String, enableInput: Boolean, retry: Boolean, ongoing: Boolean): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            if (retry) 1 else 0,
            Intent(this, DeviceActivationActivity::class.java)
                .apply { if (retry) putExtra("restart_pairing", true) },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = Notification.Builder(this, channel)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(getString(R.string.device_activation_title))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(openIntent)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
        if (enableInput) {
            val remoteInput = RemoteInput.Builder("pair_code")
                .setLabel(getString(R.string.device_pair_code)).build()
            val replyIntent = Intent(this, DevicePairingService::class.java)
                .setAction("code_$session").putExtra("session", session)
            // Must be mutable so the system can fill in the RemoteInput results; the session in
            // the action makes each session's reply intent distinct.
            val replyPending = PendingIntent.getService(
                this,
                1,
                replyIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(
                Notification.Action.Builder(0, getString(R.string.device_pair_code), replyPending)
                    .addRemoteInput(remoteInput).build()
            )
        }
        if (retry) {
            builder.addAction(
                Notification.Action.Builder(0, getString(R.string.device_pair_retry), openIntent).build()
            )
        } else if (ongoing) {
            // After submission the ongoing notification shows an indeterminate bar instead of the
            // manual-entry action; the cancel action stays in both cases.
            if (submitted) builder.setProgress(0, 0, true)
            else builder.addAction(
                Notification.Action.Builder(0, getString(R.string.device_pair_manual), openIntent).build()
            )
            builder.addAction(
                Notification.Action.Builder(
                    0,
                    getString(R.string.device_pair_cancel),
                    PendingIntent.getService(
                        this,
                        0,
                        Intent(this, DevicePairingService::class.java)
                            .setAction("stop")
                            .setData(Uri.fromParts("priritix-pairing", session.toString(), null))
                            .putExtra("session", session),
                        PendingIntent.FLAG_IMMUTABLE
                    )
                ).build()
            )
        }
        return builder.build()
    }

    override fun onDestroy() {
        // Bumping session here makes a pending activation or status callback drop its result
        // instead of calling finish on a destroyed service.
        session++
        attempt?.let(DeviceRuntimeManager::cancelPairing)
        attempt = null
        handler.removeCallbacks(expiry)
        discovery?.close(); discovery = null
        // Removes only the ongoing notification; the result notification uses another id and
        // stays.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
