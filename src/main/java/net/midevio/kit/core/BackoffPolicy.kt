package net.midevio.kit.core

/**
 * Reconnect timing. A connection closes for a reason, and the close code picks the delay:
 *
 *   [STATE] — fixed delay of [fixedMs] between attempts.
 *   [EXPONENTIAL] — exponential backoff from [baseMs], capped at [maxMs].
 */
data class BackoffPolicy(
    val afterRestartMs: Long = 300,
    val afterTokenFailureMs: Long = 3_000,
    val fixedMs: Long? = 2_000,
    val baseMs: Long = 500,
    val maxMs: Long = 8_000,
    val jitter: Double = 0.0,
) {
    /** Delay before the next connect attempt, given the close code that ended the last one. */
    fun delayFor(code: Int, consecutiveFailures: Int, random: () -> Double = { Math.random() }): Long =
        when (code) {
            // Token failure.
            -2 -> spread(afterTokenFailureMs, random)

            // Service restart: short, unjittered delay.
            1012 -> afterRestartMs

            // Fixed delay if configured, otherwise exponential in the failure count.
            else -> spread(fixedMs ?: minOf(maxMs, baseMs shl consecutiveFailures.coerceAtMost(16)), random)
        }

    /** Applies this policy's uniform ± jitter to a base delay. No-op when [jitter] <= 0.0 (default). */
    private fun spread(ms: Long, random: () -> Double): Long =
        when {
            // With jitter 0.2 and 2000ms the result falls in 1600..2400ms; the zero floor only
            // matters when jitter exceeds 1.
            jitter <= 0.0 -> ms
            else -> (ms * (1.0 + jitter * (2 * random() - 1))).toLong().coerceAtLeast(0)
        }

    /**
     * EXPONENTIAL yields 500, 1000, 2000, 4000, then 8000ms from four failures on. Capping the
     * shift at 16 keeps the Long from overflowing.
     */
    companion object {
        /** All defaults: fixed 2000ms between attempts. */
        val STATE = BackoffPolicy()

        /** No fixed delay: exponential backoff from [baseMs], capped at [maxMs]. */
        val EXPONENTIAL = BackoffPolicy(fixedMs = null)
    }
}
