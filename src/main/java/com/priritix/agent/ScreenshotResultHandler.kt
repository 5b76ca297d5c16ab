/*
 * Resolves a screenshot promise with the capture result after passing it through the module's
 * withNativeDiagnostic, labelled screenshot_capture.
 */
package com.priritix.agent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

internal class ScreenshotResultHandler(
    private val promise: Promise,
    private val module: PririTixAutomationModule,
) : (WritableMap) -> Unit {
    override fun invoke(result: WritableMap) {
        promise.resolve(module.withNativeDiagnostic(result, "screenshot_capture"))
    }
}
