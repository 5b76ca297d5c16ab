/*
 * Formats one byte as two lowercase hex digits, so -1 gives "ff".
 */
package com.priritix.agent

internal val ImportedDownloadHexFormatter: (Byte) -> CharSequence = { byte ->
    String.format("%02x", byte)
}
