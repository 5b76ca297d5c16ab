/*
 * Cancel hook that reports the fixed outcome "cancelled" through the finish callback it was given.
 */
package com.priritix.agent

internal class PririTixAutomationModuleConfirmToolCancel(
  private val finish: (String) -> Unit
) : () -> Unit {
  override fun invoke() {
    finish("cancelled")
  }
}
