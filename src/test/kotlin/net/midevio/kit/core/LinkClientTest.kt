/*
 * Walks the device-linking flow against the auth service script started with one owner key: the
 * owner issues a ticket, a phone's claim stays pending until the owner approves it, the second
 * claim links the phone, and that token enrols a laptop. The test then lists, revokes and lists
 * devices again and checks the host proof. Each step relies on what the service kept from the step
 * before, so the order cannot change.
 */
package net.midevio.kit.core

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Test

class LinkClientTest {
    @Test
    fun ticketClaimApproveEnrolDevicesRevokeAndHostProof() = runBlocking {
        val owner = DeviceKey.generate()
        val phone = DeviceKey.generate()
        val laptop = DeviceKey.generate()
        NodeStub("auth-service.js", "0", owner.pubkey).use { svc ->
            val host = svc["host_pubkey"]
            val link = LinkClient(svc["url"], OkHttpClient())
            val ticket = link.ticket(owner)
            assertEquals(host, ticket.hostPubkey)
            // The ticket must survive encoding as a link URI and parsing back unchanged.
            assertEquals(ticket, LinkUri.parse(LinkUri.ticket(ticket)))
            assertEquals(ClaimResult.Pending, link.claim(phone, ticket.secret, "Phone", "mobile", null, host))

            link.approve(owner, LinkQr.Device(phone.pubkey, ticket.secret, ticket.exp, "Phone", "mobile"))
            // After approval the same claim returns Linked, and the token belongs to the owner's
            // key, not the phone's.
            val linked = link.claim(phone, ticket.secret, "Phone", "mobile", "p-1", host) as ClaimResult.Linked
            assertEquals(owner.pubkey, linked.result.token.pubkey)

            val enrolled = link.enrol(linked.result.token.token, laptop, "Laptop", "desktop", null)
            assertEquals(host, enrolled.host.pubkey)
            val token = enrolled.token.token
            // Both linked devices are listed; the owner key itself is not in the set.
            assertEquals(setOf(phone.pubkey, laptop.pubkey), link.devices(token).devices.map { it.pubkey }.toSet())

            link.revoke(token, phone.pubkey)
            assertEquals(listOf(laptop.pubkey), link.devices(token).devices.map { it.pubkey })
            // all = true also returns the revoked phone, so two entries remain.
            assertEquals(2, link.devices(token, all = true).devices.size)

            assertTrue(link.verifyHost(host))
            // Only the service's own host key passes the proof.
            assertFalse(link.verifyHost(owner.pubkey))
        }
    }
}
