/*
 * Runs ReconnectingSocket against a MockWebServer that accepts two websocket upgrades. The first
 * session sends "one", a heartbeat frame and "two" and then closes with 1012; the second sends
 * "three". Collecting frames until "three" shows the heartbeat is dropped, the socket reconnects
 * after the close, and send() reaches the server.
 */
package net.midevio.kit.core

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Test

class ReconnectingSocketTest {
    @Test
    fun framesDropHeartbeatsReconnectAfterCloseAndSendReachesServer() = runBlocking {
        // Counts opens so the listener can tell the first session from the second.
        val sessions = AtomicInteger()
        val received = LinkedBlockingQueue<String>()
        val server = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (sessions.incrementAndGet() == 1) {
                    webSocket.send("one")
                    webSocket.send("""{"type":"heartbeat"}""")
                    webSocket.send("two")
                    webSocket.close(1012, "restart")
                } else {
                    webSocket.send("three")
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) { received += text }
            // Answering the close completes the close handshake on the server side.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        }
        MockWebServer().use { mws ->
            repeat(2) { mws.enqueue(MockResponse.Builder().webSocketUpgrade(server).build()) }
            mws.start()
            // The URL is given as a lambda, called again on each connect.
            val socket = ReconnectingSocket(OkHttpClient(), { mws.url("/events").toString() })
            val got = mutableListOf<String>()
            withTimeout(15_000) {
                socket.frames().first { text ->
                    got += text
                    // Sends while the second session is open; send must report true.
                    if (text == "three") assertTrue(socket.send("hello"))
                    text == "three"
                }
            }
            assertEquals(listOf("one", "two", "three"), got)
            // Exactly two sessions: one reconnect, none extra.
            assertEquals(2, sessions.get())
            // Waits up to 5 s for the server to receive the sent text.
            assertEquals("hello", received.poll(5, TimeUnit.SECONDS))
        }
    }
}
