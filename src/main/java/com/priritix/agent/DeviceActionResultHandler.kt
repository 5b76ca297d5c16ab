/*
 * Resolves a React Native promise with a device action's result Bundle, which Arguments.fromBundle
 * turns into a map that JavaScript can read.
 */
package com.priritix.agent

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise

internal class DeviceActionResultHandler(
    private val promise: Promise,
) : (Bundle) -> Unit {
    override fun invoke(result: Bundle) {
        promise.resolve(Arguments.fromBundle(result))
    }
}
