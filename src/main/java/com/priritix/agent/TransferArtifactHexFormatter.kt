/*
 * Formats one byte as two lowercase hex digits, such as 255.toByte() to "ff".
 */
package com.priritix.agent

internal object TransferArtifactHexFormatter: (Byte) -> CharSequence {
    override fun invoke(byteValue: Byte): CharSequence = "%02x".format(byteValue)
}
