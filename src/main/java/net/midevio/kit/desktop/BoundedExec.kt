package net.midevio.kit.desktop

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Time-bounded external command runner. Drains stdout+stderr on a background daemon
 * thread so a big-output child can never wedge on a full pipe buffer and block [waitFor].
 */
object BoundedExec {
    /**
     * Stdin comes from /dev/null, so a child that prompts sees EOF instead of waiting until the
     * timeout.
     */
    fun run(timeoutSec: Long, vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true)
            .redirectInput(File("/dev/null")).start()
        val out = StringBuilder()
        val reader = Thread {
            runCatching {
                // Lines past about 4000 chars are still read and then dropped, so the pipe keeps
                // draining.
                p.inputStream.bufferedReader().forEachLine { line ->
                    synchronized(out) { if (out.length < 4000) out.appendLine(line) }
                }
            }
        }.apply { isDaemon = true; start() }
        val name = cmd[0].substringAfterLast('/')
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            throw IllegalStateException("$name timed out after ${timeoutSec}s")
        }
        // This join is bounded, so a descendant holding the pipe open cannot stall the return.
        reader.join(2_000)
        val text = synchronized(out) { out.toString() }
        if (p.exitValue() != 0) throw IllegalStateException("$name failed: ${text.take(200)}")
        return text
    }
}
