package net.midevio.kit.core

/** A [NostrSigner] whose key stays with the remote signer paired through [client]. */
class Nip46Signer(private val client: Nip46Client, override val pubkey: String) : NostrSigner {
    override suspend fun signEvent(unsignedEventJson: String): String =
        client.request("sign_event", listOf(unsignedEventJson))
}
