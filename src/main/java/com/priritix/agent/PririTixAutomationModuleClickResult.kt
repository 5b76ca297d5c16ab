/*
 * Callback that resolves the captured React Native promise with the map it receives, without
 * changing it.
 */
package com.priritix.agent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

internal class PririTixAutomationModuleClickResult(
  private val promise: Promise
) : (WritableMap) -> Unit {
  override fun invoke(result: WritableMap) {
    promise.resolve(result)
  }
}
