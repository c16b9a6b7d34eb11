/*
 * Serializable snapshot of linked devices; every field has a default, so any field missing from
 * the input decodes to that default.
 */
package net.midevio.kit.core

import kotlinx.serialization.Serializable

@Serializable
data class LinkedDevices(
    val devices: List<LinkedDevice> = listOf(),
    val self: String? = null,
    val host: LinkHost? = null,
    val server_ts_ms: Long = 0,
)
