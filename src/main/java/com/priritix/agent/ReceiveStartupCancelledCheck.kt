/*
 * On every call, reads the owner's startupCancelled flag afresh and returns whether startup was
 * cancelled.
 */
package com.priritix.agent

import com.priritix.agent.PririTixBrowserProcessSession.Session

internal class ReceiveStartupCancelledCheck(
    private val owner: Session,
) : () -> Boolean {
    override fun invoke(): Boolean = owner.startupCancelled.get()
}
