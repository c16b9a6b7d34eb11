package net.midevio.kit.core

import okhttp3.OkHttpClient

/**
 * Drives the login handshake: sign a NIP-98 event committing to
 * the session URL, POST it with the NIP-98 `Authorization` header, and get
 * back a [SessionToken]. Surfaces [AuthError.UnauthorisedPubkey] when the
 * server refuses with `unauthorised_pubkey` (or `unauthorized_pubkey`), and
 * [AuthError.Rejected] for any other refusal.
 *
 * [baseUrl] is the app origin; [path] defaults to `/api/auth/session`
 * (override for an app that mounts its session route elsewhere).
 */
class AuthClient(
    private val baseUrl: String,
    internal val http: OkHttpClient,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    private val path: String = DEFAULT_AUTH_SESSION_PATH,
    internal val product: String = "SEQ1",
) {
    suspend fun login(signer: NostrSigner): SessionToken {
        // Trim so a trailing slash on baseUrl can't yield `//`; the signed URL must match the
        // requested one exactly.
        val url = baseUrl.trimEnd('/') + path
        // clock returns Unix seconds, the unit the event timestamp uses.
        val unsigned = Nip98.unsignedEvent(signer.pubkey, url, "POST", clock())
        val signed = signer.signEvent(unsigned)
        return loginExchange(url, signed, signer)
    }
}
