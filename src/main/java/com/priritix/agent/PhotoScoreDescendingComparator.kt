/*
 * Sorts score and value pairs from highest to lowest score by comparing the right score against
 * the left one.
 */
package com.priritix.agent

import kotlin.comparisons.compareValues

internal class PhotoScoreDescendingComparator<T> : Comparator<Pair<Double, T>> {
    override fun compare(left: Pair<Double, T>, right: Pair<Double, T>): Int =
        compareValues(right.first, left.first)
}
