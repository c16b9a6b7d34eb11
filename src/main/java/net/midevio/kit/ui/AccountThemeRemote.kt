package net.midevio.kit.ui

/**
 * [AccountThemeRemote] - the transport for the account-level `theme` preference.
 *
 * [Answer] tells apart "the account has a choice" ([Answer.Chosen]) from "the account has
 * no theme stored yet" ([Answer.None]). A transport/server failure is `null`.
 */
interface AccountThemeRemote {
    /**
     * Chosen.warmth only takes effect when warmthSupported is true. Both default so a remote
     * without warmth can answer with the mode alone.
     */
    sealed interface Answer {
        /** The account already has a choice - this is what must apply. */
        data class Chosen(
            val mode: ThemeMode,
            val warmth: Float? = null,
            val warmthSupported: Boolean = false,
        ) : Answer
        /** The account has no `theme` stored yet. */
        data object None : Answer
    }

    /** `null` = transport/server failure (distinct from `Answer.None`). */
    suspend fun get(): Answer?

    /** Uploads the mode; returns whether it was stored. */
    suspend fun put(mode: ThemeMode?): Boolean

    /** Uploads mode and warmth. The default uploads only the mode, for remotes
     *  without warmth support. */
    suspend fun putWarmth(mode: ThemeMode, warmth: Float?): Boolean = put(mode)
}
