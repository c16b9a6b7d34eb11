package net.midevio.kit.core

import kotlin.io.encoding.Base64

/**
 * The pairing secret: 32 random bytes carried urlsafe-unpadded in the QR and the
 * link code.
 */
object LinkSecret {

    /**
     * Decoding only: padding is optional here, while [random] always encodes without it.
     */
    private val b64: Base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

    /** A fresh 32-byte secret, urlsafe-unpadded — 43 chars. */
    fun random(): String = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(secureRandomBytes(32))

    /**
     * True when [s] decodes to a 32-byte secret. Padded and unpadded both
     * accepted.
     */
    fun isValid(s: String): Boolean =
        runCatching { b64.decode(s.trimEnd('=')).size == 32 }.getOrDefault(false)
}
