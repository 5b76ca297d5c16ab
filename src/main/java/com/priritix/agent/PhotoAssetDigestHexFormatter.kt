/*
 * Formats one byte as two lowercase hex digits, so 10 gives 0a and -1 gives ff.
 */
package com.priritix.agent

internal object PhotoAssetDigestHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
