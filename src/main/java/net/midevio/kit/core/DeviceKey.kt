package net.midevio.kit.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * A locally held secp256k1 keypair that signs events itself. The raw 32-byte
 * secret is kept in memory.
 */
class DeviceKey(private val secret: ByteArray) : NostrSigner {
    init {
        // Enforced here, so fromHex and generate share one length check. Anything other than 64
        // hex chars throws.
        require(secret.size == 32) { "device key must be 32 bytes" }
    }

    /** The x-only public key, hex-encoded. */
    override val pubkey: String = Secp256k1.xOnlyPublicKey(secret).toHex()

    /** The bech32 `npub` form of [pubkey]. */
    val npub: String
        get() = npubOf(pubkey)

    /** The raw secret, hex-encoded. */
    fun secretHex(): String = secret.toHex()

    /** Sign an unsigned event locally. */
    override suspend fun signEvent(unsignedEventJson: String): String {
        // created_at and kind must be present (!! throws otherwise). Missing tags or content
        // default to empty.
        val e = kitJson.parseToJsonElement(unsignedEventJson).jsonObject
        return NostrEvents.sign(
            secret = secret,
            createdAt = e["created_at"]!!.jsonPrimitive.long,
            kind = e["kind"]!!.jsonPrimitive.content.toInt(),
            tags = e["tags"]?.jsonArray ?: JsonArray(emptyList()),
            content = e["content"]?.jsonPrimitive?.content.orEmpty(),
        )
    }

    companion object {
        fun generate(): DeviceKey = DeviceKey(Secp256k1.randomSecret())
        /**
         * hexToBytes rejects odd lengths, and the init block then rejects any size other than 32.
         */
        fun fromHex(hex: String): DeviceKey = DeviceKey(hex.trim().hexToBytes())
    }
}
