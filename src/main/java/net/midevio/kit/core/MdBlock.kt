package net.midevio.kit.core

/**
 * Sealed, so a `when` over MdBlock must cover every variant; adding a variant breaks
 * non-exhaustive matches at compile time.
 */
sealed interface MdBlock {
    data class Paragraph(val runs: List<MdRun>) : MdBlock
    data class Heading(val level: Int, val runs: List<MdRun>) : MdBlock
    /**
     * @param depths indentation level for each entry, parallel to [items].
     * @param orderedAt the ordered/bullet marker per entry.
     * @param ordered blanket ordered flag for the list.
     */
    data class ListItems(
        val ordered: Boolean,
        val start: Int,
        val items: List<List<MdRun>>,
        val depths: List<Int> = emptyList(),
        val orderedAt: List<Boolean> = emptyList(),
    ) : MdBlock
    data class Quote(val runs: List<MdRun>) : MdBlock
    data class Code(val lang: String, val text: String) : MdBlock
    /**
     * A pipe table. [header] is the header row; each of [rows] is a body row. Cells are inline
     * runs so they keep bold/italic/code/links.
     */
    data class Table(
        val header: List<List<MdRun>>,
        val rows: List<List<List<MdRun>>>,
    ) : MdBlock
    /**
     * A data object has a single instance, so all Rule values compare equal and print as "Rule".
     */
    data object Rule : MdBlock
    data class Image(val url: String) : MdBlock

    /**
     * A standalone file-attachment link. [ext] is the file extension, [label] an optional
     * filename.
     */
    data class File(val url: String, val ext: String, val label: String? = null) : MdBlock
}
