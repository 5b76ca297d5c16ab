/*
 * Callback that passes a UI dispatch result through the module's withNativeDiagnostic, tagged
 * "ui_dispatch", and resolves the promise with the map that comes back.
 */
package com.priritix.agent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

internal class PririTixAutomationModuleDispatchUiResult(
  private val promise: Promise,
  private val module: PririTixAutomationModule
) : (WritableMap) -> Unit {
  override fun invoke(result: WritableMap) {
    promise.resolve(module.withNativeDiagnostic(result, "ui_dispatch"))
  }
}
