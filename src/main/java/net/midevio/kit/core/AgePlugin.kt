package net.midevio.kit.core

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.Base64

/**
 * The client side of the age-plugin stdio protocol: the stanza exchange age uses
 * with an age-plugin-<name> binary over its stdin and stdout.
 *
 * A frame is a command line starting with "-> ", then its body in unpadded
 * standard base64 wrapped at 64 columns. The frame ends at the first line shorter
 * than 64 characters, which is an empty line when the body fills its last line.
 *
 * Requests the plugin makes of the user go through [Ui] below.
 */
object AgePlugin {

    class PluginException(message: String) : Exception(message)

    private val enc = Base64.getEncoder().withoutPadding()
    private val dec = Base64.getDecoder()

    // One frame at a time: a command line and the bytes that belong with it.
    private class Wire(fromPlugin: InputStream, private val out: OutputStream) {
        private val reader = BufferedReader(InputStreamReader(fromPlugin, Charsets.US_ASCII))

        fun send(cmd: String, args: List<String>, body: ByteArray) {
            val sb = StringBuilder("-> ").append((listOf(cmd) + args).joinToString(" ")).append('\n')
            val b64 = enc.encodeToString(body)
            var i = 0
            // Only full 64-character lines are written here, so the line after is always shorter.
            // A body that is a multiple of 48 bytes, including an empty one, ends with an empty
            // line.
            while (b64.length - i >= 64) { sb.append(b64, i, i + 64).append('\n'); i += 64 }
            sb.append(b64, i, b64.length).append('\n')
            out.write(sb.toString().toByteArray(Charsets.US_ASCII))
            out.flush()
        }

        fun ok()   = send("ok", emptyList(), ByteArray(0))
        private fun fail() = send("fail", emptyList(), ByteArray(0))

        fun receive(): Pair<List<String>, ByteArray> {
            val line = reader.readLine()
                ?: throw PluginException("the plugin stopped before it finished")
            if (!line.startsWith("-> ")) throw PluginException("the plugin sent something unreadable")
            // split always yields at least one element, so args[0] exists even for a bare "-> "
            // line.
            val args = line.removePrefix("-> ").split(" ")
            val body = ByteArrayOutputStream()
            while (true) {
                val l = reader.readLine() ?: throw PluginException("the plugin stopped mid-message")
                body.write(try { dec.decode(l) } catch (e: IllegalArgumentException) {
                    throw PluginException("the plugin sent something unreadable")
                })
                // The check comes after decoding, so the short line that ends the frame still adds
                // its bytes. An empty line adds none.
                if (l.length < 64) break          // a short line ends the frame
            }
            return args to body.toByteArray()
        }

        /**
         * Answer a request from the plugin through [ui], adding the text of an
         * error message to [errors]. Unknown requests get "unsupported".
         */
        fun answer(args: List<String>, body: ByteArray, ui: Ui, errors: MutableList<String>) {
            val text = String(body, Charsets.UTF_8)
            when (args[0]) {
                "msg" -> { ui.message(text); ok() }
                "error" -> { errors += text; ui.error(args.getOrNull(1) ?: "", text); ok() }
                "confirm" -> {
                    // The yes and no labels arrive base64-encoded as arguments, not in the body.
                    val yes = args.getOrNull(1)?.let { String(dec.decode(it), Charsets.UTF_8) }
                    val no  = args.getOrNull(2)?.let { String(dec.decode(it), Charsets.UTF_8) }
                    // Without a yes label the user is never asked and the plugin gets "fail".
                    val r = if (yes == null) null else ui.confirm(text, yes, no)
                    if (r == null) fail() else send("ok", listOf(if (r) "yes" else "no"), ByteArray(0))
                }
                "request-secret" -> {
                    val r = ui.requestSecret(text)
                    if (r == null) fail() else send("ok", emptyList(), r.toByteArray(Charsets.UTF_8))
                }
                "request-public" -> {
                    val r = ui.requestPublic(text)
                    if (r == null) fail() else send("ok", emptyList(), r.toByteArray(Charsets.UTF_8))
                }
                else -> send("unsupported", emptyList(), ByteArray(0))
            }
        }
    }

    /**
     * What a plugin may ask of the user. A null answer sends the plugin "fail".
     */
    interface Ui {
        fun message(text: String)
        /** Null means the plugin gets "fail"; so does a confirm without a yes label. */
        fun confirm(text: String, yes: String, no: String?): Boolean?
        fun requestSecret(prompt: String): String?
        fun requestPublic(prompt: String): String? = null
        /**
         * Error text is added to the caller's list whether or not this is overridden.
         */
        fun error(kind: String, text: String) {}
    }

    class Result(val fileKey: ByteArray?, val errors: List<String>)

    /**
     * Unwrap an age file key by offering [identity] and all [stanzas] to the plugin.
     *
     * Returns the 16-byte file key the plugin sends for stanza index 0, if any,
     * and the error messages it reported; other requests are answered through [ui].
     */
    fun unwrap(
        fromPlugin: InputStream, toPlugin: OutputStream,
        identity: String, stanzas: List<Age.Stanza>, ui: Ui,
    ): Result {
        /**
         * Every command is written before any reply is read, and replies are read only after
         * "done" is sent.
         */
        val wire = Wire(fromPlugin, toPlugin)
        wire.send("add-identity", listOf(identity), ByteArray(0))
        /**
         * Each stanza is offered as file index 0, the only index whose key is kept.
         */
        for (s in stanzas) wire.send("recipient-stanza", listOf("0", s.tag) + s.args, s.body)
        wire.send("done", emptyList(), ByteArray(0))

        var fileKey: ByteArray? = null
        val errors = ArrayList<String>()
        while (true) {
            val (args, body) = wire.receive()
            when (args[0]) {
                "file-key" -> {
                    // A key for another file index or of the wrong size is dropped but still
                    // acknowledged, so the plugin goes on. A later key for index 0 replaces an
                    // earlier one.
                    if (args.getOrNull(1) == "0" && body.size == 16) fileKey = body
                    wire.ok()
                }
                "done" -> return Result(fileKey, errors)
                else -> wire.answer(args, body, ui, errors)
            }
        }
    }

    class Wrapped(val stanzas: List<Age.Stanza>, val errors: List<String>)

    /**
     * Wrap [fileKey] for [recipients], all of which belong to the plugin.
     *
     * The stanzas the plugin returns for file index 0 come back in order. If the
     * plugin reported any error, no stanzas are returned, only the errors.
     */
    fun wrap(
        fromPlugin: InputStream, toPlugin: OutputStream,
        recipients: List<String>, fileKey: ByteArray, ui: Ui,
    ): Wrapped {
        /**
         * Checked before anything is written, so a wrong-sized key sends nothing to the plugin.
         */
        require(fileKey.size == 16) { "an age file key is 16 bytes" }
        val wire = Wire(fromPlugin, toPlugin)
        for (r in recipients) wire.send("add-recipient", listOf(r), ByteArray(0))
        wire.send("wrap-file-key", emptyList(), fileKey)
        wire.send("done", emptyList(), ByteArray(0))

        val stanzas = ArrayList<Age.Stanza>()
        val errors = ArrayList<String>()
        while (true) {
            val (args, body) = wire.receive()
            when (args[0]) {
                "recipient-stanza" -> {
                    // args[1] is the file index and args[2] the stanza tag. A stanza without a tag
                    // is dropped but still acknowledged.
                    if (args.getOrNull(1) == "0" && args.size >= 3) {
                        stanzas += Age.Stanza(args[2], args.drop(3), body)
                    }
                    wire.ok()
                }
                "done" -> return Wrapped(if (errors.isEmpty()) stanzas else emptyList(), errors)
                // Labels are acknowledged and otherwise ignored.
                "labels" -> wire.ok()
                else -> wire.answer(args, body, ui, errors)
            }
        }
    }

    // --- YubiKey ------------------------------------------------------------

    /**
     * The identity age hands to age-plugin-yubikey: the low 32 bits of the serial
     * little-endian, a slot byte of 0x81 plus the retired slot number, and the
     * 4-byte tag, bech32-encoded under the plugin's HRP and upper-cased.
     */
    fun yubikeyIdentity(serial: Long, slot: Int, tag: ByteArray): String {
        require(slot in 1..20) { "a YubiKey retired slot is 1-20" }
        require(tag.size == 4) { "a piv-p256 tag is 4 bytes" }
        val data = ByteArray(4 + 1 + 4)
        // Little-endian, and bits above 32 are dropped: serial 0x01020304 gives 04 03 02 01.
        for (i in 0 until 4) data[i] = (serial ushr (8 * i)).toByte()
        // Slot 1 gives 0x82 and slot 20 gives 0x95, so the value fits in one byte.
        data[4] = (0x81 + slot).toByte()
        tag.copyInto(data, 5)
        return Bech32.encode("age-plugin-yubikey-", data).uppercase()
    }

    /**
     * The tag of the first piv-p256 stanza with two arguments. Returns null if
     * there is none or its first argument is not a base64 4-byte tag.
     */
    fun yubikeyTag(stanzas: List<Age.Stanza>): ByteArray? {
        val s = stanzas.firstOrNull { it.tag == PivP256.STANZA && it.args.size == 2 } ?: return null
        // A malformed tag yields null rather than an exception.
        val tag = runCatching { dec.decode(s.args[0]) }.getOrNull() ?: return null
        return if (tag.size == 4) tag else null
    }
}
