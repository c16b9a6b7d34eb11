package net.midevio.kit.desktop

/**
 * Parses a Sparkle appcast (XML) into [AppcastItem]s. Tolerant, dependency-free
 * regex parsing over the Sparkle structure — values may be attributes
 * (`<enclosure sparkle:shortVersionString="…" url="…" … />`) or child elements
 * (`<sparkle:shortVersionString>…</sparkle:shortVersionString>`).
 */
object Appcast {

    /**
     * Only double-quoted values match; the leading word boundary stops "length" from matching
     * inside a longer name such as "xlength".
     */
    private fun attr(tag: String, name: String): String? =
        Regex("""\b${Regex.escape(name)}\s*=\s*"([^"]*)"""").find(tag)?.groupValues?.get(1)

    /**
     * The value must be plain text with no nested tags, so CDATA or markup inside yields null;
     * surrounding whitespace is trimmed.
     */
    private fun element(block: String, name: String): String? =
        Regex("""<${Regex.escape(name)}>\s*([^<]*?)\s*</${Regex.escape(name)}>""")
            .find(block)?.groupValues?.get(1)

    /** All items in the feed, newest version first. */
    fun parse(xml: String): List<AppcastItem> =
        Regex("""<item>(.*?)</item>""", RegexOption.DOT_MATCHES_ALL).findAll(xml).mapNotNull { m ->
            val block = m.groupValues[1]
            // Only the first enclosure is read, and an item without one is dropped.
            val encTag = Regex("""<enclosure\b[^>]*>""").find(block)?.value ?: return@mapNotNull null
            // An item missing its version, url or edSignature is skipped rather than failing the
            // whole feed.
            val version = attr(encTag, "sparkle:shortVersionString")
                ?: element(block, "sparkle:shortVersionString")
                ?: return@mapNotNull null
            // sparkle:version may be an attribute or an element. Fall back to the display version if absent.
            val bundleVersion =
                attr(encTag, "sparkle:version") ?: element(block, "sparkle:version") ?: version
            // Length becomes -1 when absent or non-numeric. The list is sorted with b before a, so
            // the newest version comes first.
            AppcastItem(
                // sparkle:shortVersionString is the human version → our `version`.
                version = version,
                bundleVersion = bundleVersion,
                url = attr(encTag, "url") ?: return@mapNotNull null,
                length = attr(encTag, "length")?.toLongOrNull() ?: -1,
                edSignature = attr(encTag, "sparkle:edSignature") ?: return@mapNotNull null,
                sha256 = attr(encTag, "seq1:sha256"),
                minimumSystemVersion = element(block, "sparkle:minimumSystemVersion"),
            )
        }.sortedWith { a, b -> Versions.compare(b.version, a.version) }.toList()
}
