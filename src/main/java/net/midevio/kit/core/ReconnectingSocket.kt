package net.midevio.kit.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okio.ByteString

/**
 * The reconnect loop with [BackoffPolicy] delays. [frames] is the
 * inbound stream; it ends only when its collector is cancelled. The retry
 * counter resets on a successful open.
 */
class ReconnectingSocket(
    private val http: OkHttpClient,
    private val connectUrl: suspend () -> String,
    private val policy: BackoffPolicy = BackoffPolicy.STATE,
) {
    private val socket = AtomicReference<WebSocket?>(null)
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    fun frames(
        onAlive: () -> Unit = {},
        onOpen: (WebSocket) -> Unit = {},
        onClose: (Int) -> Unit = {},
    ): Flow<String> = channelFlow {
        var failures = 0
        try {
            while (isActive) {
                // Any other exception is treated as a close with code -2 and retried.
                val code = try {
                    runSocket(
                        http, connectUrl(),
                        onOpen = { ws ->
                            socket.set(ws)
                            _connected.value = true
                            failures = 0
                            onOpen(ws)
                        },
                        onText = { text ->
                            onAlive()
                            if (!text.isHeartbeat()) trySend(text)
                        },
                    )
                } catch (e: CancellationException) {
                    // Cancellation must propagate so that cancelling the collector ends the loop,
                    // instead of being counted as a failure and retried.
                    throw e
                } catch (e: Exception) { -2 }
                // Cleared before onClose runs, so send() called from onClose returns false.
                socket.set(null)
                _connected.value = false
                onClose(code)
                // The pre-increment count is passed, so the first retry after a session that
                // opened gets failures 0, then 1, 2 and so on.
                delay(policy.delayFor(code, failures++))
            }
        } finally {
            // Also runs on cancellation in the middle of a session.
            socket.set(null)
            _connected.value = false
        }
    }

    /** Sends on the current session only. */
    fun send(text: String): Boolean = socket.get()?.send(text) ?: false

    /** Sends a binary frame on the current session. */
    fun sendBinary(bytes: ByteArray): Boolean =
        socket.get()?.send(ByteString.of(*bytes)) ?: false

    /** Force teardown of the live link; the loop reconnects after backoff. */
    fun resync(reason: String = "resync") { socket.get()?.close(1000, reason) }
}
