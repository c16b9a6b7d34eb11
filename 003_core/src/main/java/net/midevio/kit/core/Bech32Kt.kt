@file:JvmName("Bech32Kt")

package net.midevio.kit.core

private val HEX64 = Regex("^[0-9a-f]{64}$")

/** Normalises a pubkey reference — a 64-hex pubkey or an `npub1…` bech32 string — to lowercase hex. */
fun normalisePubkey(value: String): String {
    // Trimming and lowercasing lets uppercase hex and uppercase npub strings through.
    val v = value.trim().lowercase()
    if (HEX64.matches(v)) return v
    val (hrp, bytes) = Bech32.decode(v)
    // Anything other than a 32-byte npub throws IllegalArgumentException.
    require(hrp == "npub" && bytes.size == 32) { "not an npub" }
    return bytes.joinToString("") { "%02x".format(it) }
}

/** Encodes a 64-hex pubkey as an `npub1…` string. */
fun npubOf(hexPubkey: String): String =
    Bech32.encode("npub", hexToBytes(normalisePubkey(hexPubkey)))
