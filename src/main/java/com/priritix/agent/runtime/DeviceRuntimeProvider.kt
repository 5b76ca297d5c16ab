/*
 * A content provider through which root or shell callers attach a runtime binder, prepare USB
 * activation or query runtime status, each delegated to DeviceRuntimeManager. Calls from any other
 * uid are refused. The calling identity is cleared for the delegated work and restored in finally.
 * query and getType return null, while insert, delete and update throw.
 */
package com.priritix.agent.runtime

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper

import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class DeviceRuntimeProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        DeviceRuntimeManager.initialize(requireNotNull(context))
        return true
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val caller = Binder.getCallingUid()
        check(caller == 0 || caller == 2000) { "runtime_sender_denied" }
        val token = Binder.clearCallingIdentity()
        try {
            return when (method) {
                "attach" -> DeviceRuntimeManager.attach(
                    requireNotNull(extras?.getBinder("server")),
                    extras?.getString("nonce").orEmpty(),
                    caller,
                )
                "prepare_usb_activation" -> DeviceRuntimeManager.prepareUsbActivation(caller)
                "runtime_status" -> {
                    // The status path blocks on a future for up to 3250 ms, so it refuses the main
                    // looper, where that wait would stall the app.
                    check(Looper.myLooper() != Looper.getMainLooper()) {
                        "runtime_status_requires_background_thread"
                    }
                    try {
                        DeviceRuntimeManager.refreshStatus().get(3_250, TimeUnit.MILLISECONDS)
                    } catch (error: Exception) {
                        // Unwrapping the cause lets the underlying failure choose the reason code.
                        // A direct TimeoutException has no cause and is used as is. The interrupt
                        // flag is set again so the calling thread still sees the interrupt.
                        val cause = error.cause ?: error
                        if (cause is InterruptedException) Thread.currentThread().interrupt()
                        // On any failure the last known status is returned with every readiness
                        // flag forced to false. For example, a wait past 3250 ms yields
                        // reason_code runtime_health_timeout.
                        DeviceRuntimeManager.status().apply {
                            putBoolean("available", false)
                            putBoolean("binder_alive", false)
                            putBoolean("permission_granted", false)
                            putBoolean("granted", false)
                            putBoolean("execution_ready", false)
                            putString(
                                "reason_code",
                                when {
                                    cause is TimeoutException -> "runtime_health_timeout"
                                    cause.message == "runtime_session_changed" -> "runtime_session_changed"
                                    else -> "runtime_health_failed"
                                },
                            )
                        }
                    }
                }
                else -> throw IllegalStateException("runtime_provider_method_denied")
            }
        } finally {
            Binder.restoreCallingIdentity(token)
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()
}
