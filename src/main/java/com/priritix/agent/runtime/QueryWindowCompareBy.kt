package com.priritix.agent.runtime

/**
 * Casts both items to DeviceServer.SnapshotCandidate, so any other element type throws
 * ClassCastException; sorts by ascending priority.
 */
class QueryWindowCompareBy<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as DeviceServer.SnapshotCandidate).priority,
        (b as DeviceServer.SnapshotCandidate).priority
    )
}
