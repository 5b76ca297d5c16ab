package com.priritix.agent

import android.content.Context
import android.content.ContextWrapper
import android.os.IBinder
import java.util.concurrent.atomic.AtomicReference

/**
 * The internal constructor limits creation to this module.
 */
class PririTixBrowserTab internal constructor(
    context: Context,
) : ContextWrapper(context) {

    /**
     * poll is part of equals, so identical reads stop comparing equal once a poll is attached.
     */
    private data class InitialRead(
        val action: Action,
        val nonce: String,
        val binder: IBinder?,
        val deadline: Long,
        var poll: Runnable? = null,
    )

    /**
     * Data-class equals and hashCode cover every var, so a record's hash changes as its flags
     * advance. copy() shares the same formRequest AtomicReference, which compares by identity.
     */
    private data class LinkNavigation(
        val id: String,
        val action: Action,
        val url: String,
        val frame: String,
        val sourceDocument: String,
        val sourceUrl: String,
        val sourceNonce: String,
        val destinationNonce: String,
        val binder: IBinder?,
        val kind: String = "link",
        val method: String = "GET",
        val formRequest: AtomicReference<String> = AtomicReference<String>(null),
        var startedUrl: String? = null,
        var dispatched: Boolean = false,
        var policyRequested: Boolean = false,
        var policyAccepted: Boolean = false,
        var navigationBound: Boolean = false,
        var committed: Boolean = false,
        var invalidated: Boolean = false,
        var reason: String = "navigation_unverified",
        var policyUrl: String? = null,
        var policySequence: Int = 0,
        var startedPolicySequence: Int = 0,
        var startedGeneration: Int = -1,
        var redirectPolicies: Int = 0,
        var acceptedRedirectPolicies: Int = 0,
        var timeout: Runnable? = null,
    )

}
