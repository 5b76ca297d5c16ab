package com.priritix.agent.runtime

/**
 * Keeps the wrapped comparator's result and breaks ties by descending order.
 */
class QueryWindowThenByDescending<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int = comparator.compare(a, b).takeIf { it != 0 }
        ?: compareValues(
            (b as DeviceServer.SnapshotCandidate).order,
            (a as DeviceServer.SnapshotCandidate).order
        )
}
