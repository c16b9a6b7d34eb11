package net.midevio.kit.ui

import kotlin.math.max

/**
 * Decides which decoded payloads from a scanner stream should be acted on.
 *
 * A new payload is accepted while the gate is armed; accepting disarms it.
 * A repeat of the last payload is accepted only when the gate is armed, the
 * gap since it was last seen is at least [stillMs] (or three times the tracked
 * decode cadence, if larger), the [rearmGraceMs] window after [rearm] has
 * lapsed, and at least [dedupMs] has passed since the last acceptance.
 */
class ScanGate(
    val dedupMs: Long = 1_800L,
    val stillMs: Long = 700L,
    val rearmGraceMs: Long = 2_000L,
    private val normalise: (String) -> String = { it.trim() },
) {
    var armed = true
        private set

    private var last: String? = null
    // Half of Long.MIN_VALUE keeps "now - acceptedAt" from overflowing for any non-negative now,
    // so the first repeat is never blocked by dedupMs.
    private var acceptedAt = Long.MIN_VALUE / 2
    private var seenAt = Long.MIN_VALUE / 2
    private var graceUntil = Long.MIN_VALUE / 2
    private var gapMs = 0L

    /** Offer a decoded payload. True means open it. */
    fun offer(raw: String, now: Long): Boolean {
        val code = normalise(raw)
        // An empty payload after normalising is rejected before any state changes.
        if (code.isEmpty()) return false

        if (code == last) {
            val gap = now - seenAt
            // Still arriving at the decoder's cadence: not yet a fresh sighting.
            val sweeping = gap < max(stillMs, gapMs * 3)
            // Track the cadence of an ongoing stream; a long absence is not part of it.
            if (gap < MAX_CADENCE_MS) gapMs = max(gap, gapMs * 3 / 4)
            // This updates even on rejection, so a code held in view keeps counting as sweeping.
            seenAt = now
            if (!armed || sweeping || now < graceUntil || now - acceptedAt < dedupMs) return false
        } else if (!armed) {
            return false
        }

        // Accept.
        last = code
        acceptedAt = now
        seenAt = now
        armed = false
        gapMs = 0L
        return true
    }

    /** Arm again; the same code is not accepted until [rearmGraceMs] has passed. */
    fun rearm(now: Long) {
        armed = true
        // A repeat arriving within stillMs of rearming counts as still sweeping.
        seenAt = now
        graceUntil = now + rearmGraceMs
    }

    fun reset() {
        armed = true
        last = null
        acceptedAt = Long.MIN_VALUE / 2
        seenAt = Long.MIN_VALUE / 2
        graceUntil = Long.MIN_VALUE / 2
        gapMs = 0L
    }

    private companion object {
        /** Gaps of this length or more between reports do not update the cadence. */
        const val MAX_CADENCE_MS = 3_000L
    }
}
