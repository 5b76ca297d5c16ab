// Stand-in for the phone's adb daemon with wireless debugging on, and for its shell user: the
// device, not this project. It listens on this machine's loopback, announces its pairing and
// connect ports through NSD, answers pairing for one code (another code gets no answer, as adbd
// gives none), accepts TLS connections from paired keys only, and runs a `shell:` command that
// starts an app_process entry point by calling that class's main() in a thread as uid 2000.
package com.priritix.agent.host

import android.app.Application
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Base64
import com.priritix.agent.runtime.adb.AdbClient
import com.priritix.agent.runtime.adb.AdbKey
import com.priritix.agent.runtime.adb.AdbKeyStore
import com.priritix.agent.runtime.adb.AdbPairingAuth
import com.priritix.agent.runtime.adb.AdbPairingClient
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Collections
import java.util.concurrent.CopyOnWriteArraySet
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.conscrypt.Conscrypt
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

class DeviceAdbDaemon(private val application: Application, private val code: String) : Closeable {
    private val loopback = InetAddress.getLoopbackAddress()
    private val key = AdbKey(object : AdbKeyStore {
        private var bytes: ByteArray? = null
        override fun put(bytes: ByteArray) { this.bytes = bytes }
        override fun get() = bytes
    }, "adbd")
    /** Moduli of the keys that paired; adbd keeps them across restarts. */
    private val paired = CopyOnWriteArraySet<BigInteger>()
    private val pairingServer = ServerSocket(0, 8, loopback)
    private val connectServer = ServerSocket(0, 8, loopback)
    @Volatile private var closed = false

    init {
        // The app as installed on this phone: signed by one certificate.
        val info = shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName)
        val signature = Signature(key.certificate.encoded)
        info.signatures = arrayOf(signature)
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
        thread("adbd-pairing") { serve(pairingServer, ::pair) }
        thread("adbd-connect") { serve(connectServer, ::connect) }
        thread("adbd-mdns") { announce() }
    }

    val pairingPort get() = pairingServer.localPort
    val connectPort get() = connectServer.localPort

    private fun thread(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }

    private fun serve(server: ServerSocket, session: (Socket) -> Unit) {
        while (!closed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: return
            thread("adbd-session") { socket.use { runCatching { session(it) } } }
        }
    }

    /** mDNS as the phone answers it: each discovery of our types finds the service, each resolve gets loopback and the port. */
    private fun announce() {
        val nsd = shadowOf(application.getSystemService(NsdManager::class.java))
        val handled = Collections.newSetFromMap(java.util.IdentityHashMap<Any, Boolean>())
        while (!closed) {
            for ((type, port) in listOf("_adb-tls-pairing._tcp" to pairingPort, "_adb-tls-connect._tcp" to connectPort)) {
                val info = NsdServiceInfo().apply { serviceName = "adb-standin-$type"; serviceType = type }
                for (listener in nsd.getDiscoveryListeners("$type.").orEmpty() + nsd.getDiscoveryListeners(type).orEmpty()) {
                    if (handled.add(listener)) listener.onServiceFound(info)
                }
                for (listener in nsd.getResolveListeners(info).orEmpty()) {
                    if (handled.add(listener)) listener.onServiceResolved(NsdServiceInfo().apply {
                        serviceName = info.serviceName
                        serviceType = type
                        host = loopback
                        this.port = port
                    })
                }
            }
            Thread.sleep(20)
        }
    }

    private fun tls(socket: Socket, trust: X509TrustManager): SSLSocket =
        (key.sslContext(trust).socketFactory.createSocket(socket, null, socket.port, false) as SSLSocket).apply {
            useClientMode = false
            needClientAuth = true
            startHandshake()
        }

    private fun pair(socket: Socket) {
        val secure = tls(socket, AdbKey.TRUST_ANY)
        val exported = Conscrypt.exportKeyingMaterial(secure, AdbPairingClient.EXPORTER_LABEL, null, 64)
        val auth = AdbPairingAuth(false, code.toByteArray() + exported)
        val input = DataInputStream(secure.inputStream)
        val output = DataOutputStream(secure.outputStream)
        val theirs = AdbPairingClient.readPacket(input, AdbPairingClient.SPAKE2_MSG)
        AdbPairingClient.writePacket(output, AdbPairingClient.SPAKE2_MSG, auth.message)
        if (!auth.initCipher(theirs)) return
        // Under another code the peer info does not decrypt, and adbd closes without a word.
        val info = auth.decrypt(AdbPairingClient.readPacket(input, AdbPairingClient.PEER_INFO)) ?: return
        val line = String(info, 1, info.size - 1).substringBefore('\u0000').substringBefore(' ')
        val encoded = ByteBuffer.wrap(Base64.decode(line, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN)
        paired += BigInteger(1, ByteArray(256).also { encoded.position(8); encoded.get(it) }.reversedArray())
        val reply = ByteArray(AdbPairingClient.PEER_INFO_SIZE).apply { this[0] = 1 }
        "adb-standin".toByteArray().copyInto(reply, 1)
        AdbPairingClient.writePacket(output, AdbPairingClient.PEER_INFO, auth.encrypt(reply))
    }

    private fun connect(socket: Socket) {
        check(AdbClient.read(socket.getInputStream()).command == AdbClient.CNXN)
        AdbClient.write(socket.getOutputStream(), AdbClient.STLS, AdbClient.STLS_VERSION, 0, ByteArray(0))
        check(AdbClient.read(socket.getInputStream()).command == AdbClient.STLS)
        val secure = tls(socket, object : X509TrustManager by AdbKey.TRUST_ANY {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                val modulus = (chain?.firstOrNull()?.publicKey as? RSAPublicKey)?.modulus
                if (modulus !in paired) throw CertificateException("key not paired")
            }
        })
        val input = secure.inputStream
        val output = secure.outputStream
        AdbClient.write(output, AdbClient.CNXN, AdbClient.VERSION, AdbClient.MAX_DATA, "device::ro.product.name=standin;features=cmd\u0000".toByteArray())
        while (true) {
            val message = AdbClient.read(input)
            // Any message other than OPEN is dropped here, whereas adbd also acts on a stream's
            // WRTE, OKAY and CLSE.
            if (message.command != AdbClient.OPEN) continue
            val service = message.payload.toString(Charsets.UTF_8).trimEnd('\u0000')
            val printed = if (service.startsWith("shell:")) shell(service.removePrefix("shell:")) else "unknown service\n"
            // Every stream gets local id 7, whereas adbd gives each stream it opens its own id.
            AdbClient.write(output, AdbClient.OKAY, STREAM_ID, message.arg0, ByteArray(0))
            if (printed.isNotEmpty()) {
                AdbClient.write(output, AdbClient.WRTE, STREAM_ID, message.arg0, printed.toByteArray())
                AdbClient.read(input)
            }
            AdbClient.write(output, AdbClient.CLSE, STREAM_ID, message.arg0, ByteArray(0))
        }
    }

    /**
     * The shell user runs `[VAR=value ...] [nohup] app_process <dir> <class> args... [>file] [2>&1] [&]`:
     * the class's main() in a new thread under uid 2000; a command ending in `&` is left running.
     */
    fun shell(command: String): String {
        val words = command.trim().split(Regex("\\s+"))
        val start = words.indexOf("app_process")
        // Any command without app_process followed by a dir and a class gets a "not found" line,
        // whereas the device's shell runs any program on its path.
        if (start < 0 || start + 2 >= words.size) return "/system/bin/sh: ${words.first()}: not found\n"
        // Variable assignments, nohup and redirections are parsed out and not carried out. No file
        // is written and no environment is set, unlike on the device.
        val args = words.drop(start + 3).takeWhile { !it.startsWith(">") && it != "&" && it != "2>&1" }
        val output = StringBuilder()
        val process = Thread({
            ShadowBinder.setCallingIdentityForCurrentThread(
                ShadowBinder.CallingIdentity.newBuilder().setUid(SHELL_UID).setPid(SHELL_UID).build(),
            )
            try {
                Class.forName(words[start + 2], true, javaClass.classLoader)
                    .getMethod("main", Array<String>::class.java).invoke(null, args.toTypedArray())
            } catch (error: Throwable) {
                val cause = (error as? java.lang.reflect.InvocationTargetException)?.targetException ?: error
                // Only an exception's message comes back to the caller, not what main prints,
                // whereas the device's shell stream carries the program's own output.
                synchronized(output) { output.append("Exception: ${cause.message}\n") }
            }
        }, "app_process")
        process.isDaemon = true
        process.start()
        if (words.last() != "&") {
            while (process.isAlive) {
                if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) Host.idle()
                Thread.sleep(5)
            }
        }
        return synchronized(output) { output.toString() }
    }

    override fun close() {
        closed = true
        pairingServer.close()
        connectServer.close()
    }

    companion object {
        const val SHELL_UID = 2000
        private const val STREAM_ID = 7
    }
}
