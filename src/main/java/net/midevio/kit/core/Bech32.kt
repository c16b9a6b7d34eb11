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

/** Minimal bech32 codec — enough to turn "npub1…" into its 32 raw bytes and back. */
object Bech32 {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    /**
     * A valid bech32 string, with its checksum included, always leaves a residue of exactly 1.
     */
    private fun polymod(values: IntArray): Int {
        val gen = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if (((top ushr i) and 1) == 1) chk = chk xor gen[i]
        }
        return chk
    }

    /**
     * The high bits of each hrp char, then a 0 separator, then the low 5 bits.
     */
    private fun hrpExpand(hrp: String): IntArray {
        val high = hrp.map { it.code ushr 5 } + 0
        val low = hrp.map { it.code and 31 }
        return (high + low).toIntArray()
    }

    /** Decodes a bech32 string, returning its human-readable part and 8-bit payload. */
    fun decode(input: String): Pair<String, ByteArray> {
        val s = input.lowercase()
        // The last '1' is used because the hrp itself may contain '1'.
        val sep = s.lastIndexOf('1')
        // Requires a non-empty hrp and at least six checksum chars after the separator.
        require(sep >= 1 && sep + 7 <= s.length) { "bad bech32 separator" }
        val hrp = s.substring(0, sep)
        val data = s.substring(sep + 1).map { CHARSET.indexOf(it).also { i -> require(i >= 0) { "bad bech32 char" } } }.toIntArray()
        require(polymod(hrpExpand(hrp) + data) == 1) { "bad bech32 checksum" }
        val payload = data.copyOfRange(0, data.size - 6) // strip the 6-char checksum
        return hrp to convertBits(payload, 5, 8)
    }

    /** Encodes 8-bit [bytes] under [hrp] as a bech32 string (inverse of [decode]). */
    fun encode(hrp: String, bytes: ByteArray): String {
        val data = convertBitsPad(bytes.map { it.toInt() and 0xff }.toIntArray(), 8, 5)
        val values = hrpExpand(hrp) + data + IntArray(6)
        // The xor with 1 makes decode's polymod come out to 1.
        val mod = polymod(values) xor 1
        // Splits the 30-bit residue into six 5-bit groups, most significant first.
        val checksum = IntArray(6) { (mod ushr (5 * (5 - it))) and 31 }
        return hrp + "1" + (data + checksum).joinToString("") { CHARSET[it].toString() }
    }

    /** Regroups [from]-bit values into [to]-bit values, zero-padding the tail. */
    private fun convertBitsPad(data: IntArray, from: Int, to: Int): IntArray {
        var acc = 0; var bits = 0
        val out = ArrayList<Int>()
        val maxv = (1 shl to) - 1
        for (value in data) {
            acc = (acc shl from) or value
            bits += from
            while (bits >= to) { bits -= to; out.add((acc ushr bits) and maxv) }
        }
        // 32 bytes are 256 bits, giving 51 full groups plus one bit padded into a 52nd.
        if (bits > 0) out.add((acc shl (to - bits)) and maxv)
        return out.toIntArray()
    }

    private fun convertBits(data: IntArray, from: Int, to: Int): ByteArray {
        var acc = 0; var bits = 0
        val out = ArrayList<Byte>()
        val maxv = (1 shl to) - 1
        for (value in data) {
            acc = (acc shl from) or value
            bits += from
            while (bits >= to) { bits -= to; out.add(((acc ushr bits) and maxv).toByte()) }
        }
        // Leftover bits must be fewer than 5 and all zero. For example, 52 chars are 260 bits,
        // which is 32 bytes and 4 zero bits.
        require(bits < from && ((acc shl (to - bits)) and maxv) == 0) { "bad bech32 padding" }
        return out.toByteArray()
    }
}
