/*
 * A callback with no arguments that does nothing when called.
 */
package com.priritix.agent

internal object ReceiveNoOp : () -> Unit {
    override fun invoke() = Unit
}
