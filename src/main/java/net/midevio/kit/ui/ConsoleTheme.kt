package net.midevio.kit.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The day/night/auto theme choice, shared across deck apps. An app seeds it from its prefs via
 * load() and changes it through set().
 */
object ConsoleTheme {
    const val KEY = "theme"
    /**
     * Kept apart from KEY so a local change stays queued until it is applied; clearPending removes
     * it only while it still holds the same wire value.
     */
    const val PENDING_KEY = "theme-pending"

    /**
     * The blue-light intensity (warmth) override. Null = follow Auto. A 0..1 float stored as a
     * decimal string, held pending-until-applied like the theme.
     */
    const val WARMTH_KEY = "bluelight-intensity"
    const val WARMTH_PENDING_KEY = "bluelight-intensity-pending"

    const val CROSSFADE_MS = 500

    const val LIVE_MS = 90

    private val _choice = MutableStateFlow<ThemeMode?>(null)
    val choice: StateFlow<ThemeMode?> = _choice.asStateFlow()
    private val _warmth = MutableStateFlow<Float?>(null)
    val warmth: StateFlow<Float?> = _warmth.asStateFlow()
    private var store: KeyValueStore? = null
    /**
     * Written to WARMTH_PENDING_KEY to mean a pending "back to Auto", because writing null there
     * is how the pending entry is cleared.
     */
    private const val PENDING_DEFAULT = "default"

    /**
     * A parsed pending setting: the (possibly-null) warmth. Wraps the value so nothing pending
     * (no pick) stays distinguishable from pending "back to Auto" (a pick holding null).
     */
    data class WarmthPick(val value: Float?)

    /** An unset, unparsable or out-of-range warmth string reads as null (Auto). */
    private fun parseWarmth(s: String?): Float? {
        /**
         * For example, "0.3" gives 0.3, while "1.5" or "abc" give null, which means Auto.
         */
        val f = s?.toFloatOrNull() ?: return null
        return f.takeIf { it in 0f..1f }
    }

    /**
     * Until this runs, store is null, so set and setWarmth only update the in-memory flows and the
     * pending reads return null.
     */
    fun load(prefs: KeyValueStore) {
        store = prefs
        _choice.value = ThemeMode.fromWire(prefs.getString(KEY))
        _warmth.value = parseWarmth(prefs.getString(WARMTH_KEY))
    }

    /**
     * Set the warmth locally and hold it pending until applied. A null is held pending as
     * "back to Auto".
     */
    fun setWarmth(value: Float?) {
        // The value is clamped before it is stored, so the saved string always parses back: 1.4 is
        // stored as "1.0".
        val v = value?.coerceIn(0f, 1f)
        _warmth.value = v
        store?.putString(WARMTH_KEY, v?.toString())
        store?.putString(WARMTH_PENDING_KEY, v?.toString() ?: PENDING_DEFAULT)
    }

    /** Apply the account's warmth as the truth, without queueing a pending push. */
    fun applyAccountWarmth(value: Float?) {
        val v = value?.coerceIn(0f, 1f)
        _warmth.value = v
        store?.putString(WARMTH_KEY, v?.toString())
    }

    /** The deferred warmth push (queued, not yet applied), or null if none. */
    fun pendingWarmth(): WarmthPick? {
        val s = store?.getString(WARMTH_PENDING_KEY) ?: return null
        // A pending string that fails to parse counts as nothing pending, not as a pick of Auto.
        return if (s == PENDING_DEFAULT) WarmthPick(null) else parseWarmth(s)?.let { WarmthPick(it) }
    }

    /**
     * The deferred push was applied (or superseded by an account apply): clear it, but only if
     * [pick] is still the pending one, otherwise a fresh queued change must be left untouched.
     */
    fun clearPendingWarmth(pick: WarmthPick) {
        // WarmthPick is a data class, so it compares by value: WarmthPick(0.5f) equals a pick
        // freshly parsed from "0.5".
        if (pendingWarmth() == pick) store?.putString(WARMTH_PENDING_KEY, null)
    }

    /**
     * The live blue-light slider's recolour, deliberately non-persistent: it is neither stored nor
     * queued pending; setWarmth does that.
     */
    private val _warmthPreview = MutableStateFlow<Float?>(null)
    val warmthPreview: StateFlow<Float?> = _warmthPreview.asStateFlow()
    fun previewWarmth(value: Float?) { _warmthPreview.value = value?.coerceIn(0f, 1f) }

    /**
     * Set the theme locally and queue the change pending until applied.
     */
    fun set(mode: ThemeMode) {
        _choice.value = mode
        store?.putString(KEY, mode.wire)
        store?.putString(PENDING_KEY, mode.wire)
    }

    /** Apply the account's theme as the truth, without queueing a pending push. */
    fun applyAccount(mode: ThemeMode) {
        _choice.value = mode
        store?.putString(KEY, mode.wire)
    }

    /** The deferred push (queued, not yet applied), or null if none. */
    fun pending(): ThemeMode? = ThemeMode.fromWire(store?.getString(PENDING_KEY))

    /** The deferred push was applied (or superseded by an account apply): clear it, but only if it is still [mode], so a fresh queued change is not stomped by the older one. */
    fun clearPending(mode: ThemeMode) {
        if (store?.getString(PENDING_KEY) == mode.wire) store?.putString(PENDING_KEY, null)
    }

    /** Flip between day and night. */
    fun toggle(shown: ThemeMode) = set(if (shown == ThemeMode.DAY) ThemeMode.NIGHT else ThemeMode.DAY)

    /** The theme after [shown] in ThemeMode.entries order, wrapping back to the first. */
    fun next(shown: ThemeMode): ThemeMode = ThemeMode.entries[(shown.ordinal + 1) % ThemeMode.entries.size]

    /**
     * In cycle, the last entry wraps back to entries[0].
     */
    fun cycle(shown: ThemeMode) = set(next(shown))

    /**
     * The mode actually painted on screen; NIGHT until first published.
     */
    @Volatile
    var onScreen: ThemeMode = ThemeMode.NIGHT
        internal set
}
