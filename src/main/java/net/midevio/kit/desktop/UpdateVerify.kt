package net.midevio.kit.desktop

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Update-integrity primitives.
 *
 * - **Edwards/Ed25519** signature over the downloaded file. The appcast signature is
 *   base64-encoded.
 * - **SHA-256** digest cross-check against the appcast checksum when present.
 *
 * Ed25519 verification uses the JDK `KeyFactory` / `Signature` Ed25519 provider; the raw
 * 32-byte public key is wrapped in the fixed SubjectPublicKeyInfo header.
 */
object UpdateVerify {
    // X.509 SubjectPublicKeyInfo prefix for an Ed25519 public key.
    private val X509_ED25519_PREFIX = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    /**
     * True iff [file]'s bytes verify under the raw 32-byte Ed25519 public key in [publicKeyB64]
     * against the base64 signature [signatureB64].
     */
    fun verifyEd25519(file: File, signatureB64: String, publicKeyB64: String): Boolean =
        runCatching {
            val rawPub = Base64.getDecoder().decode(publicKeyB64)
            // Keys of any other size fail the require, and runCatching turns that into false.
            require(rawPub.size == 32)
            // A 12-byte header plus the 32-byte key gives the 44-byte DER structure that
            // X509EncodedKeySpec expects.
            val spki = X509_ED25519_PREFIX + rawPub
            val pub = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))
            val sig = Signature.getInstance("Ed25519")
            sig.initVerify(pub)
            file.inputStream().use { ins ->
                val buf = ByteArray(1 shl 16)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    sig.update(buf, 0, n)
                }
            }
            // A malformed base64 signature throws here and yields false rather than propagating.
            sig.verify(Base64.getDecoder().decode(signatureB64))
        }.getOrDefault(false)

    /** Ed25519-verify raw [message] bytes under the raw 32-byte public key. */
    fun verifyEd25519Bytes(message: ByteArray, signatureB64: String, publicKeyB64: String): Boolean =
        runCatching {
            val rawPub = Base64.getDecoder().decode(publicKeyB64)
            require(rawPub.size == 32)
            val spki = X509_ED25519_PREFIX + rawPub
            val pub = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))
            val sig = Signature.getInstance("Ed25519")
            sig.initVerify(pub)
            sig.update(message)
            sig.verify(Base64.getDecoder().decode(signatureB64))
        }.getOrDefault(false)

    /** Lowercase-hex SHA-256 of [file]. */
    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two hex digits, so 0x0A gives "0a" and the 32-byte digest gives 64
        // characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Verifies a downloaded [file] against [item]'s integrity metadata: the size when known, the
     * SHA-256 digest when the appcast provides one, and the Ed25519 signature. Returns null when
     * valid, else a human-readable failure reason.
     */
    fun check(file: File, item: AppcastItem, publicKeyB64: String): String? {
        // A length of zero or less means the size is unknown, and the check is skipped.
        if (item.length > 0L && file.length() != item.length) return "size mismatch"
        // The comparison ignores case, so an uppercase appcast checksum still matches. An
        // unreadable file throws here instead of returning a reason.
        if (item.sha256 != null && !sha256(file).equals(item.sha256, ignoreCase = true)) return "checksum mismatch"
        if (!verifyEd25519(file, item.edSignature, publicKeyB64)) return "signature invalid"
        return null
    }
}
