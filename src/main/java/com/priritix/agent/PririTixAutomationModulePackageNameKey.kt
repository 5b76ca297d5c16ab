/*
 * Sort key that orders app pairs by their second string, with case counting.
 */
package com.priritix.agent

internal object PririTixAutomationModulePackageNameKey : (Pair<String, String>) -> Comparable<*> {
  override fun invoke(app: Pair<String, String>): Comparable<*> = app.second
}
