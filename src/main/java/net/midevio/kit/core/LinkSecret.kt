package net.midevio.kit.core

import java.security.SecureRandom
import java.util.Base64

/** URL-safe random secret for device-link codes. */
object LinkSecret {
    private val rng = SecureRandom()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** A fresh 32-byte secret, base64url-encoded without padding. */
    fun random(): String {
        // 32 bytes encode to 43 characters without padding.
        val buf = ByteArray(32)
        rng.nextBytes(buf)
        return b64.encodeToString(buf)
    }

    fun isValid(s: String): Boolean =
        runCatching {
            // Padding is stripped first, so padded and unpadded forms both pass.
            Base64.getUrlDecoder().decode(s.trimEnd('=')).size == 32
        }.getOrDefault(false)
}
