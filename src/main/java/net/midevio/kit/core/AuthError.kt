package net.midevio.kit.core

/**
 * Sealed, so a when over AuthError only has to handle UnauthorisedPubkey and Rejected.
 */
sealed class AuthError(message: String) : Exception(message) {
    /** The signer's key isn't authorised to sign in to this product. */
    class UnauthorisedPubkey(
        val pubkey: String,
        product: String = "SEQ1",
        val reason: String? = null,
        val serverMessage: String? = null,
    ) : AuthError("Key $pubkey is not authorised for $product${reason?.let { " ($it)" } ?: ""}")

    /** The login exchange was refused for a reason other than an unauthorised pubkey. */
    class Rejected(val reason: String, val status: Int) :
        AuthError("Login refused ($status): $reason")
}
