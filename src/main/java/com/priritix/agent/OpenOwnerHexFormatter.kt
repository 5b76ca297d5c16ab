/*
 * Formats one byte as two lowercase hex digits, such as 10 to "0a" and -1 to "ff".
 */
package com.priritix.agent

internal object OpenOwnerHexFormatter: (Byte) -> CharSequence {
    override fun invoke(byteValue: Byte): CharSequence = "%02x".format(byteValue)
}
