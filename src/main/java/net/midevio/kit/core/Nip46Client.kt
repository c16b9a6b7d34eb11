/*
 * Runs the client side of a remote-signing session over relay WebSockets. It builds a connect URI
 * that carries a random secret, opens one socket per relay and subscribes to signed events
 * addressed to its own key. Incoming events are verified, decrypted and routed either to the
 * waiter of a pending request, matched by request id, or, for the first reply that echoes the
 * secret, used to record the signer's key. Call start before awaitPairing or request, and call
 * close to stop reconnects and cancel waiters.
 */
package net.midevio.kit.core

import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.*
import kotlinx.serialization.json.*
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * A NIP-46 client-initiated session (`nostrconnect://`) that opens its own relay sockets,
 * from [newPairing] -> [start].
 *
 * Requests are encrypted with NIP-44; replies are decrypted with NIP-04 or NIP-44 depending
 * on their format.
 */
class Nip46Client(
    private val http: OkHttpClient,
    val pairing: Nip46Pairing,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Raw client key bytes, used to sign events and to derive keys for both ciphers.
    private val secret = pairing.clientSecret.hexToBytes()
    val clientPubkey: String = Secp256k1.xOnlyPublicKey(secret).toHex()

    // Written on a socket listener thread when the pairing reply arrives and read by callers,
    // hence volatile; it stays null until then unless the pairing already carried a signer key.
    @Volatile var remotePubkey: String? = pairing.remotePubkey
        private set

    /** The secret put into the connect URI; the signer echoes it back as its connect result. */
    private val connectSecret: String = ByteArray(8).also { SecureRandom().nextBytes(it) }.toHex()
    // Completed at most once, with the signer pubkey, from onRelayMessage.
    private val connected = CompletableDeferred<String>()

    // Waiters keyed by request id; onRelayMessage removes an entry on its first reply, so later
    // replies with that id are ignored.
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()
    // Event ids already handled, so an event delivered by several relays is processed once.
    private val seen = ConcurrentHashMap.newKeySet<String>()
    // The current socket for each relay URL; retry compares against it by identity.
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    private val reconnect = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "nip46-reconnect").apply { isDaemon = true }
    }
    // One subscription id shared by every relay and every reconnect.
    private val subId = "seq1-" + ByteArray(4).also { SecureRandom().nextBytes(it) }.toHex()
    // Fixed at construction, so reconnects keep the same filter: openedAt 1000 gives since 970.
    private val openedAt = clock()
    @Volatile private var closed = false

    // With relays a and b this yields "relay=a&relay=b", followed by the secret, perms and name.
    fun connectUri(appName: String = "SEQ1", perms: String = "sign_event:27235,get_public_key"): String =
        buildString {
            append("nostrconnect://").append(clientPubkey)
            append("?").append(pairing.relays.joinToString("&") { "relay=${enc(it)}" })
            append("&secret=").append(connectSecret)
            append("&perms=").append(enc(perms))
            append("&name=").append(enc(appName))
        }

    // Returns this so it can be chained after construction.
    fun start(): Nip46Client {
        for (relay in pairing.relays) open(relay)
        return this
    }

    // Does nothing after close, which also stops pending reconnects from reopening sockets.
    private fun open(relay: String) {
        if (closed) return
        val ws = http.newWebSocket(Request.Builder().url(relay).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val filter = buildJsonObject {
                    put("kinds", buildJsonArray { add(NIP46_KIND) })
                    put("#p", buildJsonArray { add(clientPubkey) })
                    // Include events from shortly before the session opened.
                    put("since", openedAt - 30)
                }
                webSocket.send(buildJsonArray { add("REQ"); add(subId); add(filter) }.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) = onRelayMessage(text)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                retry(relay, webSocket)

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                retry(relay, webSocket)
        })
        sockets[relay] = ws
    }

    private fun retry(relay: String, ws: WebSocket) {
        // Ignore the failure from a socket this relay has already replaced.
        if (closed || sockets[relay] !== ws) return
        sockets.remove(relay)
        reconnect.schedule({ open(relay) }, 3, TimeUnit.SECONDS)
    }

    private fun onRelayMessage(text: String) {
        // Frames that are not arrays, or not EVENT frames with an object payload, are dropped
        // silently.
        val arr = runCatching { json.parseToJsonElement(text).jsonArray }.getOrNull() ?: return
        if (arr.getOrNull(0)?.jsonPrimitive?.contentOrNull != "EVENT") return
        val ev = arr.getOrNull(2)?.let { runCatching { it.jsonObject }.getOrNull() } ?: return

        val id = ev["id"]?.jsonPrimitive?.contentOrNull ?: return
        if (!seen.add(id)) return

        val pubkey = ev["pubkey"]?.jsonPrimitive?.contentOrNull ?: return
        val kind = ev["kind"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: return
        val content = ev["content"]?.jsonPrimitive?.contentOrNull ?: return
        val tags = ev["tags"]?.let { runCatching { it.jsonArray }.getOrNull() } ?: return
        val createdAt = ev["created_at"]?.jsonPrimitive?.long ?: return
        val sig = ev["sig"]?.jsonPrimitive?.contentOrNull ?: return
        // Only events of the session kind whose id and signature verify go further.
        if (kind != NIP46_KIND || !NostrEvents.verify(pubkey, createdAt, kind, tags, content, id, sig)) return
        val known = remotePubkey
        if (known != null && pubkey != known) return  // only our paired signer

        // Replies may use either cipher. Any decryption or JSON failure drops the event.
        val plain = runCatching { decrypt(content, pubkey) }.getOrNull() ?: return
        val body = runCatching { json.parseToJsonElement(plain).jsonObject }.getOrNull() ?: return
        val result = body["result"]?.jsonPrimitive?.contentOrNull
        val waiter = body["id"]?.jsonPrimitive?.contentOrNull?.let { pending.remove(it) }
        when {
            waiter != null -> waiter.complete(body)
            // Accepted only while no signer is known, and only if the result equals the secret
            // from the connect URI.
            known == null && result == connectSecret -> {
                // The signer's connect reply carries our secret.
                remotePubkey = pubkey
                connected.complete(pubkey)
            }
            else -> Unit
        }
    }

    // NIP-04 payloads contain "?iv=", so that marker picks the older scheme and anything else is
    // treated as NIP-44.
    private fun decrypt(content: String, peer: String): String =
        if (content.contains("?iv=")) Nip04.decrypt(content, secret, peer.hexToBytes())
        else Nip44.decrypt(content, Nip44.conversationKey(secret, peer.hexToBytes()))

    /** Waits for the signer to connect, returning its pubkey, or null once [timeoutMs] has passed. */
    suspend fun awaitPairing(timeoutMs: Long): String? {
        // Returns at once when already paired, including pairings restored with a signer key.
        remotePubkey?.let { return it }
        return withTimeoutOrNull(timeoutMs) { connected.await() }
    }

    // Encrypts the JSON-RPC body for the signer, signs it as an event tagged with the signer key,
    // and returns the result string. Throws if not paired, on a timeout, or when an error comes
    // back.
    suspend fun request(method: String, params: List<String>, timeoutMs: Long = 120_000): String {
        val remote = remotePubkey ?: throw Nip46Exception("not paired with a signer")
        val reqId = ByteArray(8).also { SecureRandom().nextBytes(it) }.toHex()
        val body = buildJsonObject {
            put("id", reqId)
            put("method", method)
            put("params", JsonArray(params.map(::JsonPrimitive)))
        }.toString()

        val content = Nip44.encrypt(body, Nip44.conversationKey(secret, remote.hexToBytes()))
        val tags = JsonArray(listOf(JsonArray(listOf(JsonPrimitive("p"), JsonPrimitive(remote)))))
        val event = NostrEvents.sign(secret, clock(), NIP46_KIND, tags, content)

        val waiter = CompletableDeferred<JsonObject>()
        // Registered before the first send so that a fast reply still finds its waiter.
        pending[reqId] = waiter
        val frame = """["EVENT",$event]"""
        val answer = withTimeout(timeoutMs) {
            // Resend until the signer answers; the first reply removes the waiter above.
            while (true) {
                // Goes to every open socket; if none are open, that round sends nothing.
                for (ws in sockets.values) ws.send(frame)
                if (waiter.isCompleted) break
                kotlinx.coroutines.delay(2_000)
            }
            waiter.await()
        }

        val error = answer["error"]?.jsonPrimitive?.contentOrNull
        val result = answer["result"]?.jsonPrimitive?.contentOrNull
        // An `auth_url` result is passed through even when an error is set.
        if (!error.isNullOrEmpty() && result != "auth_url") throw Nip46Exception("Amber: $error")
        return result ?: throw Nip46Exception("Amber returned no result for $method")
    }

    /** Asks the signer for the user pubkey and normalises it. */
    suspend fun getPublicKey(): String = normalisePubkey(request("get_public_key", emptyList()))

    // Marks the client closed first so that retry callbacks from the sockets being closed schedule
    // nothing.
    fun close() {
        closed = true
        sockets.values.forEach { runCatching { it.close(1000, "done") } }
        sockets.clear()
        reconnect.shutdownNow()
        // Suspended request calls then fail with cancellation.
        pending.values.forEach { it.cancel() }
    }

    /** A copy of the pairing with the signer and user pubkeys filled in. */
    fun paired(userPubkey: String): Nip46Pairing =
        pairing.copy(remotePubkey = remotePubkey, userPubkey = userPubkey)

    // URLEncoder uses form encoding, where a space becomes "+", so "My App" is turned into
    // "My%20App".
    private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    companion object {
        val DEFAULT_RELAYS = listOf("wss://relay.nip46.com", "wss://relay.primal.net")

        // Creates a fresh random client key with no signer or user key set yet.
        fun newPairing(relays: List<String> = DEFAULT_RELAYS): Nip46Pairing =
            Nip46Pairing(clientSecret = Secp256k1.randomSecret().toHex(), relays = relays)
    }
}
