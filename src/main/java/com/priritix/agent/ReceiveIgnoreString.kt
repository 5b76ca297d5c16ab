/*
 * Takes a string and discards it, as a do-nothing (String) -> Unit callback.
 */
package com.priritix.agent

internal object ReceiveIgnoreString : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
