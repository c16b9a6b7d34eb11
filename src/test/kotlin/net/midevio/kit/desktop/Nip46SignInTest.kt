/*
 * UI tests for the Nip46SignIn panel inside LoginScreen, run against the relay and auth service
 * node scripts plus a remote signer script started per attempt. The first test copies the pairing
 * link, decodes the on-screen QR code with ZXing to check it holds the same link, lets a signer
 * with a refused key fail, asks for a new code and finally signs in with the allowed signer. The
 * second removes the panel while it waits and expects only a null status change. Blocking queues
 * carry callback results back to the test thread.
 */
package net.midevio.kit.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.midevio.kit.core.NodeStub
import net.midevio.kit.core.Secp256k1
import net.midevio.kit.core.SessionToken
import net.midevio.kit.ui.LoginScreen
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test

class Nip46SignInTest {
    /**
     * The compose rule hosts each test's content and provides the node finders and waits.
     */
    @get:Rule val rule = createComposeRule()

    /** The remote signer stand-in, paired from [uri], holding [secret]. */
    private fun signer(uri: String, secret: String) =
        ProcessBuilder("node", File("stubs/remote-signer.js").absolutePath, uri)
            .redirectError(ProcessBuilder.Redirect.INHERIT).apply { environment()["SIGNER_SECRET"] = secret }.start()

    @Test fun panelPairsWithTheSignerAndSignsIn() {
        // Hex of the same 32 bytes of 0x11 used on the next line, so this secret belongs to the
        // allowed pubkey.
        val secret = "11".repeat(32)
        // The auth service is started with this key, so only a signer holding that secret may sign
        // in.
        val pubkey = Secp256k1.xOnlyPublicKey(ByteArray(32) { 0x11 }).joinToString("") { "%02x".format(it) }
        val copied = LinkedBlockingQueue<String>()
        val signedIn = LinkedBlockingQueue<Pair<String, SessionToken>>()
        NodeStub("relay/relay.js", "0").use { relay ->
            NodeStub("auth-service.js", "0", pubkey).use { auth ->
                rule.setContent {
                    // The copy callback feeds copied and the sign-in callback queues the pubkey
                    // and token, both for the test thread to poll.
                    LoginScreen("Kit", Nip46SignIn(OkHttpClient(), auth["url"], "Kit", "Kit server", { copied += it },
                        { pk, token, _ -> signedIn += pk to token }, relays = listOf(relay["url"])))
                }
                // Clicks the copy button and takes the link it produced, waiting at most 5 s.
                fun uri(): String {
                    rule.onNodeWithText("copy pairing link").performClick()
                    return copied.poll(5, TimeUnit.SECONDS)!!
                }
                val first = uri()
                val shot = rule.onRoot().captureToImage().toAwtImage()
                val pixels = shot.getRGB(0, 0, shot.width, shot.height, null, 0, shot.width)
                // Decodes the whole screenshot as ARGB pixels; TRY_HARDER gives the reader more
                // time to find the code.
                val qr = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels))),
                    mapOf(DecodeHintType.TRY_HARDER to true))
                assertEquals(first, qr.text)

                // A signer whose key the service refuses: the attempt fails and offers a new code.
                val stranger = signer(first, "22".repeat(32))
                // Waits up to 60 s for the New code button that follows the refusal.
                rule.waitUntil(60_000) { rule.onAllNodesWithContentDescription("New code").fetchSemanticsNodes().isNotEmpty() }
                stranger.destroy()
                rule.onNodeWithText("This key may not sign in here.").assertExists()
                rule.onNodeWithContentDescription("New code").performClick()
                rule.waitForIdle()
                // Asking for a new code also clears the error message.
                rule.onNodeWithText("This key may not sign in here.").assertDoesNotExist()
                val second = uri()
                // Each new code carries a different pairing link.
                assertNotEquals(first, second)

                val owner = signer(second, secret)
                try {
                    rule.waitUntil(60_000) { signedIn.isNotEmpty() }
                    // single() also fails if more than one sign-in was reported.
                    val (pk, token) = signedIn.single()
                    assertEquals(pubkey, pk)
                    assertEquals(pubkey, token.pubkey)
                } finally {
                    // The signer process is stopped even when the wait or an assertion fails.
                    owner.destroy()
                }
            }
        }
    }

    @Test fun leavingThePanelWhileItWaitsReportsNoError() {
        val changes = Collections.synchronizedList(mutableListOf<String?>())
        val shown = mutableStateOf(true)
        // Port 1 on localhost for both the service and the relay, so the panel stays waiting and
        // never reaches a signer.
        val method = Nip46SignIn(OkHttpClient(), "http://127.0.0.1:1", "Kit", "Kit server", {}, { _, _, _ -> },
            relays = listOf("ws://127.0.0.1:1"))
        // The panel is in the composition only while shown is true; each status change is
        // recorded.
        rule.setContent { if (shown.value) method.Panel { changes += it } }
        rule.waitForIdle()
        shown.value = false
        rule.waitForIdle()
        // Exactly one change, null, is expected after removal; no error text may appear.
        assertEquals(listOf<String?>(null), changes.toList())
    }
}
