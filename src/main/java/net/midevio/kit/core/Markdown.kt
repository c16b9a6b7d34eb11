/*
 * Turns markdown text into block models (`MdBlock`) and styled inline runs (`MdRun`).
 * `parseBlocks` walks the lines with a shared index. Most branches consume their own lines and
 * `continue`; the rest fall through to the single `i++` at the end of the loop. Plain lines
 * collect in `para` until another block or a blank line makes `flushPara` emit them as one
 * `Paragraph`. Inline text goes through `inline`, which hands the unstyled gaps to `linked`, which
 * cuts bare URLs with `urlEnd`. `parse` is a separate flat path that keeps the source line breaks
 * as runs.
 */
package net.midevio.kit.core

/** Parses common markdown: ATX headings, fenced code, ordered/unordered lists, blockquotes,
 *  tables, rules, image and file links + full inline (bold/italic/code/link/bare-URL). */
object Markdown {
    /**
     * The capture groups are: 1–2 the label and URL of `[label](url)`, 3 bold, 4 code, 5 star
     * italic, 6 underscore italic. The `[\w*]` lookarounds stop a single `*` from matching inside
     * `**`, and `\w` stops `_` inside words.
     */
    private val INLINE = Regex("\\[([^\\]]+)]\\(([^)\\s]+)\\)|\\*\\*(.+?)\\*\\*|`([^`]+)`|(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])|(?<!\\w)_(?!\\s)(.+?)(?<!\\s)_(?!\\w)")
    private val BULLET = Regex("^\\s*[-*+] (.*)$")
    private val ORDERED = Regex("^\\s*(\\d+)[.)] (.*)$")
    private val HEADING = Regex("^(#{1,6}) (.*)$")
    private val FENCE = Regex("^\\s*```\\s*([\\w+-]*)\\s*$")
    private val QUOTE = Regex("^\\s{0,3}> ?(.*)$")
    /**
     * The back-reference requires one character repeated at least three times, with spaces allowed
     * between, e.g. "- - -" or "***".
     */
    private val RULE = Regex("^\\s*([-*_])\\s*(\\1\\s*){2,}$")
    /**
     * Each cell needs at least three dashes, with optional alignment colons, e.g. "|:---|---:|".
     */
    private val TABLE_SEP = Regex("^\\s*\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)*\\|?\\s*$")
    // An http(s) URL ending in a common image extension (optionally with a query string).
    private val IMAGE_URL = Regex("^https?://[^\\s<>()]+\\.(?:png|jpe?g|gif|webp)(?:\\?[^\\s<>()]*)?$", RegexOption.IGNORE_CASE)
    private val IMAGE_MD = Regex("^!\\[[^\\]]*]\\(([^)\\s]+)\\)$")
    // A file link on the share host, rendered as a chip.
    private val FILE_URL = Regex("^https://media\\.shares\\.example/share/[\\w.-]+\\.[A-Za-z0-9]{1,6}$")
    // A [label](url) whose URL is a share link gets the chip with its given label.
    private val FILE_MD = Regex("^\\[([^\\]]+)]\\((https://media\\.shares\\.example/share/[\\w.-]+\\.[A-Za-z0-9]{1,6})\\)$")
    /**
     * This match is greedy up to whitespace, so trailing punctuation is trimmed later by `urlEnd`.
     */
    private val BARE_URL = Regex("(?:https?://|www\\.)[^\\s<>]+", RegexOption.IGNORE_CASE)

    fun parseBlocks(text: String): List<MdBlock> {
        // Stripping CR lets CRLF input split into the same lines as LF input.
        val lines = text.replace("\r", "").split('\n')
        val out = ArrayList<MdBlock>()
        val para = ArrayList<String>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val fence = FENCE.matchEntire(line)
            when {
                fence != null -> {
                    flushPara(para, out)
                    val body = ArrayList<String>()
                    i++
                    while (i < lines.size && FENCE.matchEntire(lines[i]) == null) body.add(lines[i++])
                    out.add(MdBlock.Code(fence.groupValues[1], body.joinToString("\n")))
                }
                line.isBlank() -> flushPara(para, out)
                // The image and file checks come before the heading and list checks. A line
                // holding only such a link therefore becomes its own block, even in the middle of
                // a paragraph.
                imageUrl(line) != null -> { flushPara(para, out); out.add(MdBlock.Image(imageUrl(line)!!)) }
                fileLink(line) != null -> { flushPara(para, out); out.add(fileLink(line)!!) }
                HEADING.matchEntire(line) != null -> {
                    flushPara(para, out)
                    val m = HEADING.matchEntire(line)!!
                    // The level is the count of `#` characters, 1 to 6. Seven hashes fail the
                    // pattern, so that line becomes paragraph text.
                    out.add(MdBlock.Heading(m.groupValues[1].length, inline(m.groupValues[2])))
                }
                RULE.matchEntire(line) != null -> { flushPara(para, out); out.add(MdBlock.Rule) }
                QUOTE.matchEntire(line) != null -> {
                    flushPara(para, out)
                    val q = ArrayList<String>()
                    while (i < lines.size) {
                        // This loop consumes the current line and every following quote line.
                        // Empty quoted lines are dropped below, so the whole run of quote lines
                        // becomes one `Quote` joined with spaces.
                        val quoted = QUOTE.matchEntire(lines[i])?.groupValues?.get(1)?.trim() ?: break
                        q.add(quoted); i++
                    }
                    out.add(MdBlock.Quote(inline(q.filter { it.isNotEmpty() }.joinToString(" "))))
                    continue
                }
                // A table needs a pipe in this line and a separator on the next line. `i += 2`
                // skips both, and rows end at the first blank or pipe-less line.
                line.contains('|') && i + 1 < lines.size && TABLE_SEP.matchEntire(lines[i + 1]) != null -> {
                    flushPara(para, out)
                    val header = cells(line).map { inline(it) }
                    i += 2
                    val rows = ArrayList<List<List<MdRun>>>()
                    while (i < lines.size && lines[i].contains('|') && lines[i].isNotBlank()) {
                        rows.add(cells(lines[i]).map { inline(it) })
                        i++
                    }
                    out.add(MdBlock.Table(header, rows))
                    continue
                }
                BULLET.matchEntire(line) != null || ORDERED.matchEntire(line) != null -> {
                    flushPara(para, out)
                    val ordered = ORDERED.matchEntire(line) != null
                    // The start number comes from the first item only; a bullet list gets 1.
                    val start = ORDERED.matchEntire(line)?.groupValues?.get(1)?.toIntOrNull() ?: 1
                    val items = ArrayList<List<MdRun>>()
                    val depths = ArrayList<Int>()
                    val orderedAt = ArrayList<Boolean>()
                    // Levels by relative indent: a line deeper than the open context
                    // nests under it; a line matching an enclosing level returns there.
                    val base = line.length - line.trimStart().length
                    val stack = ArrayList<Int>()
                    while (i < lines.size) {
                        val indent = lines[i].length - lines[i].trimStart().length
                        val isOrdered = ORDERED.matchEntire(lines[i]) != null
                        val m = (if (isOrdered) ORDERED else BULLET).matchEntire(lines[i]) ?: break
                        // At or left of the first item's indent, a switch between ordered and
                        // bullet ends this list. Deeper items of the other kind stay nested in it.
                        if (indent <= base && isOrdered != ordered) break
                        // The stack holds the indents of the open levels. Deeper levels are
                        // popped, and a new deeper indent is pushed. For indents 0, 2, 4, 2 the
                        // depths are 0, 1, 2, 1. For 0, 4, 1, the 4 is popped and 1 is pushed,
                        // giving depth 1.
                        while (stack.isNotEmpty() && stack.last() > indent) stack.removeAt(stack.size - 1)
                        if (stack.isEmpty() || stack.last() < indent) stack.add(indent)
                        depths.add(stack.size - 1); orderedAt.add(isOrdered)
                        var item = m.groupValues.last()
                        // A following line indented by two spaces that is not itself an item is
                        // joined onto the item. A blank line ends the item, and the next loop pass
                        // then ends the list.
                        while (i + 1 < lines.size && lines[i + 1].startsWith("  ") &&
                            BULLET.matchEntire(lines[i + 1]) == null && ORDERED.matchEntire(lines[i + 1]) == null) {
                            item += " " + lines[++i].trim() // wrapped item text, joined
                        }
                        items.add(inline(item)); i++
                    }
                    // Depths are capped at 3. The per-item depth and kind lists are passed only
                    // when some item is nested.
                    out.add(if (depths.any { it > 0 }) MdBlock.ListItems(ordered, start, items, depths.map { it.coerceAtMost(3) }, orderedAt)
                            else MdBlock.ListItems(ordered, start, items))
                    continue
                }
                else -> para.add(line)
            }
            // Only branches that handled just the current line reach this step.
            i++
        }
        // Trailing plain lines would otherwise be lost.
        flushPara(para, out)
        return out
    }

    /** The image URL when a line is an image link (bare URL or markdown image
     *  syntax), else null. */
    fun imageUrl(line: String): String? {
        val t = line.trim()
        // `![alt](url)` is unwrapped; any other line is tested whole as a bare URL, query string
        // allowed.
        val url = IMAGE_MD.matchEntire(t)?.groupValues?.get(1) ?: t
        return if (IMAGE_URL.matches(url)) url else null
    }

    /** A file-chip block (type from the extension, name from the label) when a line
     *  is, or wraps, a sharing-host URL that is NOT an image; else null. */
    fun fileLink(line: String): MdBlock.File? {
        val t = line.trim()
        val md = FILE_MD.matchEntire(t)
        val url = md?.groupValues?.get(2) ?: t
        // Image URLs are excluded, so they never become file chips. The type is the extension,
        // lowercased, so "report.PDF" gives "pdf". A bare URL has a null label.
        if (!FILE_URL.matches(url) || imageUrl(url) != null) return null
        return MdBlock.File(url, url.substringAfterLast('.').lowercase(), md?.groupValues?.get(1))
    }

    /**
     * One outer pipe is removed at each end, so "| a | b |" and "a|b" both give ["a", "b"].
     */
    private fun cells(row: String): List<String> =
        row.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }

    /**
     * This path keeps no block structure: each source line is followed by a "\n" run. Heading text
     * becomes one bold run with no inline parsing. Bullets keep their leading spaces before a
     * bullet character.
     */
    fun parse(text: String): List<MdRun> {
        val out = ArrayList<MdRun>()
        text.split('\n').forEachIndexed { idx, raw ->
            if (idx > 0) out.add(MdRun("\n"))
            val heading = HEADING.matchEntire(raw)
            val bullet = BULLET.matchEntire(raw)
            when {
                heading != null -> { out.add(MdRun(heading.groupValues[2], bold = true)) }
                bullet != null -> {
                    val indent = raw.takeWhile { it == ' ' }
                    out.add(MdRun("$indent\u2022 ")); out.addAll(inline(bullet.groupValues[1]))
                }
                else -> out.addAll(inline(raw))
            }
        }
        return out
    }

    /** Drop trailing sentence punctuation (and unbalanced closers) so a URL beside words
     *  — ".com." or a wrapping ")" — doesn't swallow it. */
    private fun urlEnd(url: String): Int {
        var end = url.length
        while (end > 0) {
            val drop = when (url[end - 1]) {
                '.', ',', ';', ':', '!', '?', '\'', '"', ']', '}', '_', '*' -> true
                ')' -> url.substring(0, end).count { it == '(' } < url.substring(0, end).count { it == ')' }
                else -> false
            }
            if (!drop) break
            end--
        }
        return end
    }

    /** Bare http(s):// or www. URLs in a plain span become tappable anchors. */
    private fun linked(text: String, bold: Boolean = false, italic: Boolean = false): List<MdRun> {
        val out = ArrayList<MdRun>(); var last = 0
        for (m in BARE_URL.findAll(text)) {
            val url = m.value.substring(0, urlEnd(m.value))
            if (url.length <= 4 || url.endsWith("://")) continue
            if (m.range.first > last) out.add(MdRun(text.substring(last, m.range.first), bold, italic))
            out.add(MdRun(url, bold, italic, link = if (url.startsWith("www.", true)) "https://$url" else url))
            // Advancing by the trimmed length leaves the dropped punctuation in the next plain
            // run.
            last = m.range.first + url.length
        }
        if (last < text.length) out.add(MdRun(text.substring(last), bold, italic))
        return out
    }

    fun inline(line: String): List<MdRun> {
        val out = ArrayList<MdRun>(); var last = 0
        // The ranges come from the whole line, so they can be compared with the `INLINE` match
        // offsets.
        val protectedUrls = BARE_URL.findAll(line).map { it.range }.toList()
        for (m in INLINE.findAll(line)) {
            // markup starting inside a bare URL (e.g. its underscores) isn't emphasis
            if (m.groupValues[1].isEmpty() && protectedUrls.any { m.range.first in it && m.range.first > it.first }) continue
            if (m.range.first > last) out.addAll(linked(line.substring(last, m.range.first)))
            val g = m.groupValues
            when {
                // Link labels and code spans are emitted as they are, with no bare-URL linking
                // inside them.
                g[1].isNotEmpty() -> out.add(MdRun(g[1], link = g[2]))
                g[3].isNotEmpty() -> out.addAll(linked(g[3], bold = true))
                g[4].isNotEmpty() -> out.add(MdRun(g[4], code = true))
                g[5].isNotEmpty() -> out.addAll(linked(g[5], italic = true))
                else -> out.addAll(linked(g[6], italic = true))
            }
            // `last` moves past the closing delimiter, so the markup characters are never emitted.
            last = m.range.last + 1
        }
        if (last < line.length) out.addAll(linked(line.substring(last)))
        return out
    }

    /** Close the run of consecutive plain lines as ONE wrapping paragraph, the lines
     *  rejoined with a space. */
    private fun flushPara(para: ArrayList<String>, out: ArrayList<MdBlock>) {
        if (para.isNotEmpty()) {
            // Lines are trimmed and joined before inline parsing, so emphasis can span source
            // lines.
            out.add(MdBlock.Paragraph(inline(para.joinToString(" ") { it.trim() })))
            para.clear()
        }
    }

}
