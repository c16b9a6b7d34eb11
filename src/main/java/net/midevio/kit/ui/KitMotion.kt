package net.midevio.kit.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the kit animates.
 *
 * Reports the platform's Reduce Motion setting ([systemReducesMotion]),
 * read at first use and on every [refresh]; a failure to read it counts
 * as motion not reduced. [set] forces the answer instead.
 */
public object KitMotion {
    private val _reduced = MutableStateFlow(false)

    /** True while motion should be skipped. */
    public val reduced: StateFlow<Boolean> = _reduced.asStateFlow()

    private var forced: Boolean? = null

    /**
     * Runs on first access to the object, so reduced holds a real reading before anyone collects
     * it.
     */
    init {
        refresh()
    }

    /** Re-read the system setting. No-op while a [set] override stands. */
    public fun refresh() {
        // An override wins over the system; any exception from the read maps to false.
        _reduced.value = forced ?: runCatching { systemReducesMotion() }.getOrDefault(false)
    }

    /** Force the answer, or hand control back to the system (`null`). */
    public fun set(reduced: Boolean?) {
        // Stored before refresh so that refresh sees it; null goes back to the system reading.
        forced = reduced
        refresh()
    }
}
