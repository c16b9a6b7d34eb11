package net.midevio.kit.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Drives the login handshake: sign a NIP-98 event committing to
 * the session URL, POST it with the NIP-98 `Authorization` header, and get
 * back a [SessionToken]. Surfaces {@link AuthError.UnauthorisedPubkey} when the
 * server refuses with `unauthorised_pubkey` (or `unauthorized_pubkey`), and
 * {@link AuthError.Rejected} for any other refusal.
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
        return withContext(Dispatchers.IO) {
            val req = Request.Builder().url(url)
                .header("Authorization", Nip98.authorizationHeader(signed))
                .post(ByteArray(0).toRequestBody("application/json".toMediaType()))
                .build()
            // execute() blocks, hence the IO dispatcher; use closes the response on every path.
            http.newCall(req).execute().use { res ->
                val body = res.body?.string().orEmpty()
                if (!res.isSuccessful) {
                    // A non-JSON or non-object error body gives null, so reason falls back to e.g.
                    // "http_502".
                    val err = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
                    val reason = err?.get("error")?.jsonPrimitive?.content ?: "http_${res.code}"
                    if (reason == "unauthorised_pubkey" || reason == "unauthorized_pubkey") {
                        // Prefer the key the server names, else the signer's.
                        val pk = err?.get("pubkey")?.jsonPrimitive?.content ?: signer.pubkey
                        throw AuthError.UnauthorisedPubkey(pk, product)
                    }
                    throw AuthError.Rejected(reason, res.code)
                }
                // A 2xx body that fails to decode throws from the decoder, not as AuthError.
                json.decodeFromString(SessionToken.serializer(), body)
            }
        }
    }
}
