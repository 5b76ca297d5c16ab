/*
 * Exposes the device runtime to React Native for status queries, activation, recovery and
 * shutdown, delegating the work to DeviceRuntimeManager. Each call captures the lifecycle counter
 * before starting async work. If invalidate has bumped the counter in the meantime, the call drops
 * its result, so callbacks from a torn-down module never reach its promises.
 */
package com.priritix.agent

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.priritix.agent.runtime.DeviceActivationMessages
import com.priritix.agent.runtime.DeviceRuntimeManager
import java.util.concurrent.atomic.AtomicLong

class PririTixDeviceRuntimeModule(
    context: ReactApplicationContext
) : ReactContextBaseJavaModule(context) {
    /**
     * Generation counter that only invalidate changes, which makes every value captured earlier
     * stale.
     */
    private val lifecycle = AtomicLong()

    init {
        DeviceRuntimeManager.initialize(context)
    }

    override fun getName(): String = "PririTixDeviceRuntime"

    override fun getConstants(): MutableMap<String, Any> = mutableMapOf(
        "wirelessDebuggingUnavailable" to DeviceRuntimeManager.hasKnownMissingWirelessDebugging()
    )

    @ReactMethod
    fun getStatus(promise: Promise) {
        resolveStatus(promise)
    }

    private fun resolveStatus(promise: Promise) {
        val session = lifecycle.get()
        DeviceRuntimeManager.refreshStatus().whenComplete { status, failure ->
            if (lifecycle.get() != session) return@whenComplete
            // When the refresh gives no status, the last known status is reported with every
            // readiness flag forced to false.
            val resolved = status ?: DeviceRuntimeManager.status().apply {
                putBoolean("available", false)
                putBoolean("binder_alive", false)
                putBoolean("permission_granted", false)
                putBoolean("granted", false)
                putBoolean("execution_ready", false)
                putString(
                    "reason_code",
                    if (failure?.cause?.message == "runtime_session_changed" ||
                        failure?.message == "runtime_session_changed"
                    ) {
                        "runtime_session_changed"
                    } else {
                        "runtime_health_failed"
                    }
                )
            }
            promise.resolve(Arguments.fromBundle(resolved))
        }
    }

    override fun invalidate() {
        lifecycle.incrementAndGet()
        super.invalidate()
    }

    @ReactMethod
    fun openActivation(promise: Promise) {
        val session = lifecycle.get()
        // The predicate lets the manager check whether this module's session is still current.
        DeviceRuntimeManager.openActivation { lifecycle.get() == session }
            .whenComplete { result, failure ->
                if (lifecycle.get() != session) return@whenComplete
                if (failure != null || result == null) {
                    promise.reject("activation_navigation_failed", "activation_navigation_failed")
                } else {
                    promise.resolve(Arguments.fromBundle(result))
                }
            }
    }

    @ReactMethod
    fun recover(promise: Promise) {
        val session = lifecycle.get()
        // When activate calls back, the promise is answered with a fresh status rather than with
        // an activation result.
        DeviceRuntimeManager.activate(null, null, null, false) {
            if (lifecycle.get() == session) resolveStatus(promise)
        }
    }

    @ReactMethod
    fun shutdown(promise: Promise) {
        val session = lifecycle.get()
        // The activity is captured up front, so the stop message is shown only if that same
        // activity is still current when the result arrives on the UI queue thread.
        val activity = currentActivity
        DeviceRuntimeManager.disableFullControl { result ->
            reactApplicationContext.runOnUiQueueThread {
                if (lifecycle.get() != session) return@runOnUiQueueThread
                if (activity != null && currentActivity === activity) {
                    DeviceActivationMessages.showStopResult(activity, result)
                }
                promise.resolve(Arguments.fromBundle(result))
            }
        }
    }
}
