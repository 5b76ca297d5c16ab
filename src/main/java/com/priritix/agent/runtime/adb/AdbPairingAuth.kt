package com.priritix.agent.runtime.adb

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The authentication of adb's wireless pairing: SPAKE2 over edwards25519 (client "alice", device
 * "bob") on the code joined with the TLS exporter bytes, then AES-128-GCM keyed by HKDF-SHA256 of
 * the shared key, with a 64-bit little-endian counter per direction as nonce.
 */
class AdbPairingAuth(private val client: Boolean, password: ByteArray) {
    private val privateScalar = BigInteger(1, ByteArray(64).also(SecureRandom()::nextBytes)).mod(L).shiftLeft(3)
    private val passwordHash = MessageDigest.getInstance("SHA-512").digest(password)
    private val passwordScalar = cofactorClear(littleEndian(passwordHash).mod(L))
    val message: ByteArray = encode(add(mul(BASE, privateScalar), mul(if (client) M else N, passwordScalar)))
    private var key: ByteArray? = null
    private var sent = 0L
    private var received = 0L

    /** Derives the cipher key from the peer's message; false when it is no curve point. */
    fun initCipher(theirMessage: ByteArray): Boolean {
        val theirs = decode(theirMessage) ?: return false
        val unmasked = add(theirs, negate(mul(if (client) N else M, passwordScalar)))
        val shared = encode(mul(unmasked, privateScalar))
        val transcript = MessageDigest.getInstance("SHA-512")
        // Both sides hash the client's name and message first.
        val (clientMessage, serverMessage) = if (client) message to theirMessage else theirMessage to message
        for (part in listOf(CLIENT_NAME, SERVER_NAME, clientMessage, serverMessage, shared, passwordHash)) {
            transcript.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(part.size.toLong()).array())
            transcript.update(part)
        }
        key = hkdf(transcript.digest())
        return true
    }

    fun encrypt(data: ByteArray): ByteArray = cipher(Cipher.ENCRYPT_MODE, sent++).doFinal(data)

    /** Null when the data fails authentication, as it does under another code. */
    fun decrypt(data: ByteArray): ByteArray? = runCatching { cipher(Cipher.DECRYPT_MODE, received++).doFinal(data) }.getOrNull()

    private fun cipher(mode: Int, counter: Long) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        val nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(counter).array()
        init(mode, SecretKeySpec(checkNotNull(key), "AES"), GCMParameterSpec(128, nonce))
    }

    private fun hkdf(secret: ByteArray): ByteArray {
        val extract = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(ByteArray(32), "HmacSHA256")) }.doFinal(secret)
        val expand = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(extract, "HmacSHA256")) }
        return expand.doFinal(INFO + byteArrayOf(1)).copyOf(16)
    }

    private class Point(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    companion object {
        private val CLIENT_NAME = "adb pair client\u0000".toByteArray()
        private val SERVER_NAME = "adb pair server\u0000".toByteArray()
        private val INFO = "adb pairing_auth aes-128-gcm key".toByteArray()
        private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
        private val L: BigInteger = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))
        private val D: BigInteger = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
        private val SQRT_M1: BigInteger = BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)
        private val BASE = checkNotNull(decode(ByteArray(32) { if (it == 0) 0x58 else 0x66 }))
        private val IDENTITY = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)
        private val M = seededPoint("edwards25519 point generation seed (M)")
        private val N = seededPoint("edwards25519 point generation seed (N)")

        /** The first SHA-256 chain value from the seed that decodes as a point. */
        private fun seededPoint(seed: String): Point {
            var value = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
            while (true) {
                decode(value)?.let { return it }
                value = MessageDigest.getInstance("SHA-256").digest(value)
            }
        }

        /** Adds multiples of the group order until the scalar is a multiple of the cofactor 8. */
        private fun cofactorClear(scalar: BigInteger): BigInteger {
            var result = scalar
            for (bit in 0..2) if (result.testBit(bit)) result = result.add(L.shiftLeft(bit))
            return result
        }

        private fun littleEndian(bytes: ByteArray) = BigInteger(1, bytes.reversedArray())

        private fun add(a: Point, b: Point): Point {
            val pa = a.y.subtract(a.x).multiply(b.y.subtract(b.x)).mod(P)
            val pb = a.y.add(a.x).multiply(b.y.add(b.x)).mod(P)
            val c = a.t.multiply(b.t).multiply(D).shiftLeft(1).mod(P)
            val d = a.z.multiply(b.z).shiftLeft(1).mod(P)
            val e = pb.subtract(pa); val f = d.subtract(c); val g = d.add(c); val h = pb.add(pa)
            return Point(e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P))
        }

        private fun negate(a: Point) = Point(P.subtract(a.x).mod(P), a.y, a.z, P.subtract(a.t).mod(P))

        private fun mul(point: Point, scalar: BigInteger): Point {
            var result = IDENTITY
            for (bit in scalar.bitLength() - 1 downTo 0) {
                result = add(result, result)
                if (scalar.testBit(bit)) result = add(result, point)
            }
            return result
        }

        private fun encode(point: Point): ByteArray {
            val inverse = point.z.modInverse(P)
            val x = point.x.multiply(inverse).mod(P)
            val y = point.y.multiply(inverse).mod(P)
            val bytes = ByteArray(32)
            y.toByteArray().reversedArray().copyInto(bytes, 0, 0, minOf(32, y.toByteArray().size))
            if (x.testBit(0)) bytes[31] = (bytes[31].toInt() or 0x80).toByte()
            return bytes
        }

        private fun decode(bytes: ByteArray): Point? {
            if (bytes.size != 32) return null
            val y = littleEndian(bytes).clearBit(255)
            if (y >= P) return null
            val yy = y.multiply(y).mod(P)
            val xx = yy.subtract(BigInteger.ONE).multiply(D.multiply(yy).add(BigInteger.ONE).modInverse(P)).mod(P)
            var x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
            if (x.multiply(x).subtract(xx).mod(P).signum() != 0) x = x.multiply(SQRT_M1).mod(P)
            if (x.multiply(x).subtract(xx).mod(P).signum() != 0) return null
            if (x.testBit(0) != (bytes[31].toInt() and 0x80 != 0)) x = P.subtract(x).mod(P)
            return Point(x, y, BigInteger.ONE, x.multiply(y).mod(P))
        }
    }
}
