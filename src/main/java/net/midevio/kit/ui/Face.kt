package net.midevio.kit.ui

/**
 * The measurement model for one font: its vertical metrics plus a code-point → advance function.
 */
class Face(
    val upm: Int,
    val ascent: Int,
    val descent: Int,
    val gap: Int,
    /** Code point → glyph id; 0 = missing (advance contributes nothing). */
    private val cmap: (Int) -> Int,
    /** Horizontal advances (font units), indexed by glyph id; ids past the end use the last entry. */
    private val hmtx: IntArray,
) {
    fun advance(cp: Int): Int {
        val gid = cmap(cp)
        // Any id of zero or below counts as missing. Ids past the table are clamped, so with three
        // advances, id 7 reads index 2.
        return if (gid <= 0) 0 else hmtx[gid.coerceAtMost(hmtx.size - 1)]
    }
}
