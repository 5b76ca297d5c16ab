package com.priritix.agent

import android.content.Context
import android.content.ContextWrapper
import android.os.IBinder
import java.util.concurrent.atomic.AtomicReference

// Nested types that track link navigations, native waits and readiness diagnostics.
class PririTixBrowserTab(base: Context) : ContextWrapper(base) {

    /**
     * As a data class, equality and hashCode cover the mutable poll and probeToken too.
     */
    private data class NativeWait(
        val action: Action,
        val deadline: Long,
        val text: String,
        var poll: Runnable? = null,
        var probeToken: String? = null
    )

    /**
     * The defaults describe a navigation that has just begun: started is true, every later flag is
     * false and both probe counts are zero.
     */
    internal data class ReadinessDiagnostic(
        var stage: String = "navigation_started",
        var started: Boolean = true,
        var visualCommitSeen: Boolean = false,
        var finished: Boolean = false,
        var documentProbeStarted: Boolean = false,
        var documentProbeReturned: Boolean = false,
        var documentProofMatched: Boolean = false,
        var protocolProbeStarted: Boolean = false,
        var protocolProbeReturned: Boolean = false,
        var readyMessageReceived: Boolean = false,
        var documentProbeCount: Int = 0,
        var protocolProbeCount: Int = 0
    )

    /**
     * formRequest is kept as the AtomicReference itself, so anyone holding the same holder can
     * update it and the change shows here.
     */
    internal class LinkNavigation(
        private val id: String,
        private val action: Action,
        private val url: String,
        private val frame: String?,
        private val sourceDocument: String?,
        private val sourceUrl: String?,
        private val sourceNonce: String?,
        private val destinationNonce: String?,
        private val binder: IBinder?,
        private val kind: String?,
        private val method: String?,
        private val formRequest: AtomicReference<String?>,
        private var startedUrl: String? = null,
        private var dispatched: Boolean = false,
        private var policyRequested: Boolean = false,
        private var policyAccepted: Boolean = false,
        private var navigationBound: Boolean = false,
        private var committed: Boolean = false,
        private var invalidated: Boolean = false,
        private var reason: String? = null,
        private var policyUrl: String? = null,
        private var policySequence: Int = 0,
        private var startedPolicySequence: Int = 0,
        private var startedGeneration: Int = 0,
        private var redirectPolicies: Int = 0,
        private var acceptedRedirectPolicies: Int = 0,
        private var timeout: Runnable? = null
    ) {
        // Hand-written because this is a plain class rather than a data class, so equality stays
        // by identity. formRequest prints through AtomicReference, which shows its value at the
        // moment of the call.
        override fun toString(): String =
            "LinkNavigation(id=$id, action=$action, url=$url, frame=$frame" +
                ", sourceDocument=$sourceDocument, sourceUrl=$sourceUrl, sourceNonce=$sourceNonce" +
                ", destinationNonce=$destinationNonce, binder=$binder, kind=$kind, method=" +
                "$method, formRequest=$formRequest, startedUrl=$startedUrl, dispatched=" +
                "$dispatched, policyRequested=$policyRequested, policyAccepted=$policyAccepted" +
                ", navigationBound=$navigationBound, committed=$committed, invalidated=" +
                "$invalidated, reason=$reason, policyUrl=$policyUrl, policySequence=" +
                "$policySequence, startedPolicySequence=$startedPolicySequence, startedGeneration=" +
                "$startedGeneration, redirectPolicies=$redirectPolicies, acceptedRedirectPolicies=" +
                "$acceptedRedirectPolicies, timeout=$timeout)"
    }

}
