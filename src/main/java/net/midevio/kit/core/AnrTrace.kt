package net.midevio.kit.core

/**
 * An ANR trace is one thread per blank-line-separated block, each opening with its own
 * quoted name. The main thread need not come first.
 */
object AnrTrace {

    /**
     * Line endings are normalised first so CRLF traces split too. A separator line may hold spaces
     * or tabs.
     */
    private fun blocks(trace: String): List<String> =
        trace.replace("\r\n", "\n").split(Regex("\n\\s*\n"))
            .map { it.trim('\n') }
            .filter { it.isNotBlank() }

    private fun isMain(block: String): Boolean = block.trimStart().startsWith("\"main\"")

    /**
     * The same trace with its main thread hoisted to the front. Everything else keeps its order.
     * Returns the input untouched when there is no recognisable main thread to hoist.
     */
    fun mainFirst(trace: String): String {
        val threads = blocks(trace)
        val main = threads.firstOrNull(::isMain) ?: return trace
        // The identity comparison removes only the hoisted block, so another block with the same
        // text keeps its place.
        return (listOf(main) + threads.filter { it !== main }).joinToString("\n\n")
    }

    /**
     * One line that names the ANR and the frame it hit: "ANR: main <state> at <frame>".
     *
     * The state is the word after tid= on the main thread's header line.
     *
     * The frame is the first frame in [appPackage], or else the first frame of the thread.
     */
    fun summary(trace: String, appPackage: String = "net.midevio.", fallback: String = "ANR: app not responding"): String {
        val block = blocks(trace).firstOrNull(::isMain) ?: return fallback
        // On a header such as "main" prio=5 tid=1 Blocked this captures Blocked. With no match the
        // state is left out.
        val state = Regex("""^"main"[^\n]*?tid=\d+\s+(\S+)""").find(block.trimStart())?.groupValues?.get(1)
        val frames = block.lines().map(String::trim).filter { it.startsWith("at ") }
        val frame = frames.firstOrNull { it.removePrefix("at ").startsWith(appPackage) }
            ?: frames.firstOrNull()
        return listOfNotNull("ANR: main", state, frame).joinToString(" ")
    }
}
