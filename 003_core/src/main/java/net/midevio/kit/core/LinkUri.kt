package net.midevio.kit.core

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Codec for the SEQ1 `seq1://link` URI scheme.
 *
 * One scheme, two flows. `device=` is a device joining an account, `host=`
 * is a Studio offering a ticket.
 */
object LinkUri {
    const val SCHEME_PREFIX = "seq1://link"

    // URLEncoder emits '+' for spaces; it is replaced with "%20" here.
    private fun enc(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

    fun device(q: LinkQr.Device): String =
        buildString {
            append("seq1://link?v=1&device=").append(npubOf(q.devicePubkey))
            // The secret goes in unencoded because base64url characters are all URL-safe.
            append("&secret=").append(q.secret)
            append("&exp=").append(q.exp)
            q.name?.let { append("&name=").append(enc(it)) }
            q.kind?.let { append("&kind=").append(enc(it)) }
        }

    fun ticket(q: LinkQr.Ticket): String =
        buildString {
            append("seq1://link?v=1&host=").append(npubOf(q.hostPubkey))
            append("&url=").append(enc(q.url))
            append("&secret=").append(q.secret)
            append("&exp=").append(q.exp)
            q.iroh?.let { append("&iroh=").append(enc(it)) }
        }

    /** Parse a scanned or pasted link code. Throws on anything malformed. */
    fun parse(raw: String): LinkQr {
        val s = raw.trim()
        if (!s.startsWith("seq1://link?")) throw LinkUriException("not a SEQ1 link code")

        // Duplicate keys keep the last value. A pair without '=' becomes a key with an empty
        // value.
        val params = s.substringAfter('?').split('&').filter { it.isNotEmpty() }
            .associate { pair ->
                val key = pair.substringBefore('=')
                val value = URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
                key to value
            }

        // A missing version is rejected too, with the message reading "null".
        if (params["v"] != "1") throw LinkUriException("unsupported link version ${params["v"]}")
        val secret = params["secret"]?.takeIf(LinkSecret::isValid)
            ?: throw LinkUriException("bad secret")
        val exp = params["exp"]?.toLongOrNull() ?: throw LinkUriException("bad expiry")

        return when {
            // If a code carries both device and host, it is read as a device code.
            params.containsKey("device") -> LinkQr.Device(
                devicePubkey = parseKey(params, "device") ?: throw LinkUriException("bad device key"),
                secret = secret,
                exp = exp,
                name = params["name"],
                kind = params["kind"],
            )

            params.containsKey("host") -> {
                val url = params["url"]
                    ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                    ?: throw LinkUriException("bad url")
                LinkQr.Ticket(
                    hostPubkey = parseKey(params, "host") ?: throw LinkUriException("bad host key"),
                    url = url.trimEnd('/'),
                    secret = secret,
                    exp = exp,
                    iroh = params["iroh"],
                )
            }

            else -> throw LinkUriException("not a device or studio code")
        }
    }

    /**
     * Any failure in normalising the key becomes null, so each caller throws its own message.
     */
    private fun parseKey(params: Map<String, String>, name: String): String? =
        runCatching { normalisePubkey(params.getValue(name)) }.getOrNull()
}
