package net.midevio.kit.core

/** Session token and host resulting from a device link. */
data class LinkResult(
    val token: SessionToken,
    val host: LinkHost,
)
