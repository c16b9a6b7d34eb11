package net.midevio.kit.core

/**
 * Thrown by {@link AuthClient.login}. [UnauthorisedPubkey] means the signed-in
 * key is not authorised for this app. [product] names the app in the message;
 * it defaults to "SEQ1".
 */
sealed class AuthError(message: String) : Exception(message) {
    /**
     * pubkey may be the server-reported key rather than the signer's.
     */
    class UnauthorisedPubkey(
        val pubkey: String,
        product: String = "SEQ1",
    ) : AuthError("Key $pubkey is not authorised for $product")
    /**
     * reason is the server's `error` field, or `http_<status>` without one.
     */
    class Rejected(val reason: String, val status: Int) : AuthError("Login refused ($status): $reason")
}
