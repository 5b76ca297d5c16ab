/*
 * Resolves the swipe promise with the result map exactly as it was received.
 */
package com.priritix.agent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

internal class SwipeResultHandler(
    private val promise: Promise,
) : (WritableMap) -> Unit {
    override fun invoke(result: WritableMap) {
        promise.resolve(result)
    }
}
