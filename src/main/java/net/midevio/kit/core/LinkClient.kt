package net.midevio.kit.core

import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * seq1-kit session/linking client.
 *
 * - `approve` authorizes a device enrolment with the scanned QR payload
 *   `{device_pubkey,secret,exp}`;
 * - `ticket` requests a server-minted QR ticket to render;
 * - `claim` is mobile RECEIVER mode — returns the root SessionToken and
 *   verifies the **host-identity proof**;
 * - `enrol` exchanges a root token for a linked session;
 * - `devices`/`revoke` manage the Linked Devices list.
 *
 * Any identity-relevant failure throws [LinkException]; a pending claim is
 * [ClaimResult.Pending], not a throw (transient).
 */
class LinkClient(
    private val baseUrl: String,
    private val http: OkHttpClient,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * One JSON call; when [signer] is given a NIP-98 Authorization header is
     * signed for it (null = unauthenticated). Returns status + parsed JSON
     * object (or null).
     */
    private suspend fun call(
        path: String,
        method: String,
        body: JsonElement?,
        signer: NostrSigner?,
        headers: Map<String, String> = emptyMap(),
    ): Pair<Int, JsonObject?> {
        val full = baseUrl.trimEnd('/') + path
        // Signed before switching to the IO dispatcher, over the full URL including any query
        // string. The 8 random bytes (16 hex characters) keep two identical calls in the same
        // second from producing identical events.
        val auth = signer?.let { s ->
            val ev = Nip98.unsignedEvent(
                s.pubkey, full, method, clock(),
                ByteArray(8).also { SecureRandom().nextBytes(it) }.toHex(),
            )
            Nip98.authorizationHeader(s.signEvent(ev))
        }
        return withContext(Dispatchers.IO) {
            val b = Request.Builder().url(full.toHttpUrl())
            auth?.let { b.header("Authorization", it) }
            headers.forEach { (k, v) -> b.header(k, v) }
            if (method == "GET") {
                b.get()
            } else {
                // A null body on a non-GET call is sent as "{}", so POSTs always carry a JSON
                // object.
                val payload = (body ?: buildJsonObject { }).toString()
                b.method(method, payload.toRequestBody(jsonMediaType))
            }
            http.newCall(b.build()).execute().use { r ->
                val text = r.body.string()
                // A non-JSON or non-object body becomes null instead of throwing; callers then
                // report it through fail() as "http_<code>".
                val obj = runCatching { kitJson.parseToJsonElement(text).jsonObject }.getOrNull()
                r.code to obj
            }
        }
    }

    private fun fail(code: Int, o: JsonObject?): Nothing {
        // The server's "error" string wins. Without one the message is derived from the status,
        // e.g. 503 gives "http_503".
        val m = o?.get("error")?.jsonPrimitive?.content ?: "http_$code"
        throw LinkException(m, code)
    }

    /**
     * Reads the session token and host from a link response and checks the
     * host-identity proof, against [expectHost] when given.
     */
    private fun linkResult(obj: JsonObject, expectHost: String?): LinkResult {
        val token = SessionToken(
            obj["token"]!!.jsonPrimitive.content,
            obj["pubkey"]!!.jsonPrimitive.content,
            obj["issued_at"]!!.jsonPrimitive.long,
            obj["expires_at"]!!.jsonPrimitive.long,
        )
        // A missing "host" object decodes from an empty object, so a response without a host ends
        // in host_key_missing rather than a parse error.
        val host = kitJson.decodeFromJsonElement(
            LinkHost.serializer(), obj["host"] ?: buildJsonObject { },
        )
        // These identity failures carry code 200 because the HTTP call itself succeeded.
        val hostPk = host.pubkey ?: throw LinkException("host_key_missing", 200)
        // The pin is checked before the proof, so a correctly signed proof from a different host
        // is still rejected.
        if (expectHost != null && expectHost != hostPk) {
            throw LinkException("host_mismatch", 200)
        }
        val proof = obj["host_proof"] as? JsonObject
            ?: throw LinkException("host_proof_missing", 200)
        // The proof content binds the host key to this token, e.g. pubkey "abc" issued_at 1000
        // must give exactly "seq1-link:abc:1000".
        if (!verifyProof(proof, hostPk, "seq1-link:${token.pubkey}:${token.issued_at}")) {
            throw LinkException("host_proof_invalid", 200)
        }
        return LinkResult(token, host)
    }

    /**
     * HOST MODE — the signed-in scanner authorizes a device from its scanned
     * QR payload.
     */
    suspend fun approve(approver: NostrSigner, qr: LinkQr.Device) {
        val payload = buildJsonObject {
            put("device_pubkey", qr.devicePubkey)
            put("secret", qr.secret)
            put("exp", qr.exp)
            qr.name?.let { put("name", it) }
            qr.kind?.let { put("kind", it) }
        }
        val (code, obj) = call("/api/v1/link/approve", "POST", payload, approver)
        // On success the response body is ignored, so a null body is accepted here.
        if (code != 200) fail(code, obj)
    }

    /**
     * HOST MODE — request a server-minted ticket to render as QR.
     */
    suspend fun ticket(creator: NostrSigner, publicUrl: String = baseUrl): LinkQr.Ticket {
        val (code, obj) = call("/api/v1/link/ticket", "POST", null, creator)
        // The QR's host key comes from the response, while the URL comes from publicUrl, which
        // defaults to baseUrl.
        if (code != 200 || obj == null) fail(code, obj)
        return LinkQr.Ticket(
            obj["host"]!!.jsonObject["pubkey"]!!.jsonPrimitive.content,
            publicUrl.trimEnd('/'),
            obj["secret"]!!.jsonPrimitive.content,
            obj["exp"]!!.jsonPrimitive.long,
        )
    }

    /**
     * RECEIVER MODE — NIP-98 signs the scanned secret; returns
     * [ClaimResult.Pending] while the host has not approved yet. Verifies the
     * host-identity proof, against [expectHost] when given.
     */
    suspend fun claim(
        key: NostrSigner,
        secret: String,
        name: String?,
        kind: String?,
        deviceId: String?,
        expectHost: String? = null,
    ): ClaimResult {
        val payload = buildJsonObject {
            put("secret", secret)
            name?.let { put("name", it) }
            kind?.let { put("kind", it) }
            deviceId?.let { put("device_id", it) }
        }
        val (code, obj) = call("/api/auth/link/claim", "POST", payload, key)
        // Only a 404 with error "unknown_secret" means "not approved yet"; any other 404 throws.
        if (code == 404 && obj?.get("error")?.jsonPrimitive?.content == "unknown_secret") {
            return ClaimResult.Pending
        }
        if (code != 200 || obj == null) fail(code, obj)
        return ClaimResult.Linked(linkResult(obj, expectHost))
    }

    /** RECEIVER MODE — root-token enrolment. */
    suspend fun enrol(rootToken: String, key: NostrSigner, name: String?, kind: String?, deviceId: String?): LinkResult {
        val payload = buildJsonObject {
            name?.let { put("name", it) }
            kind?.let { put("kind", it) }
            deviceId?.let { put("device_id", it) }
        }
        val (code, obj) = call(
            "/api/auth/link/enrol", "POST", payload, key,
            mapOf(SESSION_TOKEN_HEADER to rootToken),
        )
        if (code != 200 || obj == null) fail(code, obj)
        // With no pin, the proof is checked against the host key the same response reports.
        return linkResult(obj, null)
    }

    /** LINKED DEVICES — the user's devices. */
    suspend fun devices(token: String, all: Boolean = false): LinkedDevices {
        val qs = if (all) "?all=1" else ""
        val (code, obj) = call("/api/v1/link/devices$qs", "GET", null, null, mapOf(SESSION_TOKEN_HEADER to token))
        if (code != 200 || obj == null) fail(code, obj)
        return kitJson.decodeFromJsonElement(LinkedDevices.serializer(), obj)
    }

    /** LINKED DEVICES — revoke a linked device. */
    suspend fun revoke(token: String, pubkey: String) {
        val (code, obj) = call(
            "/api/v1/link/devices/$pubkey/revoke", "POST", null, null,
            mapOf(SESSION_TOKEN_HEADER to token),
        )
        // Like approve, a 200 with an unparseable body still counts as success.
        if (code != 200) fail(code, obj)
    }

    /** Host-proof probe. True only when the endpoint answers 200 with a
     * host-identity proof over a fresh challenge that verifies and is signed
     * by [pinnedHostPubkey]; any other status returns false, transport
     * errors propagate. */
    suspend fun verifyHost(pinnedHostPubkey: String): Boolean {
        // A fresh 32-byte challenge (64 hex characters) per probe, so a proof captured from an
        // earlier probe cannot match.
        val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }.toHex()
        val (code, obj) = call("/api/auth/host?challenge=$nonce", "GET", null, null)
        // Non-200 statuses return false here instead of throwing, unlike the link calls.
        if (code != 200 || obj == null) return false
        val proof = obj["proof"] as? JsonObject ?: return false
        return verifyProof(proof, pinnedHostPubkey, "seq1-host-proof:$nonce")
    }

    companion object {
        /** Host-identity proof verification; any parse or verify error counts as a failed proof. */
        fun verifyProof(ev: JsonObject, hostPubkey: String, content: String): Boolean =
            runCatching {
                val p = ev["pubkey"]!!.jsonPrimitive.content
                val k = ev["kind"]!!.jsonPrimitive.content.toInt()
                val c = ev["content"]!!.jsonPrimitive.content
                // The cheap field comparisons run before the signature check. Any missing field or
                // a non-numeric kind throws inside runCatching and yields false.
                if (p != hostPubkey || k != HOST_PROOF_KIND || c != content) return@runCatching false
                NostrEvents.verify(
                    p,
                    ev["created_at"]!!.jsonPrimitive.long,
                    k,
                    (ev["tags"] ?: JsonArray(emptyList())).jsonArray,
                    c,
                    ev["id"]!!.jsonPrimitive.content,
                    ev["sig"]!!.jsonPrimitive.content,
                )
            }.getOrDefault(false)
    }
}
