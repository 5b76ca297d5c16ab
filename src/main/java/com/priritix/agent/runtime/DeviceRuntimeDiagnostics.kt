/*
 * Records device runtime startup phases to logcat and, optionally, as tab-separated lines in a
 * size-capped file, and parses that file back into Bundles. record turns an error into a reason
 * code from a fixed set. read keeps only lines whose six fields match the phase, state, reason and
 * character rules that record writes, so malformed or foreign lines are dropped. record only
 * appends to a file that already exists and never creates one.
 */
package com.priritix.agent.runtime

import android.os.Bundle
import android.os.SystemClock
import android.util.Log

import java.io.File

object DeviceRuntimeDiagnostics {
    private val phases = setOf(
        "starter", "hidden_api", "system_context", "installed_identity",
        "observation_start", "provider_handoff", "runtime_loop",
    )
    /**
     * Holds a "runtime_<phase>_failed" code for each phase plus six fixed codes. read rejects any
     * line whose reason is outside this set.
     */
    private val reasons = phases.mapTo(mutableSetOf()) { "runtime_${it}_failed" } + setOf(
        "runtime_starting", "runtime_ready", "runtime_uiautomation_owned_by_other",
        "runtime_uiautomation_already_connected", "runtime_observation_service_unavailable",
        "runtime_observation_flags_unavailable",
    )

    fun record(
        file: File?,
        phase: String,
        step: String = phase,
        error: Throwable? = null,
        ready: Boolean = false,
    ) {
        var owned = false
        var connected = false
        var classified: String? = null
        var cursor: Throwable? = error
        // Walks at most 8 links of the cause chain. takeUnless stops at a cause that points to
        // itself, and once cursor is null the remaining passes see empty messages. If several
        // messages in the chain are known reasons, the deepest one wins.
        repeat(8) {
            val message = cursor?.message.orEmpty()
            owned = owned || message.contains("UiAutomationService") && message.contains("already registered")
            connected = connected || message.contains("UiAutomation already connected")
            if (message in reasons) classified = message
            cursor = cursor?.cause?.takeUnless { it === cursor }
        }
        // Example: an error whose cause says "UiAutomation already connected" gives
        // runtime_uiautomation_already_connected even in phase "starter". A plain error with no
        // known message in phase "hidden_api" gives runtime_hidden_api_failed.
        val reason = when {
            owned -> "runtime_uiautomation_owned_by_other"
            connected -> "runtime_uiautomation_already_connected"
            error != null -> classified ?: "runtime_${phase}_failed"
            ready -> "runtime_ready"
            else -> "runtime_starting"
        }
        // The class name is cut to 80 characters and stripped to the character set that read
        // accepts in the sixth field, so every line written here also parses.
        val errorType = error?.javaClass?.simpleName.orEmpty()
            .take(80)
            .replace(Regex("[^A-Za-z0-9_$]"), "")
        val state = when {
            error != null -> "failed"
            ready -> "ready"
            else -> "starting"
        }
        Log.i("PririTixDeviceRuntime", "phase=$phase step=$step reason=$reason error_type=$errorType")
        if (file == null) return
        runCatching {
            // Appends only to a file that already exists and stays within the 8192 bytes that read()
            // takes. A write failure is logged and never thrown.
            val line = "$phase\t$step\t$state\t$reason\t${SystemClock.elapsedRealtime()}\t$errorType\n"
            check(file.isFile && file.length() + line.toByteArray().size <= 8192L)
            file.appendText(line)
        }.onFailure {
            Log.w("PririTixDeviceRuntime", "phase=$phase reason=runtime_diagnostic_write_failed")
        }
    }

    fun read(file: File?): Bundle = Bundle().apply {
        putBoolean("available", false)
        if (file == null) {
            putString("reason_code", "runtime_diagnostic_unavailable")
            return@apply
        }
        runCatching {
            // Reading up to 8193 bytes lets a file over the 8192-byte cap fail the check below and
            // be reported as runtime_diagnostic_read_failed, instead of being parsed in part.
            val bytes = file.inputStream().use { input ->
                val buffer = ByteArray(8193)
                var count = 0
                while (count < buffer.size) {
                    val read = input.read(buffer, count, buffer.size - count)
                    if (read < 0) break
                    count += read
                }
                check(count <= 8192)
                buffer.copyOf(count)
            }
            // Only text up to the last newline is parsed, so a partly written final line is
            // ignored. A file with no newline at all yields no events.
            val events = bytes.toString(Charsets.UTF_8).substringBeforeLast('\n', "")
                .lineSequence().mapNotNull { line ->
                    val fields = line.split('\t')
                    if (fields.size != 6 || fields[0] !in phases || !fields[1].matches(Regex("[a-z_]{1,48}")) ||
                        fields[2] !in setOf("starting", "failed", "ready") || fields[3] !in reasons ||
                        fields[4].toLongOrNull() == null || !fields[5].matches(Regex("[A-Za-z0-9_$]{0,80}"))
                    ) return@mapNotNull null
                    Bundle().apply {
                        putString("phase", fields[0])
                        putString("step", fields[1])
                        putString("state", fields[2])
                        putString("reason_code", fields[3])
                        putDouble("elapsed_ms", fields[4].toLong().toDouble())
                        if (fields[5].isNotEmpty()) putString("error_type", fields[5])
                    }
                }.toList()
            // Copies the last valid event's fields to the top level, so phase, state and
            // reason_code there describe the latest record.
            events.lastOrNull()?.let { putAll(it) }
            putBoolean("available", events.isNotEmpty())
            if (events.isEmpty()) putString("reason_code", "runtime_diagnostic_no_report")
            putParcelableArrayList("events", ArrayList(events))
        }.onFailure { putString("reason_code", "runtime_diagnostic_read_failed") }
    }
}
