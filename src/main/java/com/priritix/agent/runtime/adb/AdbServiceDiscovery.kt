/*
 * Watches the network for DNS-SD services of one type, resolves each found service in turn and
 * keeps the ports of those whose host is an address of this device. The NsdManager callbacks that
 * change state are re-posted to the main looper, so the maps, queue and flags are only touched on
 * that thread. changed receives a newly resolved port, the last remaining port after a loss, or
 * null when discovery cannot start. start begins discovery; close stops it and drops all state.
 */
package com.priritix.agent.runtime.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.UnknownHostException

class AdbServiceDiscovery(context: Context, private val type: String, private val changed: (Int?) -> Unit) : Closeable {
    private val manager = context.getSystemService(NsdManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Latest info per service name; a later find replaces the entry, so a resolve result for the
     * older entry is ignored.
     */
    private val services = linkedMapOf<String, NsdServiceInfo>()
    /**
     * Names waiting to be resolved, in arrival order; a name is never queued twice.
     */
    private val pending = ArrayDeque<String>()
    /**
     * Ports that passed the checks, by service name; insertion order decides which port is
     * reported after a loss.
     */
    private val ports = linkedMapOf<String, Int>()
    private var closed = false
    private var resolving = false
    private val listener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(type: String) = Unit
        override fun onServiceFound(info: NsdServiceInfo) {
            handler.post {
                // Types are compared without trailing dots, so "x._tcp." matches "x._tcp".
                if (closed || info.serviceType.trimEnd('.') != this@AdbServiceDiscovery.type.trimEnd('.')) return@post
                services[info.serviceName] = info
                if (info.serviceName !in pending) pending.addLast(info.serviceName)
                resolveNext()
            }
        }
        override fun onServiceLost(info: NsdServiceInfo) {
            handler.post {
                if (closed) return@post
                services.remove(info.serviceName)
                pending.remove(info.serviceName)
                // Only a service with a kept port triggers changed, which then gets the last
                // remaining port or null if none are left.
                if (ports.remove(info.serviceName) != null) changed(ports.values.lastOrNull())
            }
        }
        override fun onDiscoveryStopped(type: String) = Unit
        override fun onStartDiscoveryFailed(type: String, code: Int) {
            handler.post { if (!closed) changed(null) }
        }
        override fun onStopDiscoveryFailed(type: String, code: Int) = Unit
    }
    fun start() {
        handler.post {
            if (closed) return@post
            // A thrown exception is reported like an asynchronous start failure.
            runCatching { manager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }.onFailure { changed(null) }
        }
    }
    // Resolves queued services one at a time, since NsdManager handles a single resolve per listener.
    private fun resolveNext() {
        if (closed || resolving || pending.isEmpty()) return
        val name = pending.removeFirst()
        // A name whose service was lost meanwhile is skipped.
        val service = services[name] ?: run { resolveNext(); return }
        resolving = true
        val resolve = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, code: Int) {
                handler.post {
                    resolving = false
                    if (closed) return@post
                    // Requeue the same service after a short delay if it is still known.
                    handler.postDelayed({
                        if (!closed && services.containsKey(name) && name !in pending) {
                            pending.addLast(name)
                            resolveNext()
                        }
                    }, 500)
                    // Other queued services go ahead without waiting for the retry.
                    resolveNext()
                }
            }
            override fun onServiceResolved(info: NsdServiceInfo) {
                handler.post {
                    resolving = false
                    if (closed) return@post
                    if (services[name] === service && info.port in 1..65535 && isLocalAddress(info.host)) {
                        ports[name] = info.port
                        changed(info.port)
                    }
                    resolveNext()
                }
            }
        }
        // The failure path clears resolving and schedules the retry.
        runCatching { manager.resolveService(service, resolve) }.onFailure { resolve.onResolveFailed(service, -1) }
    }
    override fun close() {
        handler.post {
            closed = true
            // Drops queued retries so nothing runs after closing.
            handler.removeCallbacksAndMessages(null)
            services.clear()
            pending.clear()
            ports.clear()
            runCatching { manager.stopServiceDiscovery(listener) }
        }
    }
    companion object {
        @Throws(UnknownHostException::class)
        fun localPort(text: String): Int? {
            val value = text.trim()
            if (value.isEmpty()) return null
            val host = if (':' in value) value.substringBeforeLast(':').removeSurrounding("[", "]") else null
            if (host != null) {
                // The character check keeps host names out, so only address literals reach
                // getByName.
                require(host.matches(Regex("[0-9A-Fa-f.:]+")) && isLocalAddress(InetAddress.getByName(host))) { "invalid_pairing_details" }
            }
            val port = value.substringAfterLast(':').toIntOrNull() ?: error("invalid_pairing_details")
            check(port in 1..65535) { "invalid_pairing_details" }
            return port
        }
        fun isLocalAddress(address: InetAddress?) = address?.let {
            // Loopback is local; otherwise the bytes must equal an interface address, and listing
            // failures yield false.
            it.isLoopbackAddress || runCatching { NetworkInterface.getNetworkInterfaces().toList().any { n -> n.inetAddresses.toList().any { a -> a.address.contentEquals(it.address) } } }.getOrDefault(false)
        } ?: false
    }
}
