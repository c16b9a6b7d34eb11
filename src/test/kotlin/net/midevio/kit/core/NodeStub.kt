/*
 * Starts node on a script under stubs/ with the given arguments and reads the script's first
 * stdout line as a JSON object, whose fields get() returns as strings. If that line is missing or
 * is not JSON, the process is stopped and the constructor throws IllegalStateException. close()
 * destroys the process and waits at most five seconds for it to end.
 */
package net.midevio.kit.core

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** A stand-in from stubs/ run under node; its first stdout line is JSON (url, port, keys). */
class NodeStub(script: String, vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("node", File("stubs/$script").absolutePath) + args)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val info: JsonObject = runCatching {
        // readLine blocks until the script prints its first line; null at end of stream fails the
        // !! and lands in getOrElse.
        kitJson.parseToJsonElement(process.inputStream.bufferedReader().readLine()!!).jsonObject
    }.getOrElse { close(); throw IllegalStateException("stubs/$script did not start", it) }

    /**
     * A missing key throws rather than returning null.
     */
    operator fun get(key: String): String = info[key]!!.jsonPrimitive.content

    override fun close() {
        process.destroy()
        // The wait is bounded so a process that ignores the signal cannot stall the test.
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
