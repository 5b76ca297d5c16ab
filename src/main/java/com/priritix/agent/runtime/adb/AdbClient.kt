package com.priritix.agent.runtime.adb

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.net.ssl.SSLSocket

/**
 * An adb connection to adbd's TLS port, with only what starting the runtime needs: the handshake
 * (CNXN, STLS, TLS with the paired key, CNXN) and one shell command whose output it returns.
 */
class AdbClient(private val host: InetAddress, private val port: Int, private val key: AdbKey) : Closeable {
    private val plain = Socket()
    private lateinit var input: DataInputStream
    private lateinit var output: OutputStream

    class Message(val command: Int, val arg0: Int, val arg1: Int, val payload: ByteArray)

    fun connect() {
        plain.connect(InetSocketAddress(host, port), TIMEOUT_MS)
        plain.soTimeout = TIMEOUT_MS
        input = DataInputStream(plain.getInputStream())
        output = plain.getOutputStream()
        write(output, CNXN, VERSION, MAX_DATA, "host::\u0000".toByteArray())
        val first = read(input)
        // adbd with wireless debugging answers STLS; a key it has not paired fails the TLS handshake.
        check(first.command == STLS) { "wireless_authorization_required" }
        write(output, STLS, STLS_VERSION, 0, ByteArray(0))
        val socket = key.sslContext().socketFactory.createSocket(plain, host.hostAddress, port, true) as SSLSocket
        try {
            socket.startHandshake()
            input = DataInputStream(socket.inputStream)
            output = socket.outputStream
            check(read(input).command == CNXN) { "wireless_authorization_required" }
        } catch (_: IOException) {
            // TLS 1.3 reports an unpaired key after the handshake, as an alert or a closed stream.
            throw IllegalStateException("wireless_authorization_required")
        }
    }

    /** Runs `shell:command` and returns what it printed once adbd closes the stream. */
    fun shell(command: String): String {
        write(output, OPEN, LOCAL_ID, 0, "shell:$command\u0000".toByteArray())
        val printed = StringBuilder()
        while (true) {
            val message = read(input)
            when (message.command) {
                WRTE -> {
                    printed.append(message.payload.toString(Charsets.UTF_8))
                    write(output, OKAY, LOCAL_ID, message.arg0, ByteArray(0))
                }
                CLSE -> {
                    write(output, CLSE, LOCAL_ID, message.arg0, ByteArray(0))
                    return printed.toString()
                }
            }
        }
    }

    override fun close() = plain.close()

    companion object {
        const val CNXN = 0x4e584e43
        const val STLS = 0x534c5453
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val WRTE = 0x45545257
        const val CLSE = 0x45534c43
        const val VERSION = 0x01000001
        const val STLS_VERSION = 0x01000000
        const val MAX_DATA = 1024 * 1024
        private const val LOCAL_ID = 1
        private const val TIMEOUT_MS = 15_000

        /** A message: six little-endian words (command, two arguments, length, byte sum, ~command), then the payload. */
        fun write(output: OutputStream, command: Int, arg0: Int, arg1: Int, payload: ByteArray) {
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
                .putInt(payload.sumOf { it.toInt() and 0xff }).putInt(command.inv())
            output.write(header.array() + payload)
            output.flush()
        }

        fun read(input: InputStream): Message {
            val header = ByteBuffer.wrap(ByteArray(24).also(DataInputStream(input)::readFully)).order(ByteOrder.LITTLE_ENDIAN)
            val command = header.int
            val arg0 = header.int
            val arg1 = header.int
            val size = header.int
            header.int
            check(header.int == command.inv() && size in 0..MAX_DATA) { "adb_protocol_error" }
            return Message(command, arg0, arg1, ByteArray(size).also(DataInputStream(input)::readFully))
        }
    }
}
