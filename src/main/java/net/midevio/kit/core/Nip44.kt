/*
 * Encrypts and decrypts text between two secp256k1 keys. conversationKey turns an ECDH shared X
 * coordinate into a 32-byte key with one HMAC. For each message, messageKeys expands that key and
 * a 32-byte nonce into ChaCha20 and HMAC keys. encrypt length-prefixes and pads the text, encrypts
 * it, MACs nonce plus ciphertext, and Base64-encodes version 2, nonce, ciphertext and MAC. decrypt
 * reverses these steps, checking the MAC before decrypting.
 */
package net.midevio.kit.core

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * NIP-44 v2 encryption (secp256k1 ECDH → HKDF-SHA256 → ChaCha20 + HMAC-SHA256). The per-message
 * ChaCha20/HMAC keys derive deterministically from (conversation key, nonce).
 */
object Nip44 {

    /** 32-byte conversation key = hkdf_extract(sha256, ikm = sharedX, salt = "nip44-v2"). */
    fun conversationKey(secret: ByteArray, peerXOnly: ByteArray): ByteArray =
        hmac("nip44-v2".toByteArray(), Secp256k1.sharedX(secret, peerXOnly))

    private val rng = SecureRandom()

    private fun messageKeys(conversationKey: ByteArray, nonce: ByteArray): Triple<ByteArray, ByteArray, ByteArray> {
        // hkdf_expand(sha256, prk = conversationKey, info = nonce, length = 76): okm = chacha_key(32) ‖ chacha_nonce(12) ‖ hmac_key(32)
        val okm = ByteArrayOutputStream()
        var t = ByteArray(0)
        var i = 1
        // Each HMAC round adds 32 bytes, so three rounds give 96 bytes, of which only the first 76
        // are sliced out.
        while (okm.size() < 76) {
            t = hmac(conversationKey, t, nonce, byteArrayOf(i.toByte()))
            okm.write(t)
            i++
        }
        val b = okm.toByteArray()
        return Triple(b.copyOfRange(0, 32), b.copyOfRange(32, 44), b.copyOfRange(44, 76))
    }

    /** Calc padded message length per NIP-44. */
    fun paddedLength(len: Int): Int {
        if (len <= 32) return 32
        // For len 100: highestOneBit(99) is 64, doubled to 128, chunk 32, result 128. For len 300:
        // 512, chunk 64, result 320.
        val nextPower = Integer.highestOneBit(len - 1) shl 1
        val chunk = if (nextPower <= 256) 32 else nextPower / 8
        return chunk * ((len - 1) / chunk + 1)
    }

    private fun chacha(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray =
        ChaCha20.xor(key, nonce, 0, data)

    /**
     * decrypt slices exactly 32 nonce bytes, so a caller-supplied nonce must be 32 bytes long.
     */
    fun encrypt(plaintext: String, conversationKey: ByteArray, nonce: ByteArray = ByteArray(32).also { rng.nextBytes(it) }): String {
        val pt = plaintext.toByteArray(Charsets.UTF_8)
        require(pt.size in 1..65535) { "plaintext length" }
        val padded = ByteArray(2 + paddedLength(pt.size))     // u16 BE(len) ‖ plaintext ‖ zero padding
        padded[0] = (pt.size shr 8).toByte()
        padded[1] = (pt.size).toByte()
        System.arraycopy(pt, 0, padded, 2, pt.size)
        val (ck, cn, hk) = messageKeys(conversationKey, nonce)
        val ct = chacha(ck, cn, padded)
        val mac = hmac(hk, nonce, ct)
        return Base64.getEncoder().encodeToString(byteArrayOf(2) + nonce + ct + mac)
    }

    fun decrypt(payload: String, conversationKey: ByteArray): String {
        require(payload.isNotEmpty() && payload[0] != '#') { "unsupported encryption version" }
        val data = Base64.getDecoder().decode(payload)
        // The bounds come from the smallest and largest padded bodies: 1+32+34+32 is 99 and
        // 1+32+65538+32 is 65603.
        require(data.size in 99..65603 && data[0] == 2.toByte()) { "invalid payload" }
        val nonce = data.copyOfRange(1, 33)
        val ct = data.copyOfRange(33, data.size - 32)
        val mac = data.copyOfRange(data.size - 32, data.size)
        val (ck, cn, hk) = messageKeys(conversationKey, nonce)
        // The MAC is verified before decryption, so a tampered payload is rejected without being
        // deciphered.
        require(MessageDigest.isEqual(hmac(hk, nonce, ct), mac)) { "invalid MAC" }
        val padded = chacha(ck, cn, ct)
        val len = ((padded[0].toInt() and 0xff) shl 8) or (padded[1].toInt() and 0xff)
        // The decoded length must reproduce the exact padded size, which rejects altered length
        // prefixes.
        require(len in 1..65535 && padded.size == 2 + paddedLength(len)) { "invalid padding" }
        return String(padded, 2, len, Charsets.UTF_8)
    }
}
