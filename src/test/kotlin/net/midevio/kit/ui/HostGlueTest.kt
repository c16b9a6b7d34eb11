/*
 * Tests the glue between kit UI code and its host: a scan gate that de-duplicates scanned links,
 * ClientReporter's file-backed queue drained through a sender, the read-only interceptor for E2E
 * runs, and haptics and reduced motion reaching the host and the theme. Each test installs a fresh
 * TestHost with Kit.install before using the kit objects.
 */
package net.midevio.kit.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.createComposeRule
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import net.midevio.kit.core.ClientReport
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.io.File
import java.io.IOException

class HostGlueTest {
    @get:Rule val rule = createComposeRule()

    @Test fun u10ScanGateAcceptsOnceAndRefusesRepeat() {
        val gate = ScanGate()
        // The first offer is accepted despite surrounding spaces; the trimmed same link at time
        // 100 counts as a repeat.
        assertTrue(gate.offer(" seq1://link ", 0))
        assertFalse(gate.offer("seq1://link", 100))
        // After rearm at 200 the same link is still refused at 1000, while a different link is
        // accepted.
        gate.rearm(200)
        assertFalse(gate.offer("seq1://link", 1_000))
        assertTrue(gate.offer("seq1://other", 1_100))
    }

    @Test fun u14ClientReporterQueuesAndDrainsThroughSender() {
        val host = TestHost().also { Kit.install(it) }
        val sent = mutableListOf<ClientReport>()
        var offline = true
        // ClientReporter.install is bracketed by saving and restoring the default
        // uncaught-exception handler so later tests see the original.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // While offline the sender throws IOException, so error leaves the report as one file
            // in client-reports under storageDir.
            ClientReporter.install { r -> if (offline) throw IOException("offline") else sent += r }
            ClientReporter.error("Settings", "save failed")
            val queue = File(host.storageDir, "client-reports")
            assertEquals(1, queue.listFiles()!!.size)
            offline = false
            // Once the sender succeeds, drain sends the queued file and removes it.
            ClientReporter.drain()
            assertEquals(0, queue.listFiles()!!.size)
            val r = sent.single()
            // The fields come from TestHost: clientName, tag and message joined by ": ",
            // appVersion and windowDescription.
            assertEquals(listOf("kit-test", "Settings: save failed", "1.0", "800x600"), listOf(r.client, r.message, r.app_version, r.window))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test fun u15ReadOnlyInterceptorBlocksWritesOnly() {
        Kit.install(TestHost(debug = true))
        MockWebServer().use { server ->
            server.start()
            // Only two responses are queued because the blocked POST never reaches the server, as
            // the request count confirms.
            repeat(2) { server.enqueue(MockResponse.Builder().code(200).build()) }
            val client = OkHttpClient.Builder().addInterceptor(E2eReadOnly.interceptor).build()
            fun call(method: String, path: String) = client.newCall(
                Request.Builder().url(server.url(path)).method(method, if (method == "GET") null else "{}".toRequestBody()).build()
            ).execute().use { it.code }
            E2eReadOnly.set(true)
            val before = E2eReadOnly.blockedCount
            try {
                // A write to an API path is refused locally with 403, while a GET and a POST to
                // the auth session path pass through.
                assertEquals(403, call("POST", "/api/v1/items"))
                assertEquals(200, call("GET", "/api/v1/items"))
                assertEquals(200, call("POST", "/api/auth/session"))
            } finally {
                // Reset in finally so a failed assertion does not leave read-only mode on.
                E2eReadOnly.set(false)
            }
            // blockedCount is global, so the delta is compared instead of an absolute count.
            assertEquals(before + 1, E2eReadOnly.blockedCount)
            assertEquals(2, server.requestCount)
        }
    }

    @Test fun u16HostGlueReachesTheHostAndMotionSetting() {
        val host = TestHost().also { Kit.install(it) }
        Haptics.success()
        assertEquals(listOf(Haptic.SUCCESS), host.haptics)
        var reduced = false
        var typography: Any? = null
        rule.setContent { Seq1Theme { reduced = reduceMotion(); typography = MaterialTheme.typography } }
        // Set after composition, the override still reaches reduceMotion; null restores the
        // default afterwards.
        KitMotion.set(true)
        rule.waitForIdle()
        try {
            assertTrue(reduced)
            assertSame(seq1Typography, typography)
        } finally {
            KitMotion.set(null)
        }
    }
}
