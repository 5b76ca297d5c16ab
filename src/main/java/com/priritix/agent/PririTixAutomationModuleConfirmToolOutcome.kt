/*
 * Callback that resolves the captured promise with the outcome string passed to it.
 */
package com.priritix.agent

import com.facebook.react.bridge.Promise

internal class PririTixAutomationModuleConfirmToolOutcome(
  private val promise: Promise
) : (String) -> Unit {
  override fun invoke(outcome: String) {
    promise.resolve(outcome)
  }
}
