/*
 * Runs the client side of adb wireless pairing over one socket. It connects with a timeout, wraps
 * the plain socket in TLS from the key's context, and feeds the pairing code plus 64 bytes of TLS
 * exporter material into the SPAKE2 exchange. It then swaps framed packets through writePacket and
 * readPacket, which share one version-type-length header. The steps must run in this order,
 * because the SPAKE2 reply initialises the cipher that both peer-info packets rely on.
 */
package com.priritix.agent.runtime.adb

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt

/**
 * Pairs the app's key with adbd's pairing port: TLS 1.3, SPAKE2 on the code and the exporter bytes,
 * then one encrypted peer-info packet each way (ours carries the public key). A wrong code leaves
 * adbd unable to read ours, so it answers nothing.
 */
class AdbPairingClient(private val host: InetAddress, private val port: Int, private val code: String, private val key: AdbKey) {
    fun pair() {
        // The plain socket is closed on every exit from pair, including the check failures below.
        Socket().use { plain ->
            plain.connect(InetSocketAddress(host, port), TIMEOUT_MS)
            // Bounds each blocking read, so a silent peer ends in a socket timeout after 15 s
            // instead of hanging.
            plain.soTimeout = TIMEOUT_MS
            // With autoClose true, closing the TLS layer also closes the plain socket beneath it.
            val socket = key.sslContext().socketFactory.createSocket(plain, host.hostAddress, port, true) as SSLSocket
            socket.startHandshake()
            // Exporter bytes are bound to this TLS session, so both sides derive the same SPAKE2
            // password only when they share the session and the code.
            val exported = Conscrypt.exportKeyingMaterial(socket, EXPORTER_LABEL, null, 64)
            // Kotlin's toByteArray uses UTF-8; the exporter bytes are appended after the code's
            // bytes.
            val auth = AdbPairingAuth(true, code.toByteArray() + exported)
            val output = DataOutputStream(socket.outputStream)
            val input = DataInputStream(socket.inputStream)
            writePacket(output, SPAKE2_MSG, auth.message)
            check(auth.initCipher(readPacket(input, SPAKE2_MSG))) { "adb_pairing_failed" }
            val info = ByteArray(PEER_INFO_SIZE)
            // Byte 0 stays zero and the key starts at offset 1, cut to 8191 bytes; a 700-byte key
            // fills bytes 1 to 700, and the rest stay zero.
            key.adbPublicKey.copyInto(info, 1, 0, minOf(key.adbPublicKey.size, PEER_INFO_SIZE - 1))
            writePacket(output, PEER_INFO, auth.encrypt(info))
            val reply = try {
                readPacket(input, PEER_INFO)
            } catch (_: EOFException) {
                throw IllegalStateException("pairing_code_incorrect")
            }
            // The decrypted reply is only checked for success; its contents are not used.
            checkNotNull(auth.decrypt(reply)) { "pairing_code_incorrect" }
        }
    }

    companion object {
        /**
         * The label includes the trailing NUL character, and it must match the peer's label byte
         * for byte or the exported material differs.
         */
        const val EXPORTER_LABEL = "adb-label\u0000"
        const val SPAKE2_MSG = 0
        const val PEER_INFO = 1
        /**
         * Sizes the outgoing peer-info buffer, and twice this value (16384) caps any packet that
         * readPacket accepts.
         */
        const val PEER_INFO_SIZE = 8192
        private const val TIMEOUT_MS = 15_000

        /** Packet: version 1, type, payload length (big-endian), payload. */
        fun writePacket(output: DataOutputStream, type: Int, payload: ByteArray) {
            output.writeByte(1)
            output.writeByte(type)
            output.writeInt(payload.size)
            output.write(payload)
            // Flushing pushes the packet out at once, since the caller blocks reading the reply
            // next.
            output.flush()
        }

        fun readPacket(input: DataInputStream, type: Int): ByteArray {
            // Because of the short-circuit, a wrong version byte fails before the type byte is
            // read.
            check(input.readUnsignedByte() == 1 && input.readUnsignedByte() == type) { "adb_pairing_failed" }
            val size = input.readInt()
            // readInt is signed, so a length of 0x80000000 or more reads as negative and fails
            // here before any buffer is allocated.
            check(size in 1..2 * PEER_INFO_SIZE) { "adb_pairing_failed" }
            // readFully blocks until all size bytes arrive or throws EOFException, which pair
            // turns into the incorrect-code error for the peer-info reply.
            return ByteArray(size).also(input::readFully)
        }
    }
}
