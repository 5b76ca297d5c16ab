/*
 * Formats one byte as two lowercase hex digits, e.g. -1 becomes "ff" and 10 becomes "0a".
 */
package com.priritix.agent

internal object PririTixAutomationModuleModelHashHex : (Byte) -> CharSequence {
  override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
