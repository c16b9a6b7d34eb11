package net.midevio.kit.desktop

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * A downloaded update must match the size, SHA-256, and Ed25519 signature the appcast
 * advertises.
 */
object UpdateVerify {

    /** DER SubjectPublicKeyInfo prefix for a raw 32-byte Ed25519 key. */
    private val X509_ED25519_PREFIX = byteArrayOf(
        0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00
    )

    /** True when [file] verifies against the detached Ed25519 [signatureB64]. */
    fun verifyEd25519(file: File, signatureB64: String, publicKeyB64: String): Boolean =
        runCatching {
            // Bad base64, a key that is not 32 bytes, an unreadable file or a missing Ed25519
            // provider all become false through getOrDefault rather than throwing.
            val raw = Base64.getDecoder().decode(publicKeyB64)
            require(raw.size == 32) // refuse truncated/extended keys rather than misdecoding them
            val key = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(X509_ED25519_PREFIX + raw))
            val sig = Signature.getInstance("Ed25519").apply {
                initVerify(key)
                file.inputStream().use { input ->
                    val buf = ByteArray(65536)
                    // Read in 64 KiB chunks, so a large download is never held in memory all at
                    // once.
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        update(buf, 0, n)
                    }
                }
            }
            sig.verify(Base64.getDecoder().decode(signatureB64))
        }.getOrDefault(false)

    /** Same Ed25519 check as [verifyEd25519], but against an in-memory byte array. */
    fun verifyEd25519Bytes(message: ByteArray, signatureB64: String, publicKeyB64: String): Boolean =
        runCatching {
            val raw = Base64.getDecoder().decode(publicKeyB64)
            require(raw.size == 32) // same truncated/extended-key guard as verifyEd25519
            val key = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(X509_ED25519_PREFIX + raw))
            val sig = Signature.getInstance("Ed25519").apply {
                initVerify(key)
                update(message)
            }
            sig.verify(Base64.getDecoder().decode(signatureB64))
        }.getOrDefault(false)

    /**
     * Unlike the verify functions, I/O errors escape from here and from check.
     */
    fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Always 64 lowercase hex characters; check compares the result ignoring case.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Null when the download checks out; otherwise a human reason to refuse it. */
    fun check(file: File, item: AppcastItem, publicKeyB64: String): String? = when {
        // The first failing test gives the reason: size, then hash, then signature. A length of
        // zero or less skips the size test, a null hash skips the hash test, and the signature is
        // always checked.
        item.length > 0 && file.length() != item.length -> "size mismatch"
        item.sha256 != null && !sha256(file).equals(item.sha256, ignoreCase = true) ->
            "checksum mismatch"
        !verifyEd25519(file, item.edSignature, publicKeyB64) -> "signature invalid"
        else -> null
    }
}
