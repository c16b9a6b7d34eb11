package net.midevio.kit.ui

/**
 * Debug-only read-only lock for E2E captures. When enabled, requests other than GET and HEAD are
 * refused, except the paths in a small allowlist.
 */
public object E2eReadOnlyState {

    private const val PREFS = "e2e"

    /** Paths that may STILL be written while read-only. */
    @Volatile
    public var allowedWrites: Set<String> = setOf(
        "/api/auth/session",
    )

    /** Live read-only flag; only loaded or set in DEBUG. */
    @Volatile
    public var enabled: Boolean = false

    private val countLock = Any()

    /** Running count of blocked writes; incremented under [countLock]. */
    @Volatile
    public var blockedCount: Int = 0
        private set

    /** Reads the persisted flag from Kit.host; no-op outside DEBUG. */
    public fun load() {
        val h = Kit.host
        if (!h.debug) return
        // With no stored value the app starts writable.
        enabled = h.prefs(PREFS).getBoolean("read_only", false)
    }

    /** Persists [on] and flips liveness; no-op outside DEBUG. */
    public fun set(on: Boolean) {
        val h = Kit.host
        if (!h.debug) return
        // The live flag and the stored value change together, and neither changes outside DEBUG.
        enabled = on
        h.prefs(PREFS).putBoolean("read_only", on)
    }

    /** Logs and counts an intercepted [what] write, and reports whether it was blocked. */
    public fun blocks(what: String): Boolean {
        // While disabled, nothing is counted or logged.
        if (!enabled) return false
        // The increment is a read-then-write, and @Volatile does not make it atomic, so the lock
        // keeps two concurrent blocks from losing a count.
        synchronized(countLock) { blockedCount++ }
        Kit.host.log("SEQ1-E2E", "blocked $what")
        return true
    }

    /** Whether to refuse a [method]+[path] request because the app is read-only. */
    public fun refuses(method: String, path: String): Boolean =
        enabled && method != "GET" && method != "HEAD" && path !in allowedWrites
}
