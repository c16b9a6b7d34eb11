/*
 * Tests the update pipeline end to end and in parts. The AppImage updater fetches an appcast from
 * a mock server, downloads the enclosure, checks an Ed25519 signature over a message built from
 * version and SHA-256, and swaps the file named by the APPIMAGE variable. The Mac updater has to
 * report itself unavailable on Linux yet still record the running version. The primitives test
 * covers appcast ordering, version comparison, file verification, the one-shot check trigger, the
 * idle-apply policy and time-limited process execution.
 */
package net.midevio.kit.desktop

import java.io.File
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateTest {
    private val b64 = Base64.getEncoder()
    /**
     * Each call makes a fresh Ed25519 pair, so a signature from keys() fails against any other
     * public key.
     */
    private fun keys() = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private fun sign(key: PrivateKey, msg: ByteArray) =
        b64.encodeToString(Signature.getInstance("Ed25519").apply { initSign(key); update(msg) }.sign())
    /**
     * Builds one appcast item; the seq1:sha256 attribute is left out when sha is null, and length
     * defaults to -1.
     */
    private fun item(version: String, sig: String, sha: String?, length: Long = -1) =
        """<item><enclosure url="http://127.0.0.1/app" sparkle:shortVersionString="$version" length="$length"
           sparkle:edSignature="$sig"${sha?.let { " seq1:sha256=\"$it\"" } ?: ""}/></item>"""

    @Test fun appImageUpdaterStagesVerifiesAndSwaps() = runBlocking {
        TestHome.user
        // Relies on APPIMAGE being set in the environment; the file starts with known old contents
        // so a swap is detectable.
        val image = File(System.getenv("APPIMAGE")).apply { parentFile.mkdirs(); writeText("old image") }
        val new = "new image".toByteArray()
        // The expected hash comes from a temp copy of the new bytes, so the feed's checksum
        // matches what the server will serve.
        val sha = UpdateVerify.sha256(File.createTempFile("img", "").apply { writeBytes(new) })
        val good = keys()
        // The updater's signature covers this version-and-hash message, unlike UpdateVerify.check
        // below, which is fed a signature over the raw file bytes.
        val message = AppImageUpdater.signedMessage("100001", sha)
        MockWebServer().use { server ->
            server.start()
            // Queues one feed and one image response per updater run; MockWebServer answers in
            // queue order, so the appcast must come before the download, whose URL is rewritten to
            // point at this server.
            fun serve(sig: String) {
                val feed = "<rss><channel>" + item("100001", sig, sha, new.size.toLong())
                    .replace("http://127.0.0.1/app", server.url("/Kit.AppImage").toString()) + "</channel></rss>"
                server.enqueue(MockResponse.Builder().body(feed).build())
                server.enqueue(MockResponse.Builder().body(Buffer().write(new)).build())
            }
            // The public key passed is the last 32 bytes of the X.509 encoding, which for Ed25519
            // is the raw key.
            fun updater() = AppImageUpdater(MacUpdaterConfig("Kit", "100000", server.url("/appcast.xml").toString(),
                b64.encodeToString(good.public.encoded.takeLast(32).toByteArray()), File(TestHome.user, "app.jsa")))

            // First run signs the right message with an unrelated key; the updater must end Failed
            // and leave the old image untouched.
            serve(sign(keys().private, message))
            val refused = updater()
            refused.selfTest(OkHttpClient())
            assertTrue(refused.state.value.toString(), refused.state.value is MacUpdater.State.Failed)
            assertEquals("old image", image.readText())

            // Second run with the trusted key reaches Ready for 100001, above the configured
            // current version 100000.
            serve(sign(good.private, message))
            val updater = updater()
            updater.selfTest(OkHttpClient())
            assertEquals(MacUpdater.State.Ready("100001"), updater.state.value)
            // Hands the staged image to the installer; the swap is not done when this returns,
            // hence the polling below.
            updater.applyStagedForTest()
            // The installer waits up to 60 s for this (still running) process before it swaps.
            val until = System.currentTimeMillis() + 90_000
            // Polls every 500 ms for up to 90 s, leaving margin over the installer's own wait.
            while (image.readText() != "new image" && System.currentTimeMillis() < until) Thread.sleep(500)
            assertEquals("new image", image.readText())
        }
    }

    @Test fun macUpdaterIsUnavailableOnLinuxButReportsItsVersion() {
        TestHome.user
        val scope = CoroutineScope(Dispatchers.Default)
        // The feed URL and empty key are never fetched or checked successfully here; only the
        // Linux fallback is under test.
        val updater = MacUpdater(MacUpdaterConfig("Kit", "100000", "http://127.0.0.1:9/appcast.xml", "", File(TestHome.user, "app.jsa")))
        updater.start(scope, OkHttpClient())
        // Cancelling right after start works because the asserts show the Unavailable state and
        // the running-version file are already set when start returns.
        scope.cancel()
        assertTrue(updater.state.value is MacUpdater.State.Unavailable)
        // The record under the configured home is checked by substring, for the version and the
        // state name.
        val json = File(DesktopPaths.home, "running-version.json").readText()
        assertTrue(json, json.contains("\"version\":\"100000\"") && json.contains("\"state\":\"Unavailable\""))
    }

    @Test fun updatePrimitives() {
        val feed = "<rss>" + item("1.2", "s", null) + item("1.10", "s", null) + item("1.9", "s", null) + "</rss>"
        // Parse is expected to order items newest first by version, not feed order: 1.10 ranks
        // above 1.9 numerically, not as text.
        assertEquals(listOf("1.10", "1.9", "1.2"), Appcast.parse(feed).map { it.version })
        // Missing trailing parts count as zero, so 1.2 equals 1.2.0, and a suffixed pre-release
        // ranks below the plain release.
        assertTrue(Versions.compare("1.10", "1.9") > 0 && Versions.compare("1.2", "1.2.0") == 0)
        assertTrue(Versions.compare("1.2", "1.2-beta") > 0)
        // isRelease accepts 100000 and a four-part dotted number but rejects 99999 and a
        // three-part version like 1.2.3.
        assertTrue(Versions.isRelease("100000") && Versions.isRelease("2025.01.31.1200"))
        assertFalse(Versions.isRelease("99999") || Versions.isRelease("1.2.3"))

        val key = keys()
        val pub = b64.encodeToString(key.public.encoded.takeLast(32).toByteArray())
        val file = File.createTempFile("upd", "").apply { writeText("payload") }
        val sig = sign(key.private, file.readBytes())
        // single() also asserts the bare item parses to exactly one entry; its length and sha come
        // from the real file.
        val ok = Appcast.parse(item("2", sig, UpdateVerify.sha256(file), file.length())).single()
        assertNull(UpdateVerify.check(file, ok, pub))
        // Each copy breaks exactly one field and check returns that failure's name; null above
        // meant size, checksum and signature all passed.
        assertEquals("size mismatch", UpdateVerify.check(file, ok.copy(length = 3), pub))
        assertEquals("checksum mismatch", UpdateVerify.check(file, ok.copy(sha256 = "00"), pub))
        assertEquals("signature invalid", UpdateVerify.check(file, ok.copy(edSignature = sign(keys().private, file.readBytes())), pub))

        val home = file.parentFile.resolve("trigger-${System.nanoTime()}").apply { mkdirs() }
        // consume reports whether the trigger file existed and is expected to remove it, so the
        // second call after creation returns false.
        assertFalse(CheckTrigger.consume(home))
        File(home, CheckTrigger.FILE).createNewFile()
        assertTrue(CheckTrigger.consume(home))
        assertFalse(CheckTrigger.consume(home))

        // Wraps shouldApply with both leading flags true and the default idle threshold; the
        // defaults form a passing case.
        fun apply(busy: Boolean = false, idle: Long = 300_000, polls: Int = 3) =
            IdleApplyPolicy.shouldApply(true, true, busy, idle, IdleApplyPolicy.DEFAULT_IDLE_AFTER_MS, polls)
        assertTrue(apply())
        // Each variant moves one input just past its bound: busy set, idle one millisecond short
        // of the 300000 that passes, or two polls instead of three.
        assertFalse(apply(busy = true) || apply(idle = 299_999) || apply(polls = 2))

        // run takes a time limit first, then the command; it returns stdout, throws a message
        // starting with the command name and "failed" on a nonzero exit, and reports "timed out"
        // when the limit is hit.
        assertEquals("hi\n", BoundedExec.run(5, "echo", "hi"))
        assertTrue(runCatching { BoundedExec.run(5, "false") }.exceptionOrNull()!!.message!!.startsWith("false failed"))
        assertTrue(runCatching { BoundedExec.run(1, "sleep", "5") }.exceptionOrNull()!!.message!!.contains("timed out"))
    }
}
