/*
 * Orders assets by taken value, largest first, so an asset taken at 200 sorts before one taken at
 * 100.
 */
package com.priritix.agent

import java.util.Comparator

import kotlin.comparisons.compareValues

class PririTixAutomationModuleTakenDescending<T : PhotoMediaStore.Asset>(
) : Comparator<T> {
  override fun compare(o1: T, o2: T): Int = compareValues(o2.taken, o1.taken)
}
