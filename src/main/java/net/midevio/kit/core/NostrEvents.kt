package net.midevio.kit.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** NIP-01 event ids and BIP-340 signatures. */
object NostrEvents {

    /** The NIP-01 id: sha256 over `[0, pubkey, created_at, kind, tags, content]`. */
    private fun id(pubkey: String, createdAt: Long, kind: Int, tags: JsonArray, content: String): ByteArray {
        val serial = buildJsonArray {
            add(JsonPrimitive(0)); add(JsonPrimitive(pubkey)); add(JsonPrimitive(createdAt))
            add(JsonPrimitive(kind)); add(tags); add(JsonPrimitive(content))
        }
        return sha256(serial.toString().toByteArray(Charsets.UTF_8))
    }

    /** Signs the event with [secret] and returns it whole, as JSON. */
    fun sign(secret: ByteArray, createdAt: Long, kind: Int, tags: JsonArray, content: String): String {
        val pubkey = Secp256k1.xOnlyPublicKey(secret).toHex()
        val id = id(pubkey, createdAt, kind, tags, content)
        return buildJsonObject {
            put("id", id.toHex())
            put("pubkey", pubkey)
            put("created_at", createdAt)
            put("kind", kind)
            put("tags", tags)
            put("content", content)
            put("sig", Secp256k1.schnorrSign(id, secret).toHex())
        }.toString()
    }

    /** True when [id] is the event's id and [sig] is [pubkey]'s signature over it. */
    fun verify(
        pubkey: String, createdAt: Long, kind: Int, tags: JsonArray, content: String, id: String, sig: String,
    ): Boolean = runCatching {
        val want = id(pubkey, createdAt, kind, tags, content)
        want.toHex() == id.lowercase() && Secp256k1.schnorrVerify(want, pubkey.hexToBytes(), sig.hexToBytes())
    }.getOrDefault(false)
}
