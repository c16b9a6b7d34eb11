package net.midevio.kit.core

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** NIP-98 HTTP auth: the event that commits to a request, and its header. */
object Nip98 {

    /** The unsigned kind 27235 event for [method] on [url], with an optional `nonce` tag. */
    fun unsignedEvent(pubkey: String, url: String, method: String, createdAt: Long, nonce: String? = null): String {
        val tags = listOfNotNull(listOf("u", url), listOf("method", method), nonce?.let { listOf("nonce", it) })
        return buildJsonObject {
            put("pubkey", pubkey)
            put("created_at", createdAt)
            put("kind", NIP98_KIND)
            put("tags", JsonArray(tags.map { t -> JsonArray(t.map(::JsonPrimitive)) }))
            put("content", "")
        }.toString()
    }

    /** `Nostr <base64 of the signed event>`. */
    fun authorizationHeader(signedJson: String): String =
        "Nostr " + Base64.getEncoder().encodeToString(signedJson.toByteArray(Charsets.UTF_8))
}
