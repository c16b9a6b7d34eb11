package net.midevio.kit.core

/**
 * Convert a pubkey given in either form — 64-char hex or an `npub1…` bech32
 * string — to 64-char lowercase hex.
 */
fun normalisePubkey(value: String): String {
    // Trimming and lowercasing first lets either hex or npub input be accepted in any case.
    val v = value.trim().lowercase()
    if (HEX64.matches(v)) return v
    val (hrp, bytes) = Bech32.decode(v)
    // A pubkey is always 32 bytes. Any other hrp or length is rejected even when the checksum
    // holds.
    require(hrp == "npub" && bytes.size == 32) { "not an npub" }
    return bytes.toHex()
}

/** Bech32-encode a 64-char hex pubkey as an `npub1…` string (BIP-173). */
fun npubOf(hexPubkey: String): String = Bech32.encode("npub", normalisePubkey(hexPubkey).hexToBytes())

private val HEX64 = Regex("^[0-9a-f]{64}$")

/** Dependency-free BIP-173 Bech32. */
private object Bech32 {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    fun encode(hrp: String, data: ByteArray): String {
        val values = convertBits(data, 8, 5, pad = true)
        val checksum = createChecksum(hrp, values.toList())
        return (hrp + "1" + (values + checksum).joinToString("") { CHARSET[it.toInt()].toString() })
    }

    fun decode(value: String): Pair<String, ByteArray> {
        // The last '1' is the separator, because the hrp may itself contain '1'.
        val sep = value.lastIndexOf('1')
        // sep > 0 needs a non-empty hrp, and sep + 7 needs at least six checksum symbols after the
        // separator.
        require(sep > 0 && sep + 7 <= value.length) { "bad bech32" }
        val hrp = value.substring(0, sep)
        val values = value.substring(sep + 1).map {
            val idx = CHARSET.indexOf(it)
            require(idx >= 0) { "bad bech32 char" }
            idx.toByte()
        }
        // polymod over hrp-expand + data must be 1 (BIP-173).
        require(polymod(hrpExpand(hrp) + values) == 1) { "bad checksum" }
        // drop the trailing 6 checksum symbols, then regroup 5-bit → 8-bit.
        return hrp to convertBits(values.dropLast(6).toByteArray(), 5, 8, pad = false)
    }

    // High 3 bits of each hrp char, a zero, then the low 5 bits. "npub" expands to 9 values.
    private fun hrpExpand(hrp: String): List<Byte> = hrp.map { (it.code shr 5).toByte() } +
        listOf(0.toByte()) + hrp.map { (it.code and 31).toByte() }

    private fun polymod(values: List<Byte>): Int {
        var chk = 1
        for (b in values) {
            // The 5 bits shifted out. Each bit that is set xors in one generator value.
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor (b.toInt() and 0xff)
            if (top and 1 != 0) chk = chk xor 0x3b6a57b2
            if (top and 2 != 0) chk = chk xor 0x26508e6d
            if (top and 4 != 0) chk = chk xor 0x1ea119fa
            if (top and 8 != 0) chk = chk xor 0x3d4233dd
            if (top and 16 != 0) chk = chk xor 0x2a1462b3
        }
        return chk
    }

    private fun createChecksum(hrp: String, data: List<Byte>): List<Byte> {
        val values = hrpExpand(hrp) + data + List(6) { 0.toByte() }
        val c = polymod(values) xor 1
        // The 30-bit checksum is split into six 5-bit symbols, most significant first.
        return List(6) { ((c ushr (5 * (5 - it))) and 31).toByte() }
    }

    private fun convertBits(data: ByteArray, from: Int, to: Int, pad: Boolean): ByteArray {
        var acc = 0
        var bits = 0
        val out = ArrayList<Byte>()
        val maxv = (1 shl to) - 1
        for (b in data) {
            // Masking to `from` bits stops a negative byte's sign extension from leaking into acc.
            acc = (acc shl from) or (b.toInt() and ((1 shl from) - 1))
            bits += from
            while (bits >= to) {
                bits -= to
                out.add(((acc ushr bits) and maxv).toByte())
            }
        }
        if (pad) {
            // 32 bytes make 256 bits, which give 51 full symbols plus 1 leftover bit padded into a
            // 52nd. Decoding drops the 4 spare bits.
            if (bits > 0) out.add(((acc shl (to - bits)) and maxv).toByte())
        }
        return out.toByteArray()
    }
}
