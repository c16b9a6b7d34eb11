package net.midevio.kit.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Exchanges a signed NIP-98 event at the login [url] for a [SessionToken].
 * The login POST has an empty body.
 *
 * An `unauthorized_pubkey` error body (either spelling, any HTTP status)
 * becomes [AuthError.UnauthorisedPubkey]; any other failure is
 * [AuthError.Rejected].
 */
internal suspend fun AuthClient.loginExchange(
    url: String,
    signed: String,
    signer: NostrSigner,
): SessionToken = withContext(Dispatchers.IO) {
    // OkHttp's post() takes a non-null body, so the empty login POST sends a zero-length JSON
    // body.
    val req = Request.Builder()
        .url(url)
        .header("Authorization", Nip98.authorizationHeader(signed))
        .post(ByteArray(0).toRequestBody("application/json".toMediaType()))
        .build()

    // use closes the response on every path, including both throws.
    http.newCall(req).execute().use { res ->
        val body = res.body.string()
        if (!res.isSuccessful) {
            // An error body that isn't a JSON object leaves err null, so the code falls back to
            // the status, e.g. "http_502".
            val err = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            val code = err?.get("error")?.jsonPrimitive?.content ?: "http_${res.code}"
            // Both spellings of the error code are accepted.
            if (code != "unauthorized_pubkey" && code != "unauthorised_pubkey") {
                throw AuthError.Rejected(code, res.code)
            }
            // If the server names no pubkey, the error reports the signer's own key.
            val who = err?.get("pubkey")?.jsonPrimitive?.content
                ?: signer.pubkey
            throw AuthError.UnauthorisedPubkey(
                pubkey = who,
                product = product,
                reason = err?.get("reason")?.jsonPrimitive?.content,
                serverMessage = err?.get("message")?.jsonPrimitive?.content,
            )
        }
        // A success body that doesn't decode throws a serialization exception, not an AuthError.
        json.decodeFromString<SessionToken>(body)
    }
}
