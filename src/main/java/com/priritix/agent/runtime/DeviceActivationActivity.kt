/*
 * Builds its whole layout in code as one scrolling column and drives the device runtime through
 * DeviceRuntimeManager, which it initializes before any button can be pressed. Each long operation
 * reports back on a background thread, so results are moved to the UI thread and dropped once the
 * activity is destroyed. The status line is the shared output. runWithProgress writes a progress
 * message into it, then either an error text or, on success, a refresh() that reads the runtime's
 * health again.
 */
package com.priritix.agent.runtime

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.priritix.agent.R
import com.priritix.agent.runtime.adb.AdbServiceDiscovery

/**
 * The screen that starts the device runtime: wireless pairing (through the notification, or with
 * ports and code typed here), a command for a computer over USB, or root; and stopping it.
 * The boolean extra `restart_pairing` starts a new pairing flow at once.
 */
class DeviceActivationActivity : Activity() {
    /**
     * Shared output line. refresh, runWithProgress and pairManually all overwrite its text, so the
     * call that finishes last decides what is shown.
     */
    private lateinit var status: TextView
    private lateinit var pairingPort: EditText
    private lateinit var pairingCode: EditText
    private lateinit var connectPort: EditText
    private lateinit var usbSteps: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceRuntimeManager.initialize(this)
        // Converts 16dp to pixels. For example, density 2.0 gives 32 px of padding, with 16 px
        // above each text and 8 px below it.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        // These local helpers create a view, add it to the column and return it, so the order of
        // the calls below is the order on screen.
        fun text(id: Int, size: Float = 15f) = TextView(this).apply {
            setText(id)
            textSize = size
            setPadding(0, padding / 2, 0, padding / 4)
        }.also(column::addView)
        fun button(id: Int, click: () -> Unit) = Button(this).apply {
            setText(id)
            setOnClickListener { click() }
        }.also(column::addView)
        fun field(hint: Int) = EditText(this).apply {
            setHint(hint)
            // The keyboard is numeric only, but the text still goes through
            // AdbServiceDiscovery.localPort and the six-digit check in pairManually.
            inputType = InputType.TYPE_CLASS_NUMBER
        }.also(column::addView)

        text(R.string.device_activation_title, 22f)
        text(R.string.device_activation_summary)
        status = text(R.string.device_runtime_inactive)
        button(R.string.device_refresh_runtime) { refresh() }

        text(R.string.device_activation_pairing, 18f)
        text(R.string.device_wireless_summary)
        button(R.string.device_pair_start) { confirmPairing() }
        button(R.string.device_activation_settings) {
            // runCatching keeps the screen alive when no activity handles the developer-settings
            // intent.
            runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) }
        }
        pairingPort = field(R.string.device_pair_port)
        pairingCode = field(R.string.device_pair_code)
        connectPort = field(R.string.device_connect_port)
        button(R.string.device_pair_manual) { pairManually() }

        text(R.string.device_usb_title, 18f)
        text(R.string.device_usb_summary)
        usbSteps = text(R.string.device_usb_steps).apply {
            // Replaces the raw resource text set by text() with the formatted version that
            // includes the starter's authority.
            text = getString(R.string.device_usb_steps, DeviceRuntimeStarter.AUTHORITY)
            setTextIsSelectable(true)
            visibility = View.GONE
        }
        button(R.string.device_usb_show_steps) {
            usbSteps.visibility = if (usbSteps.visibility == View.GONE) View.VISIBLE else View.GONE
        }

        text(R.string.device_activation_other, 18f)
        // Root start passes no ports or code, so activate skips wireless entirely and runs the
        // start command through su.
        button(R.string.device_root_start) { runWithProgress(R.string.device_runtime_working) { DeviceRuntimeManager.activate(null, null, null, true, finished = it) } }
        button(R.string.device_stop_runtime) {
            // The callback arrives on the manager's activation thread, hence runOnUiThread before
            // any view is touched.
            DeviceRuntimeManager.disableFullControl { result ->
                runOnUiThread {
                    DeviceActivationMessages.showStopResult(this, result)
                    refresh()
                }
            }
        }
        setContentView(ScrollView(this).apply { addView(column) })
        // This extra starts the pairing service directly and skips confirmPairing's consent
        // dialog.
        if (intent.getBooleanExtra("restart_pairing", false)) startPairing()
        refresh()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An activity already on screen receives the extra here instead of in onCreate, so both
        // paths must check it.
        if (intent.getBooleanExtra("restart_pairing", false)) startPairing()
    }

    private fun refresh() {
        // The future's error is ignored. A null result, such as when the session changed, falls
        // back to the manager's current status().
        DeviceRuntimeManager.refreshStatus().whenComplete { result, _ ->
            runOnUiThread { if (!isDestroyed) show(result ?: DeviceRuntimeManager.status()) }
        }
    }

    private fun show(result: Bundle) {
        val state = when {
            // The most specific state is checked first. In status(), execution_ready requires a
            // live binder, so this order keeps "ready" from showing as merely connected.
            result.getBoolean("execution_ready") -> getString(R.string.device_runtime_ready)
            result.getBoolean("binder_alive") -> getString(R.string.device_runtime_connected)
            else -> getString(R.string.device_runtime_inactive)
        }
        // When there is no pairing notice to show, listOfNotNull leaves that line out.
        val notice = DeviceActivationMessages.error(this, result.getString("pairing_notice"))
        status.text = listOfNotNull(getString(R.string.device_activation_status, state), notice).joinToString("\n")
    }

    /** Wireless debugging stays in use after pairing, so the user agrees to that first. */
    private fun confirmPairing() {
        AlertDialog.Builder(this)
            .setTitle(R.string.device_wireless_consent_title)
            .setMessage(R.string.device_wireless_consent_message)
            .setPositiveButton(android.R.string.ok) { _, _ -> startPairing() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun startPairing() {
        // Pairing runs in DevicePairingService. The extra matches the maintainAfterPairing flag
        // that the manual path passes.
        startForegroundService(Intent(this, DevicePairingService::class.java).putExtra("maintain_after_pairing", true))
    }

    private fun pairManually() {
        // runCatching turns a port that localPort rejects into a null pair. A null connect port is
        // allowed, and activate then discovers it.
        val ports = runCatching {
            Pair(
                AdbServiceDiscovery.localPort(pairingPort.text.toString()),
                AdbServiceDiscovery.localPort(connectPort.text.toString()),
            )
        }.getOrNull()
        val code = pairingCode.text.toString().trim()
        // Only the pairing port and a six-digit code are required. For example, "12345" or
        // "12a456" is refused before any network work starts.
        if (ports?.first == null || !code.matches(Regex("[0-9]{6}"))) {
            status.text = getString(R.string.device_pair_invalid)
            return
        }
        runWithProgress(R.string.device_pair_progress) {
            // Pairs first, then records wireless restore because maintainAfterPairing is true.
            DeviceRuntimeManager.activate(ports.first, code, ports.second, false, maintainAfterPairing = true, finished = it)
        }
    }

    /**
     * start receives the completion callback, which may be invoked on any thread.
     */
    private fun runWithProgress(progress: Int, start: ((Result<*>) -> Unit) -> Unit) {
        status.setText(progress)
        start { result ->
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                val failure = result.exceptionOrNull()
                // On success the status is read fresh instead of using the returned bundle. When
                // error() has no message for the reason, the raw message goes into the generic
                // failure string.
                if (failure == null) refresh()
                else status.text = DeviceActivationMessages.error(this, failure.message)
                    ?: getString(R.string.device_runtime_failed, failure.message)
            }
        }
    }
}
