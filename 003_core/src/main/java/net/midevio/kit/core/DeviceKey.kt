package net.midevio.kit.core

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.JsonArray

/** A 32-byte secret key held on this device, used to sign its own events. */
class DeviceKey(private val secret: ByteArray) : NostrSigner {
    init {
        // Any other length fails construction, so a fromHex string must decode to exactly 32
        // bytes.
        require(secret.size == 32) { "device key must be 32 bytes" }
    }

    /**
     * Computed once at construction.
     */
    override val pubkey: String = toHex(Secp256k1.xOnlyPublicKey(secret))

    val npub: String get() = npubOf(pubkey)

    /** Hex encoding of the secret key. */
    fun secretHex(): String = toHex(secret)

    /**
     * created_at and kind must be present or this throws; missing tags or content are signed as
     * empty.
     */
    override suspend fun signEvent(unsignedEventJson: String): String {
        val e = kitJson.parseToJsonElement(unsignedEventJson).jsonObject
        return NostrEvents.sign(
            secret = secret,
            createdAt = e["created_at"]!!.jsonPrimitive.long,
            kind = e["kind"]!!.jsonPrimitive.content.toInt(),
            tags = e["tags"]?.jsonArray ?: JsonArray(emptyList()),
            content = e["content"]?.jsonPrimitive?.content ?: "",
        )
    }

    companion object {
        fun generate(): DeviceKey = DeviceKey(Secp256k1.randomSecret())
        fun fromHex(hex: String): DeviceKey = DeviceKey(hexToBytes(hex.trim()))
    }
}
