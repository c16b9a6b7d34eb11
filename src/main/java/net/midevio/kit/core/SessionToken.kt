package net.midevio.kit.core

import kotlinx.serialization.Serializable

@Serializable
data class SessionToken(
    val token: String,
    val pubkey: String,
    val issued_at: Long,
    val expires_at: Long,
) {
    /** True once [nowSecs] is within seven days (604800 seconds) of expiry. */
    fun needsRenewal(nowSecs: Long): Boolean {
        // Also true after expiry; expires_at 1000000 flags renewal from 395200 on.
        return nowSecs >= expires_at - 604800
    }
}
