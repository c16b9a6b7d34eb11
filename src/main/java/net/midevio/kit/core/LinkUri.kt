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
        val p = query.split('&').filter { it.isNotEmpty() }.associate {
            it.substringBefore('=') to (runCatching { formDecode(it.substringAfter('=', "")) }.getOrNull()
                ?: throw LinkUriException("bad escape in ${it.substringBefore('=')}"))
        }
        if (p["v"] != "1") throw LinkUriException("unsupported link version ${p["v"]}")
        val secret = p["secret"]?.takeIf { LinkSecret.isValid(it) } ?: throw LinkUriException("bad secret")
        val exp = p["exp"]?.toLongOrNull() ?: throw LinkUriException("bad expiry")
        // When both device and host are present, the code is read as a Device and host is ignored.
        if (!p.containsKey("device")) {
            // No device key: only a studio ticket is left.
            if (!p.containsKey("host")) throw LinkUriException("not a device or studio code")
            val url = p["url"]
                ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                ?: throw LinkUriException("bad url")
            val host = runCatching { normalisePubkey(p["host"]!!) }.getOrNull()
                ?: throw LinkUriException("bad host key")
            return LinkQr.Ticket(host, url.trimEnd('/'), secret, exp, p["iroh"])
        }
        val device = runCatching { normalisePubkey(p["device"]!!) }.getOrNull()
            ?: throw LinkUriException("bad device key")
        return LinkQr.Device(device, secret, exp, p["name"], p["kind"])
    }
}
