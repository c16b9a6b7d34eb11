package net.midevio.kit.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.comparisons.maxOf
import kotlin.math.abs
import kotlin.math.ceil

/**
 * The SEQ1 font size in the header, read as sp.
 */
const val HEADER_SEQ1_SP = 17

/**
 * SEQ1 brand lockup: `SEQ1` in semibold italic Poppins with a glow, above the
 * product name in muted Poppins, letter-spaced out to the width of the SEQ1
 * ink. Both rows are centered on their ink, and SEQ1 slowly pulses.
 */
@Composable
fun Seq1Wordmark(
    product: String,
    size: Int = 48,
) {
    val t =
        rememberInfiniteTransition(label = "logo")
    val pulse by t.animateFloat(
        1f,
        0.82f,
        infiniteRepeatable(
            tween(1800, easing = FastOutSlowInEasing),
            RepeatMode.Reverse,
        ),
        label = "p",
    )
    val density = LocalDensity.current
    // With cacheSize 0, every measure call here lays out afresh.
    val measurer = rememberTextMeasurer(cacheSize = 0)
    val base = LocalTextStyle.current
    val layout =
        remember(product, size, density, measurer, base) {
            wordmarkLayout(measurer, base, size.sp, density, product.uppercase())
        }
    val widthDp = with(density) { layout.width.toDp() }
    val heightDp = with(density) { layout.height.toDp() }
    Spacer(
        Modifier
            .size(DpSize(widthDp, heightDp))
            .semantics { contentDescription = "SEQ1 $product" }
            .drawBehind {
                // Reading pulse inside drawBehind keeps the state read in the draw phase, so each
                // animation frame only redraws and never relayouts. Only SEQ1 pulses.
                drawText(
                    layout.seq1,
                    topLeft = Offset(layout.seq1X, 0f),
                    alpha = pulse,
                )
                // Stacked directly under SEQ1's full line box, so the height below is the sum of
                // both rows.
                drawText(
                    layout.sessions,
                    topLeft = Offset(layout.sessionsX, layout.seq1.size.height.toFloat()),
                )
            },
    )
}

/**
 * Measures the `SEQ1` / product lockup: SEQ1 on top, the product row below it
 * tracked to the SEQ1 ink width, with both rows placed on their ink.
 */
fun wordmarkLayout(
    measurer: TextMeasurer,
    base: TextStyle,
    fontSize: TextUnit,
    density: Density,
    product: String = "SESSIONS",
): WordmarkLayout {
    val seq1 =
        measurer.measure(
            "SEQ1",
            base.merge(seq1Style(fontSize, 10f * fontSize.value / 36f)),
            density = density,
        )
    val seq1Ink = seq1.ink(density)
    val sessions =
        sessionsTrackingFor(
            measurer,
            seq1Ink.width,
            base.merge(sessionsStyle((fontSize.value * 0.24f).sp)),
            density,
            text = product,
        )
    val sessionsInk = sessions.ink(density)
    // Equal side margins: the largest overhang of either row past the SEQ1 ink.
    val padding =
        maxOf(
            0f,
            seq1Ink.left,
            sessionsInk.left,
            seq1.size.width - seq1Ink.left - seq1Ink.width,
            sessions.size.width - sessionsInk.left - seq1Ink.width,
        )
    // Rounded up to whole pixels. Any extra width is split evenly by slack below, e.g. 101.4
    // becomes 102 with 0.3 on each side.
    val width = ceil(seq1Ink.width + 2f * padding)
    // Center on ink, not layout boxes: both rows' ink starts at the same x,
    // with the rounding slack split evenly on both sides.
    val slack = (width - seq1Ink.width - 2f * padding) / 2f
    // Subtracting each row's own ink left lines both inks up at padding + slack.
    val seq1X = padding + slack - seq1Ink.left
    val sessionsX = padding + slack - sessionsInk.left
    return WordmarkLayout(
        seq1,
        sessions,
        seq1X,
        sessionsX,
        width,
        (seq1.size.height + sessions.size.height).toFloat(),
        seq1Ink,
        sessionsInk,
    )
}

/**
 * Finds the letter-spacing that makes the **rendered** ink of [text] as wide
 * as [targetInk]. Uses the drawn width, not a metrics estimate. Gives up after
 * five corrections and returns the last measurement.
 */
fun sessionsTrackingFor(
    measurer: TextMeasurer,
    targetInk: Float,
    style: TextStyle,
    density: Density,
    text: String = "SESSIONS",
): TextLayoutResult {
    val fontPx = with(density) { style.fontSize.toPx() }
    // Starting guess only. The loop corrects it from the measured ink.
    var spacingEm = 0.3f
    var result = measurer.measure(text, style.copy(letterSpacing = spacingEm.em), density = density)
    repeat(5) {
        val width = result.ink(density).width
        val miss = targetInk - width
        // Within a tenth of a pixel of the SEQ1 ink counts as a match.
        if (abs(miss) < 0.1f) return result
        // Spreads the pixel miss over the gaps between letters, then turns pixels into em.
        // Example: a 7 px miss on "SESSIONS" (7 gaps) at 11.52 px font adds 1 / 11.52 ≈ 0.087 em.
        spacingEm += miss / (text.length - 1) / fontPx
        result = measurer.measure(text, style.copy(letterSpacing = spacingEm.em), density = density)
    }
    return result
}

/**
 * Horizontal ink extent of a laid-out row, found by rasterizing its glyphs
 * (shadow excluded, so the glow can't widen it) and scanning the columns.
 */
fun TextLayoutResult.ink(density: Density): Ink {
    // Pad the canvas by half the line height on every side so an overhanging
    // italic slant isn't clipped at the bitmap edge.
    val margin = size.height / 2 + 2
    // Example: a 60 px tall row gets a 32 px margin, so the bitmap is 64 px wider and taller than
    // the layout.
    val w = size.width + 2 * margin
    val h = size.height + 2 * margin
    val image = ImageBitmap(w, h)
    CanvasDrawScope().draw(
        density,
        LayoutDirection.Ltr,
        Canvas(image),
        Size(w.toFloat(), h.toFloat()),
    ) {
        // Solid black with no shadow, so only glyph coverage reaches the alpha channel and the
        // glow never widens the result.
        drawText(
            this@ink,
            color = Color.Black,
            topLeft = Offset(margin.toFloat(), margin.toFloat()),
            shadow = Shadow.None,
        )
    }
    val buffer = IntArray(w * h)
    image.readPixels(buffer)

    // Per-column peak alpha.
    val cols = FloatArray(w)
    for (y in 0 until h) {
        for (x in 0 until w) {
            // Pixels are packed ARGB, so the top byte is alpha.
            val a = (buffer[y * w + x] ushr 24) / 255f
            if (a > cols[x]) cols[x] = a
        }
    }
    // Any nonzero coverage counts as ink.
    val left = cols.indexOfFirst { it > 0f }
    val right = cols.indexOfLast { it > 0f }
    // Text with no visible glyphs, such as blank text, yields zero ink.
    if (left < 0) return Ink(0f, 0f)
    // Partly covered edge columns count by their coverage, for subpixel edges.
    return Ink(left + (1f - cols[left]) - margin, right + cols[right] - margin)
}

fun seq1Style(
    size: TextUnit,
    glowBlurPx: Float,
    glowColor: Color = Seq1Tokens.Colour.Seq1.WordmarkGlow,
): TextStyle =
    TextStyle(
        color = Seq1.display,
        fontSize = size,
        fontWeight = FontWeight.SemiBold,
        fontStyle = FontStyle.Italic,
        fontFamily = poppins,
        letterSpacing = 0.em,
        // Glow around the glyphs.
        shadow =
            Shadow(
                color = glowColor,
                offset = Offset.Zero,
                blurRadius = glowBlurPx,
            ),
    )

fun sessionsStyle(
    size: TextUnit,
    tracking: TextUnit = TextUnit.Unspecified,
): TextStyle =
    TextStyle(
        color = Seq1Tokens.Colour.Seq1.SessionsMuted,
        fontSize = size,
        fontWeight = FontWeight.Medium,
        fontFamily = poppins,
        letterSpacing = tracking,
    )

/**
 * SEQ1 wordmark for the in-app header: `SEQ1` with a reduced glow, followed by
 * the small letter-spaced product name, both aligned on their text baseline.
 */
@Composable
fun Seq1HeaderLockup(
    product: String,
    modifier: Modifier = Modifier,
) {
    // Trimmed, centered line box shared by both rows.
    val trim =
        LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Center,
            trim = LineHeightStyle.Trim.Both,
        )
    // Shadow blur is given in pixels, so the dp value is converted with the current density.
    val glowPx = with(LocalDensity.current) { 4.dp.toPx() }
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = "SEQ1 $product" },
    ) {
        Text(
            "SEQ1",
            modifier = Modifier.alignByBaseline(),
            maxLines = 1,
            style =
                seq1Style(
                    size = HEADER_SEQ1_SP.sp,
                    glowBlurPx = glowPx,
                    glowColor = Seq1Tokens.Colour.Seq1.HeaderGlow,
                ).copy(
                    lineHeight = 1.em,
                    lineHeightStyle = trim,
                ),
        )
        Spacer(Modifier.width(7.dp))
        Text(
            product.uppercase(),
            modifier = Modifier.alignByBaseline(),
            maxLines = 1,
            overflow = TextOverflow.Clip,
            style =
                sessionsStyle(size = 9.sp, tracking = 0.28.em).copy(
                    lineHeight = 1.em,
                    lineHeightStyle = trim,
                ),
        )
    }
}

/**
 * Warm vintage button: tan face, dark bold mono label, 5 dp corners and faux
 * embossing (1 dp top highlight, 4 dp bottom shade, 2 dp while pressed).
 * Pressing shifts the button down by 1 dp.
 */
@Composable
fun VintageButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val shape = RoundedCornerShape(Seq1Tokens.Radius.Vintage)
    Box(
        modifier =
            modifier
                .offset(y = if (pressed) Seq1Tokens.Component.VintageButton.PressOffset else 0.dp)
                .shadow(elevation = Seq1Tokens.Elevation.Button, shape = shape)
                .clip(shape)
                .background(Seq1Tokens.Colour.Seq1.VintageFace)
                .border(1.dp, Color.Black.copy(alpha = .1f), shape)
                .clickable(source, indication = null, enabled = enabled, onClick = onClick)
                .alpha(if (enabled) 1f else .6f),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label.uppercase(),
            modifier = Modifier.padding(horizontal = Seq1Tokens.Component.VintageButton.PadX, vertical = Seq1Tokens.Component.VintageButton.PadY),
            style = mono(13, FontWeight.Bold, Track.x2).copy(color = Seq1Tokens.Colour.Seq1.VintageInk),
        )
        // Embossing: 1 dp top highlight, 4 dp bottom shade (2 dp while pressed).
        Box(Modifier.matchParentSize()) {
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color.White.copy(alpha = .5f)),
            )
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(if (pressed) Seq1Tokens.Component.VintageButton.BevelPressed else Seq1Tokens.Component.VintageButton.Bevel)
                    .background(Color.Black.copy(alpha = .25f)),
            )
        }
    }
}
