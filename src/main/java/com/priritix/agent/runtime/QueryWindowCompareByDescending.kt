package com.priritix.agent.runtime

/**
 * Same cast rule as the ascending form, with lower priority values sorted last.
 */
class QueryWindowCompareByDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as DeviceServer.SnapshotCandidate).priority,
        (a as DeviceServer.SnapshotCandidate).priority
    )
}
