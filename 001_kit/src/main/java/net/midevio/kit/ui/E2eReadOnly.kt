package net.midevio.kit.ui

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * A read-only e2e harness. When [enabled], every mutating (non-GET/HEAD)
 * request is BLOCKED before it leaves the device — EXCEPT [allowedWrites], the
 * minimal allowlist (default: the auth session path).
 *
 * Double-gated so it can never silently alter a real account:
 *   - only takes effect when the host is a DEBUG build (`debug` true), and
 *   - enabled at RUNTIME only while the persisted flag is set.
 *
 * Usage:
 *   ```
 *   E2eReadOnly.configure(setOf("/api/auth/session"))  // allowedWrites
 *   E2eReadOnly.load()                                 // restore persisted state
 *   builder.addInterceptor(E2eReadOnly.interceptor)
 *   ```
 */
object E2eReadOnly {
    private const val PREFS = "e2e"
    /** Mutating paths ALLOWED through — default just the auth session path. Configurable. */
    @Volatile var allowedWrites: Set<String> = setOf("/api/auth/session")
        private set

    fun configure(allowed: Set<String>) { allowedWrites = allowed }

    /**
     * Only load() and set() change this, and both require a debug host. On other builds it stays
     * false.
     */
    @Volatile var enabled: Boolean = false
        private set
    /** How many mutating requests were blocked (a running counter for the harness). */
    @Volatile var blockedCount: Int = 0
        private set

    /** Restore the persisted flag — DEBUG BUILDS ONLY. Call once at startup. */
    fun load() { if (Kit.host.debug) enabled = Kit.host.prefs(PREFS).getBoolean("read_only", false) }

    /** Toggle read-only. DEBUG BUILDS ONLY. */
    fun set(on: Boolean) {
        // On non-debug hosts the call neither changes the flag nor persists it.
        if (!Kit.host.debug) return
        enabled = on
        Kit.host.prefs(PREFS).putBoolean("read_only", on)
    }

    /**
     * Whether a user-initiated MUTATING action should be refused right now. UI
     * callers check this to fail fast; network requests are blocked by
     * [interceptor]. Returns false unless enabled; counts the block (and logs)
     * when it does fire.
     */
    fun blocks(what: String): Boolean {
        if (!enabled) return false
        blockedCount++
        Kit.host.log("SEQ1-E2E", "blocked $what")
        return true
    }

    /** The interceptor to install — blocks mutating methods (unless allowlisted) while [enabled]. */
    val interceptor: Interceptor = Interceptor { chain ->
        val req = chain.request()
        // Any method other than GET or HEAD counts as mutating, including OPTIONS.
        val mutating = req.method != "GET" && req.method != "HEAD"
        // The exact encoded path must match, so a query string is ignored and a subpath of an
        // allowed path is still blocked.
        if (!enabled || !mutating || req.url.encodedPath in allowedWrites) {
            chain.proceed(req)
        } else {
            blockedCount++
            Kit.host.log("SEQ1-E2E", "blocked ${req.method} ${req.url.encodedPath}")
            // chain.proceed is never called, so nothing is sent. The caller gets a synthetic 403
            // as if the server refused.
            Response.Builder()
                .request(req)
                .protocol(Protocol.HTTP_1_1)
                .code(403)
                .message("e2e read-only")
                .body("""{"error":"e2e read-only"}""".toResponseBody("application/json".toMediaType()))
                .build()
        }
    }
}
