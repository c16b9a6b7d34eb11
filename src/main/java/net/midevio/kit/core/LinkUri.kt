package net.midevio.kit.core

/**
 * The share form of a link code: `seq1://link?…`, whose query carries the same
 * fields as the [LinkQr] it stands for. [parse] reads any pasted string back.
 */
object LinkUri {
    /** Scheme + authority: `seq1://link`. */
    const val SCHEME_PREFIX = "seq1://link"

    /** URI component encoding: UTF-8 percent, `%3A` for `:` and space as `%20` (not `+`). */
    private fun enc(s: String): String = formEncode(s).replace("+", "%20")

    /** The device-link URI (`seq1://link?v=1&device=…`). */
    fun device(q: LinkQr.Device): String = buildString {
        // The secret goes in unescaped because urlsafe base64 needs no escaping; exp is a plain
        // number.
        append("$SCHEME_PREFIX?v=1&device=").append(npubOf(q.devicePubkey))
        append("&secret=").append(q.secret).append("&exp=").append(q.exp)
        // Optional fields are left out entirely when null, not sent empty.
        q.name?.let { append("&name=").append(enc(it)) }
        q.kind?.let { append("&kind=").append(enc(it)) }
    }

    /** The ticket-link URI (`seq1://link?v=1&host=…`). */
    fun ticket(q: LinkQr.Ticket): String = buildString {
        append("$SCHEME_PREFIX?v=1&host=").append(npubOf(q.hostPubkey))
        append("&url=").append(enc(q.url))
        append("&secret=").append(q.secret).append("&exp=").append(q.exp)
        q.iroh?.let { append("&iroh=").append(enc(it)) }
    }

    /**
     * Parse a `seq1://link?…` string into [LinkQr], telling the kinds apart from
     * the query (`device` → Device, else `host` → Ticket).
     * @throws LinkUriException for anything that isn't a SEQ1 link code.
     */
    fun parse(raw: String): LinkQr {
        val s = raw.trim()
        if (!s.startsWith("$SCHEME_PREFIX?")) throw LinkUriException("not a SEQ1 link code")
        val query = s.substringAfter('?')
        // Keys are not decoded. A part without '=' maps to an empty value, and a repeated key
        // keeps its last value. A value with a broken escape is not a link code.
        val params = query.split('&').filter { it.isNotEmpty() }.associate {
            it.substringBefore('=') to (runCatching { formDecode(it.substringAfter('=', "")) }.getOrNull()
                ?: throw LinkUriException("bad escape in ${it.substringBefore('=')}"))
        }
        if (params["v"] != "1") throw LinkUriException("unsupported link version ${params["v"]}")
        val secret = params["secret"]?.takeIf { LinkSecret.isValid(it) } ?: throw LinkUriException("bad secret")
        val exp = params["exp"]?.toLongOrNull() ?: throw LinkUriException("bad expiry")
        // When both device and host are present, the code is read as a Device and host is ignored.
        if (!params.containsKey("device")) {
            // No device key: only a studio ticket is left.
            if (!params.containsKey("host")) throw LinkUriException("not a device or studio code")
            val url = params["url"]
                ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                ?: throw LinkUriException("bad url")
            val host = runCatching { normalisePubkey(params["host"]!!) }.getOrNull()
                ?: throw LinkUriException("bad host key")
            return LinkQr.Ticket(host, url.trimEnd('/'), secret, exp, params["iroh"])
        }
        val device = runCatching { normalisePubkey(params["device"]!!) }.getOrNull()
            ?: throw LinkUriException("bad device key")
        return LinkQr.Device(device, secret, exp, params["name"], params["kind"])
    }
}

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
