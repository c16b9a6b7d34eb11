/*
 * Runs the auth service script under node with one freshly generated key passed in, and checks
 * that AuthClient.login returns a session token for that key but throws
 * AuthError.UnauthorisedPubkey for any other key.
 */
package net.midevio.kit.core

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Test

class AuthClientTest {
    @Test
    fun loginReturnsTokenForAllowedKeyAndServersReasonOtherwise() = runBlocking {
        val allowed = DeviceKey.generate()
        NodeStub("auth-service.js", "0", allowed.pubkey).use { svc ->
            val auth = AuthClient(svc["url"], OkHttpClient())
            val token = auth.login(allowed)
            assertEquals(allowed.pubkey, token.pubkey)
            // A usable token must be non-empty and expire strictly after it was issued.
            assertTrue(token.token.isNotEmpty() && token.expires_at > token.issued_at)

            val other = DeviceKey.generate()
            // The refusal is typed and carries both the refused key and the server's reason
            // string.
            val e = assertFailsWith<AuthError.UnauthorisedPubkey> { auth.login(other) }
            assertEquals(other.pubkey, e.pubkey)
            assertEquals("not_on_allowlist", e.reason)
        }
    }
}
