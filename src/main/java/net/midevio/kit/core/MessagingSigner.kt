package net.midevio.kit.core

/**
 * The pieces of a [NostrSigner] a messaging surface needs: its backend, whether
 * decryption was granted, and the NIP-44 / NIP-04 ciphers.
 */
interface MessagingSigner : NostrSigner {

    /** Which backend this is. */
    val kind: MessagingSignerKind

    /**
     * NIP-44 v2, `signer -> peer`.
     *
     * @throws MessagingSignerException.Rejected the user declined.
     * @throws MessagingSignerException.Timeout the signer did not answer in time.
     * @throws MessagingSignerException.Unavailable the signer cannot be reached.
     */
    suspend fun nip44Encrypt(peer: String, plaintext: String): String

    /**
     * Mirrors [nip44Encrypt] with the same peer argument; the ciphertext is what that peer
     * produced.
     */
    suspend fun nip44Decrypt(peer: String, ciphertext: String): String

    /**
     * NIP-04: legacy cipher. A backend without it throws
     * [MessagingSignerException.Unavailable].
     */
    suspend fun nip04Encrypt(peer: String, plaintext: String): String
    /**
     * Like [nip04Encrypt], a backend without NIP-04 throws [MessagingSignerException.Unavailable].
     */
    suspend fun nip04Decrypt(peer: String, ciphertext: String): String

    /** Whether the signer has been granted decryption. */
    val decryptGranted: Boolean
}

/**
 * The event kinds a messaging signer may sign.
 */
val MESSAGING_SIGN_KINDS: List<Int> = listOf(13, 4, 10050, 31078, 22242)

/**
 * The permission names for the cipher capabilities, as flat strings.
 */
val MESSAGING_CIPHER_PERMS: List<String> = listOf(
    "nip44_encrypt",
    "nip44_decrypt",
    "nip04_encrypt",
    "nip04_decrypt",
)
