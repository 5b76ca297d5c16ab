package com.priritix.agent.runtime

import android.app.UiAutomation
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import java.io.File
import org.lsposed.hiddenapibypass.HiddenApiBypass

/**
 * Entry point of the privileged process, started by the shell (or root) user with app_process:
 * `DeviceRuntimeStarter <nonce> <diagnostics file>`. It starts window observation, hands a
 * DeviceRuntimeBootstrap to the app through DeviceRuntimeProvider and then runs the runtime loop
 * until the device service shuts it down. Each phase is recorded in the diagnostics file.
 */
object DeviceRuntimeStarter {
    @JvmStatic
    fun main(args: Array<String>) {
        val nonce = args.getOrElse(0) { "" }
        val diagnostics = args.getOrNull(1)?.let(::File)
        fun <T> phase(name: String, block: () -> T): T {
            DeviceRuntimeDiagnostics.record(diagnostics, name)
            return try {
                block()
            } catch (error: Throwable) {
                DeviceRuntimeDiagnostics.record(diagnostics, name, error = error)
                throw error
            }
        }
        val looper = phase("starter") {
            if (Looper.myLooper() == null) Looper.prepare()
            Looper.myLooper()!!
        }
        phase("hidden_api") { HiddenApiBypass.addHiddenApiExemptions("") }
        val context = phase("system_context") {
            val activityThread = Class.forName("android.app.ActivityThread")
            val thread = HiddenApiBypass.invoke(activityThread, null, "currentActivityThread")
                ?: HiddenApiBypass.invoke(activityThread, null, "systemMain")
            HiddenApiBypass.invoke(activityThread, thread, "getSystemContext") as Context
        }
        phase("installed_identity") {
            context.packageManager.getApplicationInfo(PACKAGE, 0)
            DeviceRuntimeManager.signerDigest(context, PACKAGE)
        }
        phase("observation_start") {
            val connection = HiddenApiBypass.newInstance(Class.forName("android.app.UiAutomationConnection"))
            val automation = HiddenApiBypass.newInstance(UiAutomation::class.java, looper, connection) as UiAutomation
            HiddenApiBypass.invoke(UiAutomation::class.java, automation, "connect", UiAutomation.FLAG_DONT_SUPPRESS_ACCESSIBILITY_SERVICES)
            DeviceServer.automation = automation
            DeviceServer.runtimeLooper = looper
        }
        phase("provider_handoff") {
            val extras = Bundle().apply {
                putBinder("server", DeviceRuntimeBootstrap())
                putString("nonce", nonce)
            }
            checkNotNull(context.contentResolver.call(Uri.parse("content://$AUTHORITY"), "attach", null, extras)) {
                "runtime_provider_handoff_failed"
            }
        }
        DeviceRuntimeDiagnostics.record(diagnostics, "runtime_loop", ready = true)
        try {
            Looper.loop()
        } finally {
            DeviceServer.automation = null
            DeviceServer.runtimeLooper = null
        }
    }

    const val PACKAGE = "com.priritix.agent"
    const val AUTHORITY = "com.priritix.agent.runtime"
}
