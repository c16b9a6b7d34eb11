package net.midevio.kit.desktop

/**
 * Pure decision core for the opportunistic-apply idle policy: apply a
 * staged component only while the user is away. AWT/IO-free, so it is
 * unit-testable with no GUI.
 *
 * The caller supplies:
 * - [staged]        — there is a newly-built, not-yet-installed version.
 * - [autoApply]     — the user has not disabled auto-apply.
 * - [busy]          — something is actively driving the engine / UI: never interrupt.
 * - [idleForMs]     — ms since the last user input ([InputActivity]).
 * - [quietPolls]    — consecutive polls where nothing advanced.
 * - [idleAfterMs]   — how long the idle period must last before applying.
 * - [quietPollsNeeded] — how many quiet polls are required.
 *
 * Returns `true` (apply now) only when every gate passes.
 */
object IdleApplyPolicy {
    /** consecutive quiet polls before an idle-apply fires. */
    const val QUIET_POLLS_NEEDED = 3

    /** how long the system must be quiet before an opportunistic apply fires. */
    const val DEFAULT_IDLE_AFTER_MS = 5 * 60 * 1000L   // 5 minutes

    /**
     * Boundaries pass: with the defaults, 3 quiet polls and 300000 ms idle apply, while 2 polls or
     * 299999 ms do not. InputActivity reports 0 idle when its listener is missing, so a positive
     * idleAfterMs then never applies.
     */
    fun shouldApply(
        staged: Boolean,
        autoApply: Boolean,
        busy: Boolean,
        idleForMs: Long,
        idleAfterMs: Long,
        quietPolls: Int,
        quietPollsNeeded: Int = QUIET_POLLS_NEEDED,
    ): Boolean =
        staged && autoApply && !busy &&
            quietPolls >= quietPollsNeeded &&
            idleForMs >= idleAfterMs
}
