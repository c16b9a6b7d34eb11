package net.midevio.kit.core

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Base64

/**
 * Client side of the age plugin protocol, and offline helpers for
 * age-plugin-yubikey identities.
 *
 * A message is a line "-> " with the command and its arguments, then the
 * body as unpadded Base64 in lines of 64 characters; a shorter line (possibly
 * empty) ends it.
 */
object AgePlugin {
    class PluginException(message: String) : Exception(message)

    /** How a plugin reaches the user during a session. */
    interface Ui {
        /** A line of information for the user. */
        fun message(text: String)
        /** A yes/no question; [no] may be null. Returns null to decline to
         *  answer. */
        fun confirm(text: String, yes: String, no: String?): Boolean?
        /** A secret the user types, such as a PIN. Null means declined. */
        fun requestSecret(prompt: String): String?
        /** A value that is not secret, typed by the user. Null means
         *  declined. */
        fun requestPublic(prompt: String): String? = null
        /** An error the plugin reported, with its kind. */
        fun error(kind: String, text: String) = Unit
    }

    class Result(
        /** The 16-byte file key the plugin returned for file 0, or null. */
        val fileKey: ByteArray?,
        val errors: List<String>,
    )

    /** Body lines are wrapped at 64 columns. */
    private const val WRAP = 64

    private val enc = Base64.getEncoder().withoutPadding()
    private val dec = Base64.getDecoder()

    /**
     * Has the plugin unwrap [stanzas] under [identity] ([fromPlugin]/[toPlugin]
     * are the plugin process's stdout/stdin). [Ui] answers whatever the
     * plugin asks of the user.
     */
    fun unwrap(
        fromPlugin: InputStream,
        toPlugin: OutputStream,
        identity: String,
        stanzas: List<Age.Stanza>,
        ui: Ui,
    ): Result {
        unwrapSend(toPlugin, "add-identity", listOf(identity), ByteArray(0))
        // recipient-stanza's arguments are the file index (always 0 here),
        // the tag, then the stanza's own arguments.
        for (s in stanzas) {
            unwrapSend(toPlugin, "recipient-stanza", listOf("0", s.tag) + s.args, s.body)
        }
        unwrapSend(toPlugin, "done", emptyList(), ByteArray(0))

        // Replies are read only after the whole first phase, from add-identity to done, has been
        // written.
        val reader = fromPlugin.bufferedReader(Charsets.US_ASCII)
        var fileKey: ByteArray? = null
        val errors = ArrayList<String>()
        while (true) {
            val (verb, body) = unwrapReceive(reader)
            val arg0 = verb.getOrNull(1)
            val text = String(body, Charsets.UTF_8)
            // Every message except done gets exactly one reply, and unknown commands get
            // "unsupported", so the plugin is never left waiting.
            when (verb.getOrNull(0)) {
                "done" -> break
                "file-key" -> {
                    // Only a 16-byte key for file 0 is taken; every file-key
                    // is acknowledged.
                    if (arg0 == "0" && body.size == 16) fileKey = body
                    unwrapSend(toPlugin, "ok", emptyList(), ByteArray(0))
                }
                "msg" -> {
                    ui.message(text)
                    unwrapSend(toPlugin, "ok", emptyList(), ByteArray(0))
                }
                "error" -> {
                    errors.add(text)
                    ui.error(arg0.orEmpty(), text)
                    unwrapSend(toPlugin, "ok", emptyList(), ByteArray(0))
                }
                "confirm" -> {
                    // The yes and no labels arrive as Base64 arguments, while the prompt is in the
                    // body.
                    val yes = arg0?.let { String(dec.decode(it), Charsets.UTF_8) }
                    val no = verb.getOrNull(2)?.let { String(dec.decode(it), Charsets.UTF_8) }
                    // yes is required; without it there is nothing to answer.
                    val ok = yes?.let { ui.confirm(text, it, no) }
                    // A null from the user, or a missing yes label, becomes "fail" rather than a
                    // guessed answer.
                    if (ok != null) unwrapSend(toPlugin, "ok", listOf(if (ok) "yes" else "no"), ByteArray(0))
                    else unwrapSend(toPlugin, "fail", emptyList(), ByteArray(0))
                }
                "request-secret" -> {
                    val v = ui.requestSecret(text)
                    if (v != null) unwrapSend(toPlugin, "ok", emptyList(), v.toByteArray(Charsets.UTF_8))
                    else unwrapSend(toPlugin, "fail", emptyList(), ByteArray(0))
                }
                "request-public" -> {
                    val v = ui.requestPublic(text)
                    if (v != null) unwrapSend(toPlugin, "ok", emptyList(), v.toByteArray(Charsets.UTF_8))
                    else unwrapSend(toPlugin, "fail", emptyList(), ByteArray(0))
                }
                else -> unwrapSend(toPlugin, "unsupported", emptyList(), ByteArray(0))
            }
        }
        // The file key stays null when no 16-byte key for file 0 arrived, and any errors are kept
        // either way.
        return Result(fileKey, errors)
    }

    private fun unwrapSend(out: OutputStream, cmd: String, args: List<String>, body: ByteArray) {
        val b64 = enc.encodeToString(body)
        val sb = StringBuilder().append("-> ").append((listOf(cmd) + args).joinToString(" ")).append('\n')
        var i = 0
        // When the Base64 length is a multiple of 64, including an empty body, an empty line
        // follows to end the message. For example, an empty body gives "-> done" and then a blank
        // line.
        while (b64.length - i >= WRAP) { sb.append(b64, i, i + WRAP).append('\n'); i += WRAP }
        sb.append(b64, i, b64.length).append('\n')
        // Flushing sends each message before the next read, which waits on the plugin's reply.
        out.write(sb.toString().toByteArray(Charsets.US_ASCII)); out.flush()
    }

    /** One message: (command then arguments, body). A body line of exactly 64
     *  characters does not end it; only a shorter one, or an empty one, does. */
    private fun unwrapReceive(reader: BufferedReader): Pair<List<String>, ByteArray> {
        val head = reader.readLine() ?: throw PluginException("the plugin stopped before it finished")
        if (!head.startsWith("-> ")) throw PluginException("the plugin sent something unreadable")
        val parts = head.removePrefix("-> ").split(" ")
        val body = ByteArrayOutputStream()
        while (true) {
            val l = reader.readLine() ?: throw PluginException("the plugin stopped mid-message")
            // Each line is decoded on its own. This works because 64 unpadded characters are
            // exactly 48 bytes, and the decoder does not require padding on the short last line.
            body.write(try { dec.decode(l) } catch (e: IllegalArgumentException) { throw PluginException("the plugin sent something unreadable") })
            if (l.length < WRAP) break
        }
        return parts to body.toByteArray()
    }

    // ------------------------------------------------------------------
    // YubiKey helpers.
    // ------------------------------------------------------------------

    /**
     * The tag of the first piv-p256 stanza in [stanzas] that has two
     * arguments: its first argument, Base64-decoded. Null where there is no
     * such stanza, or the argument does not decode to exactly 4 bytes.
     */
    fun yubikeyTag(stanzas: List<Age.Stanza>): ByteArray? {
        val stanza = stanzas.firstOrNull { it.tag == "piv-p256" && it.args.size == 2 } ?: return null
        // A malformed Base64 argument yields null instead of throwing.
        return runCatching { dec.decode(stanza.args[0]) }.getOrNull()?.takeIf { it.size == 4 }
    }

    /**
     * The age-plugin-yubikey identity, in upper case, for the YubiKey with
     * [serial], its retired [slot] (1-20) and the piv-p256 [tag].
     */
    fun yubikeyIdentity(serial: Long, slot: Int, tag: ByteArray): String {
        require(slot in 1..20) { "a YubiKey retired slot is 1-20" }
        require(tag.size == 4) { "a piv-p256 tag is 4 bytes" }
        // The low 4 serial bytes, least significant first, then 0x81 + slot,
        // then the four tag bytes.
        val data = ByteArray(9)
        // Higher serial bytes are dropped. For example, serial 0x01020304 gives 04 03 02 01.
        for (i in 0..3) data[i] = (serial ushr (8 * i)).toByte()
        // Slots 1 to 20 give bytes 0x82 to 0x95, so this always fits in one byte.
        data[4] = (0x81 + slot).toByte()
        tag.copyInto(data, 5)
        return Bech32.encode("age-plugin-yubikey-", data).uppercase()
    }
}
