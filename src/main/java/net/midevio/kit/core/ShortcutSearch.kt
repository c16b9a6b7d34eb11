package net.midevio.kit.core

object ShortcutSearch {
    /**
     * Word-level synonym set: when a user types something like "stop" or "tempo" the
     * literal label ("Play", "Tap") still surfaces.
     */
    private val synonyms: Map<String, List<String>> = mapOf(
        "stop" to listOf("play"),
        "pause" to listOf("play"),
        "start" to listOf("play", "start"),
        "begin" to listOf("start"),
        "rewind" to listOf("start", "back"),
        "restart" to listOf("start"),
        "repeat" to listOf("loop"),
        "cycle" to listOf("loop"),
        "tempo" to listOf("tap", "bpm"),
        "bpm" to listOf("tap", "tempo"),
        "talk" to listOf("dictate"),
        "voice" to listOf("dictate"),
        "speak" to listOf("dictate"),
        "record" to listOf("dictate"),
        "help" to listOf("shortcuts"),
        "keys" to listOf("shortcuts"),
        "magnify" to listOf("zoom"),
        "fit" to listOf("zoom"),
        "next" to listOf("forward"),
        "previous" to listOf("back"),
        "exit" to listOf("close"),
        "cancel" to listOf("close", "esc"),
        "type" to listOf("message"),
        "write" to listOf("message"),
        "export" to listOf("bounce"),
        "render" to listOf("bounce"),
        "open" to listOf("projects"),
        "save" to listOf("projects"),
        "ghost" to listOf("ghost"),
        "revert" to listOf("undo"),
        "again" to listOf("redo"),
    )

    /** Lowercases and splits on any run of characters that are neither Unicode letters nor digits. */
    private fun words(s: String): List<String> =
        s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

    /** Crude plural/gerund trim so "records"/"recording" match the word "record". */
    private fun stem(w: String): String = when {
        // Checked longest suffix first: "boxes" becomes "box", while four-letter "uses" skips the
        // es rule and becomes "use".
        w.length > 5 && w.endsWith("ing") -> w.dropLast(3)
        w.length > 4 && w.endsWith("es") -> w.dropLast(2)
        w.length > 3 && w.endsWith("s") -> w.dropLast(1)
        else -> w
    }

    /**
     * True when every word in [query] appears in [text] — matched as a *prefix of a word*, or,
     * for candidates of three or more letters, as a substring of the joined words. Each query
     * word also matches via its stem and the synonym table ("stop" -> play button,
     * "tempo" -> BPM). Blank query matches everything.
     */
    fun matches(query: String, text: String): Boolean {
        val q = words(query)
        // A blank or punctuation-only query returns true before the text is split.
        if (q.isEmpty()) return true
        val hay = words(text)
        val joined = hay.joinToString(" ")
        // Every query word must match somewhere; word order is ignored.
        return q.all { w ->
            val tries = buildList {
                // The raw word stays alongside its stem because trimming can overshoot, e.g.
                // "press" stems to "pres".
                add(w); add(stem(w))
                synonyms[w]?.let { addAll(it) }
                // The stem is looked up too, so "recording" reaches "record" and then "dictate".
                synonyms[stem(w)]?.let { addAll(it) }
            }.distinct()
            // One- and two-letter candidates match only as word prefixes, so "p" does not hit
            // every label containing p.
            tries.any { t ->
                hay.any { it.startsWith(t) } || (t.length >= 3 && joined.contains(t))
            }
        }
    }
}
