/*
 * Sort key that orders app pairs by their first string, ignoring case.
 */
package com.priritix.agent

internal object PririTixAutomationModuleAppNameKey : (Pair<String, String>) -> Comparable<*> {
  override fun invoke(app: Pair<String, String>): Comparable<*> = app.first.lowercase()
}
