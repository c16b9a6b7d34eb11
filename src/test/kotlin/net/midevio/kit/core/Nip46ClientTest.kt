package net.midevio.kit.core

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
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
}
