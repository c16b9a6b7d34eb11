/*
 * Tests Nip46Client pairing with a remote signer over a relay, both run as node scripts. The
 * client is made with a new pairing on the relay's URL and started; its connect URI goes to the
 * signer, and awaitPairing returns the signer's pubkey. The first test then asks for the user's
 * key and signs a NIP-98 event through Nip46Signer; the second shows that another key answering
 * without the connect secret does not pair. Every test closes the client in finally.
 */
package net.midevio.kit.core

import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Test

class Nip46ClientTest {
    @Test
    fun pairsWithRemoteSignerAndSignsThroughIt() = runBlocking {
        NodeStub("relay/relay.js", "0").use { relay ->
            val client = Nip46Client(OkHttpClient(), Nip46Client.newPairing(listOf(relay["url"]))).start()
            try {
                NodeStub("remote-signer.js", client.connectUri()).use { signer ->
                    assertEquals(signer["pubkey"], client.awaitPairing(30_000))
                    val user = client.getPublicKey()!!
                    assertEquals(signer["pubkey"], user)

                    val unsigned = Nip98.unsignedEvent(user, "http://127.0.0.1/api/auth/session", "POST", 1_700_000_000)
                    // The event is signed remotely; the signed JSON must verify locally under the
                    // user's key.
                    val e = kitJson.parseToJsonElement(Nip46Signer(client, user).signEvent(unsigned)).jsonObject
                    fun s(k: String) = e[k]!!.jsonPrimitive.content
                    assertEquals(user, s("pubkey"))
                    assertTrue(NostrEvents.verify(s("pubkey"), e["created_at"]!!.jsonPrimitive.long, s("kind").toInt(),
                        e["tags"]!!.jsonArray, s("content"), s("id"), s("sig")))
                }
            } finally {
                client.close()
            }
        }
    }

    @Test
    fun aKeyThatAnswersWithoutTheSecretDoesNotPair() = runBlocking {
        NodeStub("relay/relay.js", "0").use { relay ->
            val client = Nip46Client(OkHttpClient(), Nip46Client.newPairing(listOf(relay["url"]))).start()
            val other = Secp256k1.randomSecret()
            // A raw websocket to the same relay with a no-op listener, used only to publish
            // events.
            val ws = OkHttpClient().newWebSocket(Request.Builder().url(relay["url"]).build(), object : WebSocketListener() {})
            // Another key keeps answering "ack", not the connect secret, to the client.
            val acks = launch(Dispatchers.IO) {
                // NIP-44 key between the other secret and the client's pubkey, so the client can
                // decrypt what it receives.
                val key = Nip44.conversationKey(other, client.clientPubkey.hexToBytes())
                val tags = JsonArray(listOf(JsonArray(listOf(JsonPrimitive("p"), JsonPrimitive(client.clientPubkey)))))
                while (isActive) {
                    val content = Nip44.encrypt("""{"id":"x","result":"ack"}""", key)
                    // Kind 24133 events tagged with the client's pubkey and signed by the other
                    // key, sent every 200 ms until cancelled.
                    ws.send("""["EVENT",${NostrEvents.sign(other, System.currentTimeMillis() / 1000, 24133, tags, content)}]""")
                    delay(200)
                }
            }
            try {
                // No signer within the time: null, not the other key and not an exception.
                assertNull(client.awaitPairing(3_000))
                // The same client must still pair with a real signer afterwards.
                NodeStub("remote-signer.js", client.connectUri()).use { signer ->
                    assertEquals(signer["pubkey"], client.awaitPairing(30_000))
                }
            } finally {
                // The sender loop stops before its socket closes, then the client closes.
                acks.cancel()
                ws.cancel()
                client.close()
            }
        }
    }
}
