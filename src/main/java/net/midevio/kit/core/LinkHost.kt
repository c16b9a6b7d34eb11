package net.midevio.kit.core

import kotlinx.serialization.Serializable

/**
 * The identity of a Link host: its pubkey and npub, its id, and an
 * optional display [name]. Every field is optional.
 */
@Serializable
data class LinkHost(
    val pubkey: String? = null,
    val npub: String? = null,
    val id: String? = null,
    val name: String? = null,
)
