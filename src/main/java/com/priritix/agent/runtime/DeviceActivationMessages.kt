/*
 * Turns runtime stop results and activation failure codes into user-facing text. showStopResult
 * shows a dialog after the runtime stops and picks one of two messages from the bundle's
 * reason_code. error maps a reason code to a localized string, or to null so the caller can supply
 * its own fallback.
 */
package com.priritix.agent.runtime

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import com.priritix.agent.R

internal object DeviceActivationMessages {
    fun showStopResult(activity: Activity, result: Bundle) {
        // Skips the dialog when the activity is going away, because there is no live window left
        // to show it in.
        if (activity.isFinishing || activity.isDestroyed) return
        // Only the exact code wireless_cleanup_incomplete gets its own message; any other or
        // missing reason falls back to the USB help text.
        val message = if (result.getString("reason_code") == "wireless_cleanup_incomplete") {
            R.string.device_wireless_cleanup_incomplete
        } else {
            R.string.device_stop_usb_help
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.device_runtime_stopped)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Unknown or null reasons give null rather than a generic message, so
     * DevicePairingService.finish can substitute its own fallback; getString runs only for matched
     * codes.
     */
    fun error(context: Context, reason: String?): String? = when (reason) {
        "wireless_debugging_connect_port_required" -> R.string.device_connect_discovery_failed
        "wireless_debugging_off" -> R.string.device_pair_wireless_off
        "wireless_connection_refused", "wireless_connection_timeout" -> R.string.device_connect_refused
        "pairing_port_discovery_failed" -> R.string.device_pair_discovery_failed
        "pairing_cancelled" -> R.string.device_pair_cancelled
        "pairing_window_expired" -> R.string.device_pair_expired
        "pairing_window_closed" -> R.string.device_pair_closed
        "invalid_pairing_details" -> R.string.device_pair_invalid
        "pairing_code_incorrect", "adb_pairing_failed" -> R.string.device_pair_wrong_code
        "wireless_authorization_required" -> R.string.device_connect_authorization
        else -> null
    }?.let(context::getString)
}
