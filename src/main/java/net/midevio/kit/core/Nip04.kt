/*
 * Encrypts and decrypts message text for a peer. Both directions build the AES key from
 * Secp256k1.sharedX of our secret and the peer's x-only key, so a message is read back with the
 * same key pair. encrypt produces the ciphertext-and-IV string that decrypt splits apart again.
 */
package net.midevio.kit.core

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * NIP-04 encrypted DMs: shared secret = ECDH x coordinate, AES-CBC with PKCS5 padding,
 * wire format `base64(ct) + "?iv=" + base64(iv)`.
 */
object Nip04 {
    private val rng = SecureRandom()

    /** [peerXOnly] = the other party's x-only pubkey; [secret] = our private key bytes. */
    fun encrypt(plaintext: String, secret: ByteArray, peerXOnly: ByteArray): String {
        // A fresh random 16-byte IV for each message, matching the AES block size, so equal
        // plaintexts give different ciphertexts.
        val iv = ByteArray(16).also(rng::nextBytes)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(Secp256k1.sharedX(secret, peerXOnly), "AES"),
            IvParameterSpec(iv),
        )
        val ct = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        val enc = Base64.getEncoder()
        return enc.encodeToString(ct) + "?iv=" + enc.encodeToString(iv)
    }

    fun decrypt(content: String, secret: ByteArray, peerXOnly: ByteArray): String {
        // With limit = 2 the split happens only at the first marker. Content without the marker
        // leaves one part, and the require then throws IllegalArgumentException.
        val parts = content.split("?iv=", limit = 2)
        require(parts.size == 2) { "not NIP-04" }
        val dec = Base64.getDecoder()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(Secp256k1.sharedX(secret, peerXOnly), "AES"),
            IvParameterSpec(dec.decode(parts[1])),
        )
        return String(cipher.doFinal(dec.decode(parts[0])), Charsets.UTF_8)
    }
}
