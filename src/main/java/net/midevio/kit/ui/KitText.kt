package net.midevio.kit.ui

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text as MaterialText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    // Explicit arguments override the style. A null textAlign becomes Unspecified, so the style's
    // own alignment is kept.
    val merged =
        style.merge(
            TextStyle(
                fontSize = fontSize,
                fontWeight = fontWeight,
                fontStyle = fontStyle,
                fontFamily = fontFamily,
                letterSpacing = letterSpacing,
                textDecoration = textDecoration,
                textAlign = textAlign ?: TextAlign.Unspecified,
                lineHeight = lineHeight,
            ),
        )
    val glow = glowShadow(merged)
    val caller = withoutGlow(style, glow)
    val shim = withoutGlow(merged, glow)
    val skiaLines = skiaLines(shim, caller)
    // The layout hook captures the drawn layout so the glow image is built from the same one.
    val drawn = remember { DrawnText() }
    val keyed =
        modifier
            .skiaTextWidth(text, shim)
            .drawnText(drawn, glow, emptyList(), shim, Color.Unspecified)
    val layout: (TextLayoutResult) -> Unit =
        remember(drawn, onTextLayout) { { l: TextLayoutResult -> drawn.layout = l; onTextLayout?.invoke(l) } }
    MaterialText(
        text = text,
        modifier = keyed,
        color = color,
        fontSize = fontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = ownLineHeight(lineHeight, skiaLines, caller),
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        onTextLayout = layout,
        style = skiaLines,
    )
}

@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    onTextLayout: (TextLayoutResult) -> Unit = remember { {} },
    style: TextStyle = LocalTextStyle.current,
) {
    val merged =
        style.merge(
            TextStyle(
                fontSize = fontSize,
                fontWeight = fontWeight,
                fontStyle = fontStyle,
                fontFamily = fontFamily,
                letterSpacing = letterSpacing,
                textDecoration = textDecoration,
                textAlign = textAlign ?: TextAlign.Unspecified,
                lineHeight = lineHeight,
            ),
        )
    // Poppins emphasis runs switch to the mark face and underlines become drawn overlays. The skia line
    // metrics apply to a single face only: no inline content, no paragraph styles, and every span either
    // marked or at the field's own size and family.
    val glow = glowShadow(merged)
    val caller = withoutGlow(style, glow)
    val shim = withoutGlow(merged, glow)
    val marks = markedRuns(text, shim)
    val oneFace =
        inlineContent.isEmpty() &&
            text.paragraphStyles.isEmpty() &&
            text.spanStyles.none { it !in marks && (it.item.fontSize != TextUnit.Unspecified || (it.item.fontFamily != null && it.item.fontFamily != shim.fontFamily)) }
    val skiaLines = skiaLines(shim, caller, oneFace)
    val underlines = text.spanStyles.filter { it.item.textDecoration?.contains(TextDecoration.Underline) == true }
    val display =
        if (underlines.isEmpty() && marks.isEmpty()) {
            text
        } else {
            buildAnnotatedString {
                append(text)
                // Styles added later take precedence, so the mark face overrides the run's Poppins
                // family.
                marks.forEach { run -> addStyle(SpanStyle(fontFamily = poppinsMark), run.start, run.end) }
                // The underline is removed from the displayed text and drawn by the overlay
                // instead. A line-through is kept.
                underlines.forEach { run -> addStyle(SpanStyle(textDecoration = run.item.textDecoration?.minusUnderline()), run.start, run.end) }
            }
        }
    // The layout hook captures the drawn layout for the glow and underline overlays.
    val drawn = remember { DrawnText() }
    // Colour precedence is the explicit colour, then the style colour, then LocalContentColor.
    val effectiveColor = if (color != Color.Unspecified) color else shim.color.takeOrElse { LocalContentColor.current }
    val canApplyModifier = text.spanStyles.isEmpty() && inlineContent.isEmpty()
    val modified = modifier.skiaTextWidth(text.text, shim, canApplyModifier, oneFace, oneFace).drawnText(drawn, glow, underlines, shim, effectiveColor)
    val layout: (TextLayoutResult) -> Unit =
        remember(drawn, onTextLayout) { { l: TextLayoutResult -> drawn.layout = l; onTextLayout(l) } }
    MaterialText(
        text = display,
        modifier = modified,
        color = color,
        fontSize = fontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textDecoration = textDecoration,
        textAlign = textAlign,
        lineHeight = ownLineHeight(lineHeight, skiaLines, caller),
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        minLines = minLines,
        inlineContent = inlineContent,
        onTextLayout = layout,
        style = skiaLines,
    )
}

// On a mono field, a Poppins span at an unspecified size or an em size <= MarkMaxEm is emphasis and is
// drawn in the mark face. Matching the family object keeps the mark face's own output from being promoted again.
fun markedRuns(
    text: AnnotatedString,
    merged: TextStyle,
): List<AnnotatedString.Range<SpanStyle>> =
    if (merged.fontFamily != mono) {
        emptyList()
    } else {
        text.spanStyles.filter {
            it.item.fontFamily == poppins &&
                (it.item.fontSize == TextUnit.Unspecified || (it.item.fontSize.isEm && it.item.fontSize.value <= MarkMaxEm))
        }
    }

const val MarkMaxEm = 1.15f

// Underline position below the baseline and its thickness, as fractions of the run's font size.
private const val UnderlineOffset = 0.155f
private const val UnderlineThickness = 0.05f

// Draws the blurred glow image behind the text and the underline overlays over it, everything shifted left
// by the first-glyph inset. The glow image is rebuilt only when the layout, its size or the shadow change.
private fun Modifier.drawnText(
    drawn: DrawnText,
    glow: Shadow?,
    underlines: List<AnnotatedString.Range<SpanStyle>>,
    merged: TextStyle,
    resolvedColor: Color,
): Modifier {
    // Without a glow, underlines or first-glyph alignment, no draw modifier is added.
    if (glow == null && underlines.isEmpty() && !alignsFirstGlyph) return this
    return drawWithContent {
        val l = drawn.layout
        // Before the first layout there is no inset.
        val inset = if (l != null) firstGlyphInset(l) else 0f
        translate(left = -inset) {
            if (l != null && glow != null) {
                // The glow image extends pad pixels past every edge of the layout, so the blur
                // tail is not cut off. For example, blurRadius 2.5 gives pad 8.
                val pad = ceil(3 * glow.blurRadius).toInt()
                // The image is rebuilt only when the layout input, the layout size or the shadow
                // differ from the cached key.
                val key = Triple(l.layoutInput, l.size, glow)
                if (drawn.glowKey != key) {
                    drawn.glowImage = glowImage(this, l, glow, pad)
                    drawn.glowKey = key
                }
                // Glyphs sit at (pad, pad) inside the image, so it is drawn back by pad and moved
                // by the shadow offset rounded to whole pixels.
                drawn.glowImage?.let { drawImage(it, Offset(glow.offset.x.roundToInt().toFloat() - pad, glow.offset.y.roundToInt().toFloat() - pad)) }
            }
            this@drawWithContent.drawContent()
            // Underlines are drawn after the content, so they sit above the glyphs, while the glow
            // sits below them.
            if (l != null && underlines.isNotEmpty()) underlines(l, underlines, merged, resolvedColor)
        }
    }
}

// Gap before the first glyph of a start-aligned LTR layout, when it is positive and under one em.
private fun firstGlyphInset(layout: TextLayoutResult): Float {
    if (!alignsFirstGlyph || layout.layoutInput.text.isEmpty() || layout.getParagraphDirection(0) != ResolvedTextDirection.Ltr) return 0f
    val align = layout.layoutInput.style.textAlign
    if (align != TextAlign.Unspecified && align != TextAlign.Start && align != TextAlign.Left && align != TextAlign.Justify) return 0f
    val inset = layout.getBoundingBox(0).left
    // The inset is the left edge of character 0, kept only when it is between zero and one font
    // size in pixels. For example, 16 at density 2 allows up to 32px.
    return if (inset > 0f && inset < layout.layoutInput.style.fontSize.value * layout.layoutInput.density.density) inset else 0f
}

private fun glowImage(
    scope: DrawScope,
    layout: TextLayoutResult,
    glow: Shadow,
    pad: Int,
): ImageBitmap? {
    val w = layout.size.width + 2 * pad
    val h = layout.size.height + 2 * pad
    // Returns null for an empty layout or above 4,000,000 pixels, and then no glow is drawn. For
    // example, a 400×300 layout with pad 12 needs 424×324 = 137,376 pixels.
    if (w <= 0 || h <= 0 || w * h > 4_000_000) return null
    val mask = ImageBitmap(w, h)
    val drawScope = CanvasDrawScope()
    // Render the glyphs in opaque black to get an alpha mask.
    val canvas = Canvas(mask)
    drawScope.draw(scope, scope.layoutDirection, canvas, Size(w.toFloat(), h.toFloat())) {
        // Shadow and decoration are switched off, so the mask holds glyph coverage only.
        drawText(layout, Color.Black, Offset(pad.toFloat(), pad.toFloat()), shadow = Shadow.None, textDecoration = TextDecoration.None)
    }
    val px = IntArray(w * h)
    mask.readPixels(px)
    // Coverage is the top (alpha) byte of each ARGB pixel, scaled to 0..1.
    var coverage = FloatArray(w * h) { (px[it] ushr 24) / 255f }
    // Separable Gaussian blur: a horizontal pass, then a vertical one, with σ = blurRadius.
    val sigma = glow.blurRadius
    val r = ceil(3 * sigma).toInt()
    // Kernel radius r covers ±3σ. For example, σ = 2 gives r = 6 and 13 taps. Normalising to a sum
    // of 1 keeps the total coverage unchanged.
    val kernel = FloatArray(2 * r + 1) { i -> exp(-((i - r).let { it * it }.toFloat()) / (2 * sigma * sigma)) }
    val sum = kernel.sum()
    for (i in kernel.indices) kernel[i] /= sum
    // Pass 0 blurs rows and pass 1 blurs columns. Samples outside the image count as zero, which
    // is why the padding is there.
    repeat(2) { pass ->
        val out = FloatArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                var s = 0f
                for (k in -r..r) {
                    val xx = if (pass == 0) x + k else x
                    val yy = if (pass == 0) y else y + k
                    if (xx in 0 until w && yy in 0 until h) s += coverage[yy * w + xx] * kernel[k + r]
                }
                out[y * w + x] = s
            }
        }
        coverage = out
    }
    val c = glow.color
    val rgb = ((c.red * 255).roundToInt() shl 16) or ((c.green * 255).roundToInt() shl 8) or (c.blue * 255).roundToInt()
    // Alpha is blurred coverage times the shadow alpha, clamped. For example, 0.5 × 0.8 gives 0.4,
    // which is 102.
    val pixels = IntArray(w * h) { i -> (((coverage[i] * c.alpha).coerceIn(0f, 1f) * 255).roundToInt() shl 24) or rgb }
    return argbImageBitmap(pixels, w, h)
}

private fun glowShadow(merged: TextStyle): Shadow? =
    merged.shadow?.takeIf {
        // Only a shadow with a positive blur and a visible colour becomes a glow. Any other shadow
        // stays in the style and is drawn by the text itself.
        it.blurRadius > 0 && it.color.alpha > 0f
    }

/**
 * The glow replaces the shadow, so the text is never drawn with both.
 */
private fun withoutGlow(
    style: TextStyle,
    glow: Shadow?,
): TextStyle = if (glow == null) style else style.copy(shadow = Shadow.None)

// Unspecified when the skia line metrics changed the line height, so the style's own value applies;
// otherwise the requested lineHeight.
fun ownLineHeight(
    lineHeight: TextUnit,
    lines: TextStyle,
    style: TextStyle,
): TextUnit = if (lines.lineHeight != style.lineHeight) TextUnit.Unspecified else lineHeight

// Field style with the skia line metrics applied.
@Composable
fun rememberSkiaFieldStyle(style: TextStyle): TextStyle = skiaLines(style, style, false)

// Keeps a line-through and drops the underline, which is drawn as an overlay instead.
private fun TextDecoration.minusUnderline(): TextDecoration =
    if (contains(TextDecoration.LineThrough)) TextDecoration.LineThrough else TextDecoration.None

// One rect per line under each underlined run, below the baseline by UnderlineOffset of the run's size.
private fun DrawScope.underlines(
    layout: TextLayoutResult,
    runs: List<AnnotatedString.Range<SpanStyle>>,
    merged: TextStyle,
    resolvedColor: Color,
) {
    val textLength = layout.layoutInput.text.length
    for (run in runs) {
        // Run bounds are clamped to the laid-out text. Empty or inverted runs are skipped.
        val start = run.start.coerceIn(0, textLength)
        val end = run.end.coerceIn(0, textLength)
        if (start >= end) continue
        // toPx needs an sp size; an underlined run with no resolvable size is skipped.
        val runSize = if (run.item.fontSize.isSp) run.item.fontSize else if (merged.fontSize.isSp) merged.fontSize else continue
        val runSizePx = runSize.toPx()
        // At least one pixel thick.
        val thickness = max(1, (runSizePx * UnderlineThickness).roundToInt()).toFloat()
        val color = if (run.item.color != Color.Unspecified) run.item.color else resolvedColor
        // The end is exclusive, so the last covered character is end - 1.
        val lastLine = layout.getLineForOffset(end - 1)
        for (line in layout.getLineForOffset(start)..lastLine) {
            val from = max(start, layout.getLineStart(line))
            // The visible line end leaves out trailing whitespace, so no underline runs past the
            // last glyph.
            val to = min(end, layout.getLineEnd(line, true))
            if (from >= to) continue
            val x0 = layout.getHorizontalPosition(from, true).roundToInt().toFloat()
            // An end where a word soft-wraps reads as the next line's start, so this line's own
            // edge is taken there.
            val wrapped = to == layout.getLineEnd(line) && line < layout.lineCount - 1
            val x1 = (if (!wrapped) layout.getHorizontalPosition(to, true)
                else if (layout.getParagraphDirection(from) == ResolvedTextDirection.Rtl) layout.getLineLeft(line)
                else layout.getLineRight(line)).roundToInt().toFloat()
            // Positions are rounded to whole pixels.
            val top = (layout.getLineBaseline(line).roundToInt() + (runSizePx * UnderlineOffset).roundToInt()).toFloat()
            // In RTL text x1 can be less than x0, so the rect starts at the smaller x and its
            // width is the absolute difference.
            drawRect(color, Offset(min(x0, x1), top), Size(abs(x1 - x0), thickness))
        }
    }
}
