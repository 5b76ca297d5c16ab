/*
 * Comparator that refines another one. When the wrapped comparator calls two assets equal, the
 * higher id comes first, so ids 7 and 3 sort as 7, then 3.
 */
package com.priritix.agent

import java.util.Comparator

import kotlin.comparisons.compareValues

class PririTixAutomationModuleIdDescending<T : PhotoMediaStore.Asset>(
  private val previous: Comparator<T>
) : Comparator<T> {
  override fun compare(o1: T, o2: T): Int {
    val first = previous.compare(o1, o2)
    return if (first == 0) compareValues(o2.id, o1.id) else first
  }
}
