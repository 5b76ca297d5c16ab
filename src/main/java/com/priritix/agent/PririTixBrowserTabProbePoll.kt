/*
 * Runs repeatedly on the tab's handler and keeps re-posting itself until the proof script confirms
 * that the WebView shows the document for its navigation. If it succeeds, it commits the
 * navigation and starts readiness checks; if time runs out, it fails the navigation. Each instance
 * keeps a snapshot of the tab's ownership fields from when it was created. Any later change to
 * those fields makes the poll stale, and it then stops quietly. tab.documentProofPoll marks which
 * poll is current, and tab.documentProofToken marks which script call is the latest one.
 */
package com.priritix.agent

import android.os.IBinder
import android.os.SystemClock
import android.webkit.WebView
import java.util.UUID
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Polls the current document until the injected proof script confirms that it belongs to the
 * owning navigation, then commits the navigation and hands over to readiness checks.
 */
internal class PririTixBrowserTabProbePoll(
    private val tab: PririTixBrowserTab,
    private val ownerGeneration: Int,
    private val ownerNavigation: String?,
    private val ownerNonce: String,
    private val ownerPreviousDocument: String,
    private val ownerSession: String,
    private val ownerToken: String,
    private val ownerBinder: IBinder?,
    private val ownerAction: PririTixBrowserTab.Action?,
    private val deadline: Long,
    private val view: WebView,
    private val url: String,
    private val diagnostic: PririTixBrowserTab.ReadinessDiagnostic?
) : Runnable {
    override fun run() {
        // If any ownership field has changed since this poll was created, it returns without
        // re-posting, which ends the loop for good.
        if (tab.documentProofPoll !== this ||
            tab.destroyed ||
            tab.ready ||
            !tab.readinessAllowed ||
            tab.generation != ownerGeneration ||
            tab.navigationId != ownerNavigation ||
            tab.documentStartNonce != ownerNonce ||
            tab.previousDocumentId != ownerPreviousDocument ||
            tab.identity.optString("session") != ownerSession ||
            tab.identity.optString("token") != ownerToken ||
            (ownerBinder != null && tab.client?.binder != ownerBinder) ||
            (ownerNavigation != null &&
                (tab.pending[ownerNavigation] !== ownerAction ||
                    ownerNavigation in tab.cancelled ||
                    tab.client?.binder != ownerBinder))
        ) {
            return
        }
        // The deadline is checked before the URL, so a URL that never arrives still ends in a
        // timeout.
        if (SystemClock.elapsedRealtime() >= deadline) {
            tab.failNavigation("browser_dom_ready_timeout")
            return
        }
        if (view.url != url) {
            // The wait is capped by the time left: with 40 ms remaining it waits 40 ms, and the
            // next run then reaches the deadline check.
            tab.handler.postDelayed(
                this,
                minOf(100L, deadline - SystemClock.elapsedRealtime())
            )
            return
        }
        // Each probe gets a new token. A callback from an earlier probe that returns late fails
        // the token check and is ignored.
        val token = UUID.randomUUID().toString()
        tab.documentProofToken = token
        if (diagnostic != null) {
            diagnostic.stage = "document_probe"
            diagnostic.documentProbeStarted = true
            diagnostic.documentProbeCount = diagnostic.documentProbeCount + 1
        }
        try {
            // The callback runs later, so the guard is repeated there. It also rechecks the token,
            // and a URL or deadline that changed while the script ran sends it back to run().
            view.evaluateJavascript(tab.documentProofScript(url)) { encoded ->
                if (tab.documentProofPoll !== this ||
                    tab.destroyed ||
                    tab.ready ||
                    !tab.readinessAllowed ||
                    tab.generation != ownerGeneration ||
                    tab.navigationId != ownerNavigation ||
                    tab.documentProofToken != token ||
                    tab.documentStartNonce != ownerNonce ||
                    tab.previousDocumentId != ownerPreviousDocument ||
                    tab.identity.optString("session") != ownerSession ||
                    tab.identity.optString("token") != ownerToken ||
                    (ownerBinder != null && tab.client?.binder != ownerBinder) ||
                    (ownerNavigation != null &&
                        (tab.pending[ownerNavigation] !== ownerAction ||
                            ownerNavigation in tab.cancelled ||
                            tab.client?.binder != ownerBinder))
                ) {
                    return@evaluateJavascript
                }
                // Clearing the token means a repeated delivery of this same callback cannot pass
                // the guard a second time.
                tab.documentProofToken = null
                diagnostic?.documentProbeReturned = true
                // The script's result arrives JSON-encoded. The tokener first decodes it to the
                // string the script returned, and that string is then parsed as an object. A
                // non-string result, a null result or bad JSON gives a null proof, which leads to
                // another probe.
                val proof = runCatching {
                    JSONObject(JSONTokener(encoded).nextValue() as String)
                }.getOrNull()
                if (view.url == url && SystemClock.elapsedRealtime() < deadline &&
                    proof != null && tab.matchesDocumentProof(proof, url)
                ) {
                    // Clearing the current poll makes any run of this instance that is still
                    // queued fail the guard and stop.
                    tab.documentProofPoll = null
                    tab.documentProofUrl = null
                    diagnostic?.documentProofMatched = true
                    tab.committedUrl = url
                    tab.committedGeneration = ownerGeneration
                    tab.committedNavigationId = ownerNavigation
                    tab.lastCommittedRestoreUrl = url
                    tab.service.publishTabs(tab)
                    // The link navigation is marked committed only if it is still valid, bound,
                    // started in this generation and targets this exact URL.
                    val navigation = tab.linkNavigation?.takeIf {
                        !it.invalidated && it.navigationBound &&
                            it.startedGeneration == ownerGeneration &&
                            it.policyUrl == url
                    }
                    navigation?.committed = true
                    tab.traceNavigation("dom_verified_after_start")
                    // Readiness is prepared only after the committed fields are set and the tabs
                    // are published.
                    tab.prepareReadiness(view, url)
                } else {
                    // run() fails a passed deadline and waits for the URL before probing again.
                    tab.handler.postDelayed(
                        this,
                        minOf(100L, deadline - SystemClock.elapsedRealtime())
                    )
                }
            }
        } catch (_: Exception) {
            // A synchronous failure of evaluateJavascript fails the navigation only if this poll
            // still owns the tab's current navigation and generation.
            if (tab.documentProofPoll === this &&
                !tab.destroyed &&
                tab.navigationId == ownerNavigation &&
                tab.generation == ownerGeneration
            ) {
                tab.failNavigation("browser_navigation_failed")
            }
        }
    }
}
