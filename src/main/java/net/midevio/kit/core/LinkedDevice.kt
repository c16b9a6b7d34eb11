/*
 * Describes one linked device as an immutable data class that kotlinx.serialization can encode and
 * decode.
 */
package net.midevio.kit.core

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding, but pubkey and name must always be present.
 */
@Serializable
data class LinkedDevice(
    val pubkey: String,
    val npub: String = "",
    val name: String,
    val kind: String = "unknown",
    val device_id: String? = null,
    val linked_by: String = "",
    val linked_via: String = "",
    val linked_at_ms: Long = 0,
    val last_seen_ms: Long = 0,
    val revoked_at_ms: Long? = null,
)
