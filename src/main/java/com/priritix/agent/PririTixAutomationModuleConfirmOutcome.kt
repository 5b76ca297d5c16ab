/*
 * Callback that resolves the captured promise with whatever outcome string it is given.
 */
package com.priritix.agent

import com.facebook.react.bridge.Promise

internal class PririTixAutomationModuleConfirmOutcome(
  private val promise: Promise
) : (String) -> Unit {
  override fun invoke(outcome: String) {
    promise.resolve(outcome)
  }
}
