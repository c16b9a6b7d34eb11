@file:JvmName("LinkUriKt")

package net.midevio.kit.core

/**
 * Application/x-www-form-urlencoded value codec (UTF-8 percent). Unreserved `A-Z a-z 0-9 . - * _`
 * encode raw, a space becomes `+`, everything else is `%XX` per UTF-8 byte (`:` → `%3A`).
 */
fun formEncode(s: String): String {
    val out = StringBuilder()
    for (b in s.encodeToByteArray()) {
        // Byte is signed, so the mask is needed: 0xC3 would otherwise be -61 and miss every range.
        val c = b.toInt() and 0xFF
        val keep = when (c) {
            in 0x61..0x7A, in 0x41..0x5A, in 0x30..0x39 -> true
            0x2E, 0x2D, 0x2A, 0x5F -> true // . - * _
            else -> false
        }
        when {
            keep -> out.append(c.toChar())
            c == 0x20 -> out.append('+')
            else -> {
                // Example: ':' (0x3A) becomes "%3A", and "é" (bytes C3 A9) becomes "%C3%A9".
                out.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 0x0F])
            }
        }
    }
    return out.toString()
}

/**
 * Inverse of [formEncode]: `+` → space, `%XX` → UTF-8, everything else literal.
 */
fun formDecode(s: String): String {
    // Fast path: with nothing to decode, the input comes back unchanged.
    if ('%' !in s && '+' !in s) return s
    val bytes = ArrayList<Byte>(s.length)
    var i = 0
    while (i < s.length) {
        when (val c = s[i]) {
            '%' -> {
                // A truncated escape throws IllegalArgumentException, and a non-hex pair throws
                // NumberFormatException from toInt.
                require(i + 3 <= s.length) { "incomplete escape at $i" }
                bytes.add(s.substring(i + 1, i + 3).toInt(16).toByte())
                i += 3
            }
            '+' -> { bytes.add(0x20); i++ }
            else -> { for (b in c.toString().encodeToByteArray()) bytes.add(b); i++ }
        }
    }
    // Malformed UTF-8 becomes U+FFFD rather than throwing, because decodeToString does not throw
    // by default.
    return bytes.toByteArray().decodeToString()
}
