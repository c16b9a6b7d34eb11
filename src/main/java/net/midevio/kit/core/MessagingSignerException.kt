package net.midevio.kit.core

/**
 * The failures a messaging surface has to tell apart, because each one
 * demands a different recovery.
 */
sealed class MessagingSignerException(message: String) : Exception(message) {
    /** The user declined. Retry does not help. */
    class Rejected(message: String) : MessagingSignerException(message)

    /** The signer is not installed, not paired, or unreachable. */
    class Unavailable(message: String) : MessagingSignerException(message)

    /** The signer did not answer in time; the caller can wait and retry. */
    class Timeout(message: String) : MessagingSignerException(message)

    /**
     * The class is sealed, so a `when` over these four is exhaustive without an else branch;
     * adding one breaks such callers at compile time.
     */
    class Malformed(message: String) : MessagingSignerException(message)
}
