package net.midevio.kit.core

/** What a device-link QR carries. */
sealed interface LinkQr {
    /**
     * Both flows carry a secret and expiry, so parse checks them before choosing which variant to
     * build.
     */
    val secret: String
    val exp: Long

    /** A device offering to join an account. */
    data class Device(
        val devicePubkey: String,
        override val secret: String,
        override val exp: Long,
        val name: String?,
        val kind: String?,
    ) : LinkQr

    /** A Studio offering a ticket. */
    data class Ticket(
        val hostPubkey: String,
        val url: String,
        override val secret: String,
        override val exp: Long,
        val iroh: String? = null,
    ) : LinkQr
}
