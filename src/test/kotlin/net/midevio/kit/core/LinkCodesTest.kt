package net.midevio.kit.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkCodesTest {
    private val pk = DeviceKey.generate().pubkey

    @Test fun deviceAndTicketCodesRoundTrip() {
        val secret = LinkSecret.random()
        // A random secret is 43 characters; one trailing "=" is also accepted, while a short
        // string is not.
        assertEquals(43, secret.length)
        assertTrue(LinkSecret.isValid(secret) && LinkSecret.isValid("$secret="))
        assertFalse(LinkSecret.isValid("short"))

        val device = LinkQr.Device(pk, secret, 1_800_000_000, "Studio Mac: A&B", null)
        val uri = LinkUri.device(device)
        assertTrue(uri.startsWith("seq1://link?v=1&device=npub1"))
        // The space, colon and ampersand in the name are percent-encoded, with %20 rather than "+"
        // for the space.
        assertTrue(uri.contains("name=Studio%20Mac%3A%20A%26B"))
        assertEquals(device, LinkUri.parse(uri))

        val ticket = LinkQr.Ticket(pk, "http://127.0.0.1:8080", secret, 1_800_000_000, "iroh node")
        // Surrounding whitespace and a trailing slash on the URL are dropped, so parsing gives
        // back the ticket with the slash-free URL.
        assertEquals(ticket, LinkUri.parse("  " + LinkUri.ticket(ticket.copy(url = "http://127.0.0.1:8080/")) + "\n"))
    }

    @Test fun malformedCodesRaiseLinkUriException() {
        val s = LinkSecret.random()
        val npub = npubOf(pk)
        // Each entry breaks one rule: foreign scheme, version 2, bad secret, missing exp, bad
        // npub, non-http URL, neither device nor host, an invalid percent escape; the entry itself
        // is the assertion message.
        for (bad in listOf(
            "https://example.invalid/?v=1",
            "seq1://link?v=2&device=$npub&secret=$s&exp=1",
            "seq1://link?v=1&device=$npub&secret=nope&exp=1",
            "seq1://link?v=1&device=$npub&secret=$s",
            "seq1://link?v=1&device=npub1bad&secret=$s&exp=1",
            "seq1://link?v=1&host=$npub&url=ftp://x&secret=$s&exp=1",
            "seq1://link?v=1&secret=$s&exp=1",
            "seq1://link?v=1&device=$npub&secret=$s&exp=1&name=50%off",
        )) assertTrue(bad, runCatching { LinkUri.parse(bad) }.exceptionOrNull() is LinkUriException)
    }
}
