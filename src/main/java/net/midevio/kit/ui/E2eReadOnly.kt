/*
 * Every member delegates to E2eReadOnlyState; the interceptor lets a request through unless that
 * state refuses its method and encoded path, in which case it reports the pair to blocks and
 * answers with a local 403.
 */
package net.midevio.kit.ui

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

object E2eReadOnly {
    val allowedWrites: Set<String> get() = E2eReadOnlyState.allowedWrites

    val enabled: Boolean get() = E2eReadOnlyState.enabled
    val blockedCount: Int get() = E2eReadOnlyState.blockedCount
    /**
     * Assigns a whole new set, replacing any earlier one rather than adding to it.
     */
    fun configure(allowed: Set<String>) { E2eReadOnlyState.allowedWrites = allowed }
    fun load() = E2eReadOnlyState.load()
    fun set(on: Boolean) = E2eReadOnlyState.set(on)
    fun blocks(what: String): Boolean = E2eReadOnlyState.blocks(what)

    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        if (!E2eReadOnlyState.refuses(request.method, request.url.encodedPath)) return@Interceptor chain.proceed(request)
        E2eReadOnlyState.blocks("${request.method} ${request.url.encodedPath}")
        // Built without chain.proceed, so a refused request never reaches the network.
        Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(403)
            .message("e2e read-only")
            .body("""{"error":"e2e read-only"}""".toResponseBody("application/json".toMediaType()))
            .build()
    }
}
