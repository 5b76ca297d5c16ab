/*
 * Turns a byte into two lowercase hex digits, so 10 gives "0a".
 */
package com.priritix.agent

internal val SelectedFileReceiptHexFormatter: (Byte) -> CharSequence = { value: Byte ->
    String.format("%02x", value)
}
