package net.midevio.kit.core

/** Something that holds a Nostr key and signs events with it, locally or remotely. */
interface NostrSigner {
    /** The x-only public key, hex-encoded. */
    val pubkey: String

    /** Signs `{created_at, kind, tags, content}` and returns the whole signed event JSON. */
    suspend fun signEvent(unsignedEventJson: String): String
}
