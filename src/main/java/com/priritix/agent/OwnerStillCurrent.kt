/*
 * Reports whether the tab is not destroyed, still has this activity and generation, and has
 * nothing pending and no user decision.
 */
package com.priritix.agent

internal class OwnerStillCurrent(
    private val tab: PririTixBrowserTab,
    private val owner: PririTixBrowserActivity,
    private val ownerGeneration: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = !tab.destroyed &&
        tab.activity === owner &&
        tab.generation == ownerGeneration &&
        tab.pending.isEmpty() &&
        tab.userDecision == null
}
