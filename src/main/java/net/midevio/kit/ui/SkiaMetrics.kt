/*
 * Measures a string's width from raw font tables and maps text styles to bundled font resource
 * names. parseFace turns font bytes into a Face holding units per em, vertical metrics, per-glyph
 * advances and a code-point-to-glyph lookup. skiaWidth walks the text by code point, asks the Face
 * for each advance and rounds it through 26.6 and 16.16 fixed point. kitFontName does not depend
 * on the other two.
 */
package net.midevio.kit.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import kotlin.math.floor

/** Width of [text] from the face's advances, scaled in fixed point, plus letter spacing once per code point.
 *  Null if any code point has no advance in [face]. */
fun skiaWidth(text: String, face: Face, style: TextStyle, density: Density): Float? {
    val fontPx = with(density) { style.fontSize.toPx() }
    // Em spacing scales by the font size in pixels, sp converts through density, and any other
    // unit adds nothing.
    val tracking = style.letterSpacing.let { if (it.isEm) it.value * fontPx else if (it.isSp) with(density) { it.toPx() } else 0f }
    // The pixel size is rounded to 26.6 fixed point, then turned into a 16.16 scale per font unit;
    // e.g. 16 px at 2048 upm gives 1024 * 65536 / 2048 = 32768.
    val size = floor(floor(fontPx * 64.0 + 0.5) * 65536.0 / face.upm + 0.5)
    var width = 0f
    var spacing = 0f
    var i = 0
    while (i < text.length) {
        val hi = text[i].code
        val lo = if (i + 1 < text.length) text[i + 1].code else 0
        // A high surrogate followed by a low one forms one code point, e.g. D83D DE00 gives
        // 0x1F600.
        val pair = hi in 0xD800..0xDBFF && lo in 0xDC00..0xDFFF
        val cp = if (pair) 0x10000 + ((hi - 0xD800) shl 10) + (lo - 0xDC00) else hi
        i += if (pair) 2 else 1
        val adv = face.advance(cp)
        if (adv <= 0) return null
        // With size 32768, an advance of 1200 units gives 1200 * 32768 / 64 = 614400, and 614400 /
        // 65536 = 9.375 px.
        width += (floor(adv * size / 64.0 + 0.5) / 65536.0).toFloat()
        spacing += tracking
    }
    return width + spacing
}

fun kitFontName(style: TextStyle): String? {
    // A null weight counts as Normal; poppins and poppinsMark match only exact weights, so Bold
    // there gives null.
    val weight = style.fontWeight ?: FontWeight.Normal
    val italic = style.fontStyle == FontStyle.Italic
    return when (style.fontFamily) {
        mono -> when {
            weight >= FontWeight.SemiBold && italic -> "jetbrainsmono_nl_bold_italic"
            weight >= FontWeight.SemiBold -> "jetbrainsmono_nl_bold"
            italic -> "jetbrainsmono_nl_italic"
            else -> "jetbrainsmono_nl_regular"
        }
        sans -> when {
            italic -> null
            weight >= FontWeight.SemiBold -> "inter_semibold"
            weight >= FontWeight.Medium -> "inter_medium"
            else -> "inter_regular"
        }
        poppins -> when {
            italic -> when (weight) { FontWeight.SemiBold -> "poppins_semibold_italic"; else -> null }
            else -> when (weight) { FontWeight.Normal -> "poppins_regular"; FontWeight.Medium -> "poppins_medium"; FontWeight.SemiBold -> "poppins_semibold"; else -> null }
        }
        poppinsMark -> when {
            italic -> when (weight) { FontWeight.SemiBold -> "poppins_mark_semibold_italic"; else -> null }
            else -> when (weight) { FontWeight.Normal -> "poppins_mark_regular"; FontWeight.Medium -> "poppins_mark_medium"; FontWeight.SemiBold -> "poppins_mark_semibold"; else -> null }
        }
        else -> null
    }
}

/** Reads the head, hhea, hmtx, maxp tables and a format 4 cmap subtable from a TrueType/OpenType font file. */
fun parseFace(b: ByteArray): Face {
    fun u16(o: Int) = ((b[o].toInt() and 0xff) shl 8) or (b[o + 1].toInt() and 0xff)
    fun s16(o: Int) = u16(o).toShort().toInt()
    fun u32(o: Int) = (((u16(o).toLong() shl 16) or u16(o + 2).toLong()) and 0xffff_ffffL).toInt()
    val dir = HashMap<String, Int>()
    val numTables = u16(4)
    // Directory records are 16 bytes each, starting at offset 12, with the tag first and the table
    // offset at +8; a repeated tag keeps the last offset.
    for (t in 0 until numTables) {
        val r = 12 + t * 16
        val tag = String(CharArray(4) { (b[r + it].toInt() and 0xff).toChar() })
        dir[tag] = u32(r + 8)
    }
    val head = dir.getValue("head"); val hhea = dir.getValue("hhea")
    val hmtx = dir.getValue("hmtx"); val cmap = dir.getValue("cmap")
    val upm = u16(head + 18); val ascent = s16(hhea + 4); val descent = -s16(hhea + 6); val gap = s16(hhea + 8)
    val hmtxCount = u16(hhea + 34)
    val numGlyphs = u16(dir.getValue("maxp") + 4)
    // Glyphs past the last long metric reuse its advance.
    val adv = IntArray(numGlyphs) { u16(hmtx + 4 * minOf(it, hmtxCount - 1)) }
    var f4 = -1
    val n = u16(cmap + 2)
    for (t in 0 until n) {
        val r = cmap + 4 + t * 8; val off = cmap + u32(r + 4)
        // Takes the first subtable that is platform 0, or platform 3 with encoding 1, and is
        // format 4.
        val uni = (u16(r) == 3 && u16(r + 2) == 1) || u16(r) == 0
        if (uni && u16(off) == 4) { f4 = off; break }
    }
    require(f4 >= 0) { "no format 4 cmap" }
    val segX2 = u16(f4 + 6); val seg = segX2 / 2
    // endCode starts at byte 14, and startCode follows after a 2-byte pad. The idDelta and
    // idRangeOffset arrays come next, with seg entries each.
    val endC = f4 + 14; val startC = endC + 2 * seg + 2
    val idDelta = startC + 2 * seg; val idRange = idDelta + 2 * seg
    // Maps a BMP code point to its glyph id through the format 4 segments; 0 when unmapped.
    fun glyph(cp: Int): Int {
        if (cp !in 0..0xffff) return 0
        for (s in 0 until seg) {
            // The first segment whose end code is at least cp decides; a cp below its start is
            // unmapped.
            if (cp <= u16(endC + s * 2)) {
                val st = u16(startC + s * 2)
                if (cp < st) return 0
                val ro = u16(idRange + s * 2)
                return if (ro == 0) (cp + s16(idDelta + s * 2)) and 0xffff
                else { val ga = u16(idRange + s * 2 + ro + (cp - st) * 2); if (ga == 0) 0 else (ga + s16(idDelta + s * 2)) and 0xffff }
            }
        }
        return 0
    }
    return Face(upm, ascent, descent, gap, ::glyph, adv)
}
