/*
 * Decides whether a URL string may be opened: apart from an optional about:blank, it accepts only
 * http or https URLs whose host is either a well-formed DNS name or a literal IP address. The
 * allowed function parses the URL, normalizes the host and applies the text rules, then hands IP
 * literals to publicAddress to check their bytes. Any exception along the way yields false.
 */
package com.priritix.agent

import java.net.InetAddress
import java.net.URI

object PririTixBrowserUrlPolicy {
    fun allowed(value: String, allowBlank: Boolean = false): Boolean =
        runCatching {
            // about:blank has no host, so it has to be accepted before parsing; without allowBlank
            // it fails the null-host check below.
            if (allowBlank && value == "about:blank") return@runCatching true
            if (value.length > 8192) return@runCatching false
            val uri = URI(value)
            // Brackets are stripped so IPv6 literals are compared as bare addresses, and a
            // trailing dot is dropped so host and host. are treated the same.
            val host = uri.host?.removePrefix("[")?.removeSuffix("]")?.lowercase()?.trimEnd('.')
                ?: return@runCatching false
            if (uri.scheme?.lowercase() !in listOf("http", "https") ||
                uri.userInfo != null ||
                uri.port == 0 ||
                uri.port > 65535 ||
                host.isEmpty() ||
                '%' in host ||
                host == "localhost" ||
                listOf(".localhost", ".local", ".internal").any { host.endsWith(it) }
            ) {
                return@runCatching false
            }
            if (':' in host) return@runCatching publicAddress(InetAddress.getByName(host))
            // Any host with a character other than a digit or a dot is treated as a DNS name and
            // only syntax-checked, never resolved, so a..b fails because of its empty label.
            if (!Regex("^[0-9.]+$").matches(host)) {
                return@runCatching host.split('.').let { labels ->
                    labels.all { it.length in 1..63 && Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?$").matches(it) }
                }
            }
            val parts = host.split('.')
            parts.size == 4 &&
                parts.all { it.length == 1 || !it.startsWith('0') } &&
                parts.all { it.toIntOrNull() in 0..255 } &&
                publicAddress(InetAddress.getByName(host))
        }.getOrElse { false }

    private fun publicAddress(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress
        ) {
            return false
        }
        // Kotlin bytes are signed, so masking turns, for example, -64 into 192 before the range
        // checks.
        val bytes = address.address.map { it.toInt() and 0xff }
        if (bytes.size == 4) {
            return bytes[0] != 0 &&
                bytes[0] != 10 &&
                bytes[0] != 127 &&
                bytes[0] < 224 &&
                !(bytes[0] == 100 && bytes[1] in 64..127) &&
                !(bytes[0] == 169 && bytes[1] == 254) &&
                !(bytes[0] == 172 && bytes[1] in 16..31) &&
                !(bytes[0] == 192 && bytes[1] in listOf(0, 2, 168)) &&
                !(bytes[0] == 198 && bytes[1] in listOf(18, 19, 51)) &&
                !(bytes[0] == 203 && bytes[1] == 0)
        }
        if (bytes.size == 16) {
            return bytes[0] and 0xe0 == 0x20 &&
                !(bytes[0] == 0x20 && bytes[1] == 0x01 && bytes[2] < 0x02) &&
                !(bytes[0] == 0x20 && bytes[1] == 0x02) &&
                !(bytes[0] == 0x20 && bytes[1] == 0x01 && bytes[2] == 0x0d && bytes[3] == 0xb8) &&
                !(bytes[0] == 0x3f && bytes[1] == 0xff && bytes[2] and 0xf0 == 0)
        }
        return false
    }
}
