package net.midevio.kit.core

import kotlinx.serialization.Serializable

/**
 * JSON shape of a client error report. Only client, kind and message are required; the rest default
 * to empty strings.
 */
@Serializable
data class ClientReport(
    val client: String,
    val kind: String,
    val message: String,
    val detail: String = "",
    val screen: String = "",
    val app_version: String = "",
    val device: String = "",
    val window: String = "",
)
