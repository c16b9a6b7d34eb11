/*
 * Checks the Nostr key and crypto helpers against fixed vectors and round trips: device keys
 * signing NIP-98 events that verify, secp256k1 key derivation and Schnorr signing against a
 * BIP-340 vector, NIP-44 conversation keys and payloads against a spec vector, NIP-04 between two
 * keys, and npub, hex and Bech32 conversion. verify() pulls the seven fields out of a parsed event
 * in the order NostrEvents.verify takes them; a missing field throws there.
 */
package net.midevio.kit.core

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeysAndCryptoTest {
    private fun verify(ev: JsonObject) = NostrEvents.verify(
        ev["pubkey"]!!.jsonPrimitive.content, ev["created_at"]!!.jsonPrimitive.long,
        ev["kind"]!!.jsonPrimitive.content.toInt(), ev["tags"]!!.jsonArray,
        ev["content"]!!.jsonPrimitive.content, ev["id"]!!.jsonPrimitive.content, ev["sig"]!!.jsonPrimitive.content,
    )

    @Test fun deviceKeySignsANip98EventThatVerifies() = runBlocking {
        val key = DeviceKey.generate()
        // Reloading the key from its own secret hex must give the same public key.
        val again = DeviceKey.fromHex(key.secretHex())
        assertEquals(key.pubkey, again.pubkey)
        val signed = kitJson.parseToJsonElement(
            key.signEvent(Nip98.unsignedEvent(key.pubkey, "http://127.0.0.1/x", "POST", 1_700_000_000, "n1")),
        ).jsonObject
        assertEquals(key.pubkey, signed["pubkey"]!!.jsonPrimitive.content)
        assertEquals(NIP98_KIND, signed["kind"]!!.jsonPrimitive.content.toInt())
        assertTrue(verify(signed))
        // Replacing the content keeps the old id and sig, so verification must now reject the
        // event.
        val tampered = JsonObject(signed + ("content" to JsonPrimitive("changed")))
        assertFalse(verify(tampered))
        // The header carries the event base64-encoded after "Nostr ", so "{}" begins with e30.
        assertTrue(Nip98.authorizationHeader("{}").startsWith("Nostr e30"))
    }

    @Test fun secp256k1MatchesBip340VectorZero() {
        // Secret scalar 3, as 32 big-endian bytes.
        val secret = "0000000000000000000000000000000000000000000000000000000000000003".hexToBytes()
        assertEquals("f93262067e0c95fcd8d9a57232d3beac19dc8289b3a4dfdf64b428e5b4c491d0", Secp256k1.xOnlyPublicKey(secret).toHex())
        // All-zero message and all-zero aux randomness make signing deterministic, so the
        // signature can be compared byte for byte.
        val sig = Secp256k1.schnorrSign(ByteArray(32), secret, ByteArray(32))
        assertEquals(
            "e907831f80848d1069a5371b402410364bdf1c5f8307b0084c55f1ce2dca821525f66a4a85ea8b71e482a74f382d2ce5ebeee8fdb2172f477df4900d310536c0",
            sig.toHex(),
        )
        assertTrue(Secp256k1.schnorrVerify(ByteArray(32), Secp256k1.xOnlyPublicKey(secret), sig))
        // Changing one byte of the message must make the same signature fail.
        assertFalse(Secp256k1.schnorrVerify(ByteArray(32).also { it[0] = 1 }, Secp256k1.xOnlyPublicKey(secret), sig))
    }

    @Test fun nip44MatchesTheSpecVectorAndRoundTrips() {
        // Private keys 1 and 2 as 32-byte big-endian values.
        val one = ByteArray(32).also { it[31] = 1 }
        val two = ByteArray(32).also { it[31] = 2 }
        val ck = Nip44.conversationKey(one, Secp256k1.xOnlyPublicKey(two))
        assertEquals("c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d", ck.toHex())
        assertEquals(
            "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaCXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb",
            Nip44.encrypt("a", ck, one),
        )
        // The key from the other side's secret and this side's public key must match ck, which is
        // why back can decrypt.
        val back = Nip44.conversationKey(two, Secp256k1.xOnlyPublicKey(one))
        // Non-ASCII text checks that the round trip keeps its UTF-8 bytes intact.
        assertEquals("hello ünïcode", Nip44.decrypt(Nip44.encrypt("hello ünïcode", ck), back))
        // Swaps the character at index 60 for a different one, so the payload no longer
        // authenticates and decrypt must throw.
        val broken = Nip44.encrypt("x", ck).let { it.substring(0, 60) + (if (it[60] == 'A') 'B' else 'A') + it.substring(61) }
        assertTrue(runCatching { Nip44.decrypt(broken, back) }.isFailure)
    }

    @Test fun nip04RoundTripsBetweenTwoKeys() {
        val a = Secp256k1.randomSecret()
        val b = Secp256k1.randomSecret()
        val ct = Nip04.encrypt("dm text", a, Secp256k1.xOnlyPublicKey(b))
        assertTrue(ct.contains("?iv="))
        assertEquals("dm text", Nip04.decrypt(ct, b, Secp256k1.xOnlyPublicKey(a)))
    }

    @Test fun pubkeysConvertBetweenNpubAndHex() {
        val hex = "3bf0c63fcb93463407af97a5e5ee64fa883d107ef9e558472c4eb9aaaefa459d"
        val npub = "npub180cvv07tjdrrgpa0j7j7tmnyl2yr6yr7l8j4s3evf6u64th6gkwsyjh6w6"
        assertEquals(npub, npubOf(hex))
        assertEquals(hex, normalisePubkey(npub))
        assertEquals(hex, normalisePubkey(" ${npub.uppercase()} "))
        assertEquals(hex, normalisePubkey(hex.uppercase()))
        // Changing the last character breaks the Bech32 checksum, which must be rejected.
        assertTrue(runCatching { normalisePubkey(npub.dropLast(1) + "q") }.isFailure)
        val (hrp, bytes) = Bech32.decode(Bech32.encode("nsec", ByteArray(32) { it.toByte() }))
        assertEquals("nsec", hrp)
        assertEquals(32, bytes.size)
        // A valid Bech32 string of 32 bytes is still refused as a pubkey when its hrp is nsec.
        assertTrue(runCatching { normalisePubkey(Bech32.encode("nsec", ByteArray(32))) }.isFailure)
    }
}
