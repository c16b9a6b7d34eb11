package net.midevio.kit.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Opens one websocket session on [url] and suspends until it ends. Returns the close code, or -1
 * when the connection failed. Cancelling closes the socket after what was sent.
 */
suspend fun runSocket(
    http: OkHttpClient,
    url: String,
    onOpen: (WebSocket) -> Unit,
    onText: (String) -> Unit,
): Int {
    val done = CompletableDeferred<Int>()
    val ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = onOpen(webSocket)
        override fun onMessage(webSocket: WebSocket, text: String) = onText(text)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            done.complete(code)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { done.complete(code) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { done.complete(-1) }
    })
    return try { done.await() } finally { if (!done.isCompleted) ws.close(1000, null) }
}

/** A keep-alive frame: blank, `ping`/`pong`, or a JSON object of `type` heartbeat or ping. */
fun String.isHeartbeat(): Boolean {
    val t = trim()
    if (t.isEmpty() || t == "ping" || t == "pong") return true
    val type = runCatching { kitJson.parseToJsonElement(t).jsonObject["type"]?.jsonPrimitive?.content }.getOrNull()
    return type == "heartbeat" || type == "ping"
}
