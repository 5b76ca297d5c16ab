package com.priritix.agent

import android.os.IBinder
import android.webkit.ValueCallback
import android.webkit.WebView

/**
 * Captures the probe's context so the result can be checked against the tab state at the time the
 * probe started.
 */
private class ProbeCurrentDocumentCallback(
    private val tab: PririTixBrowserTab,
    private val poll: ProbeCurrentDocumentPoll,
    private val generation: Int,
    private val navigationId: String,
    private val bridgeToken: String,
    private val url: String?,
    private val pageUrl: String?,
    private val view: WebView,
    private val proofScript: String?,
    private val deadline: Long,
    private val origin: String?,
    private val documentId: String?,
    private val binder: IBinder,
    private val action: PririTixBrowserTab.Action?,
    private val diagnostic: PririTixBrowserTab.ReadinessDiagnostic?,
) : ValueCallback<Any?> {
    override fun onReceiveValue(value: Any?) {
        // The cast throws on a non-null value that is not a String; a null result passes through
        // as null.
        ProbeCurrentDocumentPoll.onProbeResult(
            tab,
            poll,
            generation,
            navigationId,
            bridgeToken,
            url,
            pageUrl,
            view,
            proofScript,
            deadline,
            origin,
            documentId,
            binder,
            action,
            diagnostic,
            value as String?
        )
    }
}
