/*
 * Renders a byte as two lowercase hex digits, so -1 gives "ff".
 */
package com.priritix.agent

internal val RECEIPT_BYTE_FORMATTER: (Byte) -> CharSequence = { String.format("%02x", it) }
