package net.midevio.kit.core

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64

/**
 * The `piv-p256` age stanza for P-256 keys held on a YubiKey: point
 * compression and decompression, the four-byte recipient tag, and unwrapping.
 */
object PivP256 {
    const val STANZA = "piv-p256"

    private val P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    private val B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    private fun fixed(n: BigInteger): ByteArray {
        val b = n.toByteArray()
        // toByteArray may add a leading sign byte (33 bytes) or give fewer than 32; trim or
        // left-pad to exactly 32.
        return if (b.size >= 32) b.copyOfRange(b.size - 32, b.size) else ByteArray(32 - b.size) + b
    }

    fun compress(uncompressed: ByteArray): ByteArray {
        require(uncompressed.size == 65 && uncompressed[0] == 4.toByte()) { "an uncompressed P-256 point is 65 bytes starting 04" }
        return ByteArray(33).also {
            // Take the prefix from the parity of y's last byte.
            it[0] = if ((uncompressed[64].toInt() and 1) == 1) 3 else 2
            uncompressed.copyInto(it, 1, 1, 33)
        }
    }

    fun decompress(compressed: ByteArray): ByteArray {
        require(compressed.size == 33 && (compressed[0] == 2.toByte() || compressed[0] == 3.toByte())) { "a compressed P-256 point is 33 bytes starting 02 or 03" }
        val x = BigInteger(1, compressed.copyOfRange(1, 33))
        require(x < P) { "not a P-256 point" }
        // The curve is y² = x³ − 3x + B (mod P).
        val rhs = (x.pow(3) - x.multiply(BigInteger.valueOf(3)) + B).mod(P)
        // P ≡ 3 (mod 4), so a square root of rhs is rhs^((P+1)/4); the next check rejects x with
        // no point on the curve.
        var y = rhs.modPow(P.add(BigInteger.ONE).shiftRight(2), P)
        require(y * y % P == rhs) { "not a P-256 point" }
        // Prefix 03 means odd y. If the parity is wrong, take the other root, P − y.
        if (y.testBit(0) != (compressed[0] == 3.toByte())) y = P - y
        return byteArrayOf(4) + fixed(x) + fixed(y)
    }

    /**
     * The tag is the first 4 bytes of SHA-256 over the 33-byte compressed point.
     */
    fun tag(uncompressed: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(compress(uncompressed)).copyOf(4)

    fun isFor(stanzas: List<Age.Stanza>, uncompressed: ByteArray): Boolean =
        stanzaFor(stanzas, uncompressed) != null

    /**
     * Unwrap with the token's P-256 ECDH over the stanza's decompressed
     * ephemeral point. The shared secret and the two compressed points feed
     * HKDF, and the 32-byte stanza body is opened with ChaCha20-Poly1305 under
     * a zero nonce.
     *
     * @return the file key, or null if no stanza matches the recipient
     */
    fun unwrap(
        stanzas: List<Age.Stanza>,
        recipient: ByteArray,
        ecdh: (ByteArray) -> ByteArray,
    ): ByteArray? {
        val s = stanzaFor(stanzas, recipient) ?: return null
        // Decoding errors and wrong lengths both surface as AgeException.
        val epk = runCatching { dec.decode(s.args[1]) }
            .getOrNull()?.takeIf { it.size == 33 } ?: throw Age.AgeException("damaged piv-p256 stanza")
        if (s.body.size != 32) throw Age.AgeException("damaged piv-p256 stanza")
        val secret = ecdh(decompress(epk))
        if (secret.size != 32) throw Age.AgeException("the YubiKey returned a ${secret.size}-byte secret, not 32")
        val key = Age.hkdf(secret, epk + compress(recipient), STANZA, 32)
        secret.fill(0)
        try {
            return Age.chachaPoly(key, ByteArray(12), s.body, true)
        } finally {
            key.fill(0)
        }
    }

    private fun stanzaFor(stanzas: List<Age.Stanza>, uncompressed: ByteArray): Age.Stanza? {
        val t = tag(uncompressed)
        // Only the first matching stanza is tried.
        return stanzas.firstOrNull {
            it.tag == STANZA && it.args.size == 2 &&
                runCatching { dec.decode(it.args[0]) }.getOrNull()?.contentEquals(t) == true
        }
    }

    private val dec = Base64.getDecoder()
}
