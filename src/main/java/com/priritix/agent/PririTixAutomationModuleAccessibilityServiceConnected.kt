/*
 * Callback run with a connected accessibility service; it passes that service on to the module's
 * returnFromAccessibilitySettings.
 */
package com.priritix.agent

internal class PririTixAutomationModuleAccessibilityServiceConnected(
  private val receiver: PririTixAutomationModule
) : (PririTixAccessibilityService) -> Unit {
  override fun invoke(service: PririTixAccessibilityService) {
    receiver.returnFromAccessibilitySettings(service)
  }
}
