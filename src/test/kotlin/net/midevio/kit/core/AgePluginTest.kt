/*
 * Tests age file-key wrapping through the plugin executable under stubs/, which speaks the age
 * plugin protocol over its stdin and stdout, with a JDK-generated P-256 key playing the card. Each
 * instance writes a JSON card file holding the serial, slot 1 and the private scalar, and every
 * plugin process finds it through AGE_YUBIKEY_STUB_CARD. wrap() runs the recipient side once per
 * test; the stanzas are then opened either through the plugin's identity side or directly by
 * PivP256 with JDK ECDH. The UI callbacks answer nothing, so any prompt or confirmation gets null.
 */
package net.midevio.kit.core

import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Test

/** C9 and C10: stanzas made by the age-plugin-yubikey stand-in for a JDK P-256 key. */
class AgePluginTest {
    /**
     * deleteOnExit removes the card file when the JVM exits, not when the test ends.
     */
    private val card = File.createTempFile("card", ".json").apply { deleteOnExit() }
    private val key: KeyPair = newKey()
    private val point = uncompressed(key.public as ECPublicKey)
    private val serial = 15_000_001L
    /**
     * A fresh random 16-byte file key per instance; each test checks that exactly these bytes come
     * back out.
     */
    private val fileKey = ByteArray(16).also { SecureRandom().nextBytes(it) }

    init {
        // The scalar is forced to exactly 32 bytes before hex encoding, since
        // BigInteger.toByteArray can return a leading sign byte or fewer bytes.
        val d = fixed((key.private as ECPrivateKey).s).toHex()
        card.writeText("""{"serial":$serial,"slot":1,"key":"$d"}""")
    }

    /**
     * Every callback declines, so nothing in these flows waits on a person.
     */
    private val ui = object : AgePlugin.Ui {
        override fun message(text: String) = Unit
        override fun confirm(text: String, yes: String, no: String?): Boolean? = null
        override fun requestSecret(prompt: String): String? = null
    }

    /**
     * Starts the plugin in the given mode with the card path in its environment and hands the live
     * process to talk; finally destroys the process even when talk throws, and stderr goes
     * straight to the test output.
     */
    private fun <T> plugin(mode: String, talk: (Process) -> T): T {
        val pb = ProcessBuilder(File("stubs/age-plugin-yubikey").absolutePath, "--age-plugin=$mode")
        pb.environment()["AGE_YUBIKEY_STUB_CARD"] = card.path
        val p = pb.redirectError(ProcessBuilder.Redirect.INHERIT).start()
        try { return talk(p) } finally { p.destroy() }
    }

    private fun wrap(): List<Age.Stanza> = plugin("recipient-v1") {
        // The recipient string is Bech32 with hrp age1yubikey over the compressed form of the
        // card's point.
        val recipient = Bech32.encode("age1yubikey", PivP256.compress(point))
        AgePlugin.wrap(it.inputStream, it.outputStream, listOf(recipient), fileKey, ui).stanzas
    }

    @Test
    fun wrapThenUnwrapThroughThePluginGivesTheFileKey() {
        val stanzas = wrap()
        assertEquals(1, stanzas.size)
        // The tag read back from the wrapped stanzas is part of the identity, so unwrap can only
        // be built after wrap.
        val tag = AgePlugin.yubikeyTag(stanzas)!!
        fun unwrap(identity: String) = plugin("identity-v1") {
            AgePlugin.unwrap(it.inputStream, it.outputStream, identity, stanzas, ui)
        }
        assertContentEquals(fileKey, unwrap(AgePlugin.yubikeyIdentity(serial, 1, tag)).fileKey)

        // A serial one higher names a card the plugin does not have: unwrap reports errors and a
        // null file key instead of throwing.
        val wrong = unwrap(AgePlugin.yubikeyIdentity(serial + 1, 1, tag))
        assertNull(wrong.fileKey)
        assertTrue(wrong.errors.isNotEmpty())
    }

    @Test
    fun pivP256UnwrapOpensTheStanzaForItsKeyOnly() {
        val stanzas = wrap()
        // PivP256.unwrap hands the lambda the peer point to agree with; ECDH with the matching
        // private key must yield the file key.
        assertContentEquals(fileKey, PivP256.unwrap(stanzas, point) { ecdh(key, it) })
        val other = newKey()
        // A different key whose point was never a recipient gives null rather than an exception.
        assertNull(PivP256.unwrap(stanzas, uncompressed(other.public as ECPublicKey)) { ecdh(other, it) })
    }

    private fun newKey() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /**
     * Example: a scalar with its top bit set gives 33 bytes from toByteArray, and takeLast(32)
     * drops the sign byte; a 31-byte value gets one zero byte in front.
     */
    private fun fixed(n: BigInteger) = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    /**
     * SEC1 uncompressed encoding: 0x04, then x, then y, 65 bytes in all.
     */
    private fun uncompressed(k: ECPublicKey) = byteArrayOf(4) + fixed(k.w.affineX) + fixed(k.w.affineY)

    /** The card's ECDH, done by the JDK: the shared x coordinate with [peer] (65 bytes, 04 x y). */
    private fun ecdh(own: KeyPair, peer: ByteArray): ByteArray {
        val params = (own.public as ECPublicKey).params
        // The leading 04 byte is skipped; bytes 1..32 are x and 33..64 are y, both read as
        // unsigned.
        val spec = ECPublicKeySpec(ECPoint(BigInteger(1, peer.copyOfRange(1, 33)), BigInteger(1, peer.copyOfRange(33, 65))), params)
        return KeyAgreement.getInstance("ECDH").run {
            init(own.private)
            doPhase(KeyFactory.getInstance("EC").generatePublic(spec), true)
            generateSecret()
        }
    }
}
