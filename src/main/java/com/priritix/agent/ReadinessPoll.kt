/*
 * Polls a loaded page every 100 ms until the tab is ready. Each run injects a script that reads
 * the document proof, copies it into the acknowledgement and posts that through the page bridge,
 * then schedules the next run. A run proceeds only while it is the tab's current poll for the same
 * generation, navigation and bridge token. A changed URL shows the unsupported fallback, and a
 * passed deadline fails the navigation.
 */
package com.priritix.agent

import android.os.SystemClock
import android.webkit.WebView

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class ReadinessPoll(
    private val tab: PririTixBrowserTab,
    private val ownerGeneration: Int,
    private val ownerNavigation: String?,
    private val token: String,
    private val view: WebView,
    private val url: String,
    private val acknowledgement: JSONObject,
    private val diagnostic: PririTixBrowserTab.ReadinessDiagnostic?,
    private val lastProbeStage: Ref.ObjectRef<String?>,
) : Runnable {
    override fun run() {
        // Any of these means another navigation or poll now owns the tab, so the chain ends
        // without rescheduling.
        if (tab.destroyed || tab.ready || !tab.readinessAllowed || tab.readinessPoll !== this ||
            tab.generation != ownerGeneration ||
            tab.navigationId != ownerNavigation ||
            tab.bridgeToken != token
        ) {
            return
        }
        // The view moved to another URL without a new page starting: that page can't be shown.
        if (view.url != url) {
            tab.activity?.showFallback(R.string.unsupported)
            return
        }

        if (SystemClock.elapsedRealtime() >= tab.navigationDeadline) {
            tab.failNavigation("browser_dom_ready_timeout")
            tab.activity?.showFallback(R.string.protocol_timeout)

            return
        }

        // If the proof script yields nothing, the page returns 'stale' and posts nothing;
        // otherwise the ack gets the proof's documentId, nonce, origin and domReady.
        val script = """
            (function(){var raw=${tab.documentProofScript(url)};if(!raw)return 'stale';var proof=JSON.parse(raw);${tab.browserScript};var ack=$acknowledgement;ack.documentId=proof.documentId;ack.nonce=proof.nonce;ack.origin=proof.origin;ack.domReady=proof.domReady;window.ReactNativeWebView.postMessage(JSON.stringify(ack));return document.readyState;})()
        """.trimIndent()

        diagnostic?.apply {
            stage = "protocol_probe"
            protocolProbeStarted = true
            protocolProbeCount += 1
        }

        view.evaluateJavascript(script) { probeState ->
            if (tab.destroyed ||
                tab.ready ||
                !tab.readinessAllowed ||
                tab.readinessPoll !== this ||
                tab.generation != ownerGeneration ||
                tab.navigationId != ownerNavigation ||
                tab.bridgeToken != token ||
                view.url != url
            ) {
                return@evaluateJavascript
            }

            diagnostic?.protocolProbeReturned = true

            // evaluateJavascript hands back a JSON-encoded value, hence the quoted strings;
            // 'stale' and any other result map to dom_probe_pending.
            val probeStage = when (probeState) {
                "\"loading\"" -> "dom_loading"
                "\"interactive\"" -> "dom_interactive"
                "\"complete\"" -> "dom_complete"
                else -> "dom_probe_pending"
            }

            // Only stage changes are traced, because lastProbeStage is shared across runs.
            if (probeStage != lastProbeStage.element) {
                tab.traceNavigation(probeStage)

                lastProbeStage.element = probeStage
            }

            tab.handler.postDelayed(this, 100L)
        }
    }
}
