package net.midevio.kit.core

import kotlinx.serialization.Serializable

/**
 * A saved NIP-46 session ("paired app"): the client secret, the relays, and the remote signer's
 * and user's pubkeys once known.
 */
@Serializable
data class Nip46Pairing(
    val clientSecret: String,
    val relays: List<String>,
    val remotePubkey: String? = null,
    val userPubkey: String? = null,
)
