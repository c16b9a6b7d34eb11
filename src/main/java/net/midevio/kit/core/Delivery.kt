package net.midevio.kit.core

/**
 * The outcome of delivering an outbox entry, with a reason where it did not succeed.
 */
sealed interface Delivery {
    /** Permanent non-delivery. */
    data class Dead(val reason: String) : Delivery

    /** Transient failure that may be retried. */
    data class Retry(val reason: String) : Delivery

    /** Delivered. */
    data object Delivered : Delivery
}
