package net.midevio.kit.core

import kotlinx.serialization.Serializable

/**
 * A single pending write. Generic over the payload, which is serialized with
 * the serializer supplied for `T`.
 */
@Serializable
data class OutboxEntry<T>(
    val id: String,
    val createdAt: Long,
    val payload: T,
    val lastError: String? = null,
    val dead: Boolean = false
)
