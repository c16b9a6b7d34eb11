package net.midevio.kit.core

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The age file format pieces the plugin protocol and the stanzas use. */
object Age {
    /** One recipient stanza: `-> tag args…` and its body. */
    class Stanza(val tag: String, val args: List<String>, val body: ByteArray)

    class AgeException(message: String) : Exception(message)

    /** HKDF-SHA256 (RFC 5869). */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: String, length: Int): ByteArray {
        val prk = hmac(salt, ikm)
        val out = java.io.ByteArrayOutputStream()
        var t = ByteArray(0)
        var i = 1
        while (out.size() < length) {
            t = hmac(prk, t, info.toByteArray(Charsets.UTF_8), byteArrayOf(i++.toByte()))
            out.write(t)
        }
        return out.toByteArray().copyOf(length)
    }

    /** ChaCha20-Poly1305 (RFC 8439); a failed tag check on [decrypt] throws [AgeException]. */
    fun chachaPoly(key: ByteArray, nonce: ByteArray, data: ByteArray, decrypt: Boolean): ByteArray {
        val c = Cipher.getInstance("ChaCha20-Poly1305")
        c.init(if (decrypt) Cipher.DECRYPT_MODE else Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
        return try { c.doFinal(data) } catch (e: javax.crypto.AEADBadTagException) { throw AgeException("wrong key or damaged stanza") }
    }
}
