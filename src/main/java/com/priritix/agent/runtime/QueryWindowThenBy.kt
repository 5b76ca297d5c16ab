package com.priritix.agent.runtime

/**
 * Keeps the wrapped comparator's result and falls back to ascending order only on ties.
 */
class QueryWindowThenBy<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int = comparator.compare(a, b).takeIf { it != 0 }
        ?: compareValues(
            (a as DeviceServer.SnapshotCandidate).order,
            (b as DeviceServer.SnapshotCandidate).order
        )
}
