package net.midevio.kit.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A table drawn as a grid with a rounded border and a header band. Column widths
 * come from the cells' intrinsic widths, shrunk toward their minimum intrinsic
 * widths when the table doesn't fit the available width.
 */
@Composable
fun GridTable(
    header: List<AnnotatedString>,
    rows: List<List<AnnotatedString>>,
    style: TextStyle,
    headerStyle: TextStyle,
    border: Color,
    headerBackground: Color,
    modifier: Modifier = Modifier,
    cellPadding: Dp = 8.dp,
    cellPaddingV: Dp = 4.dp,
) {
    val cols = maxOf(header.size, rows.maxOfOrNull { it.size } ?: 0)
    if (cols == 0) return

    // A column is right-aligned only if every row looks numeric and at least one cell isn't blank.
    // A column of blanks or dashes stays left-aligned.
    val numeric = remember(rows) {
        BooleanArray(cols) { c ->
            rows.isNotEmpty() &&
                rows.all { r -> looksNumeric(r.getOrNull(c)?.text ?: "") } &&
                rows.any { r -> (r.getOrNull(c)?.text ?: "").isNotBlank() }
        }
    }
    // Measure writes this and drawBehind reads it. It is not snapshot state, so drawing uses
    // whatever the latest measure pass stored.
    val geo = remember { Geometry() }

    BoxWithConstraints(modifier) {
        // Read outside horizontalScroll, because inside it the width is unbounded. If this width
        // is itself unbounded, natural widths are always used.
        val avail = constraints.maxWidth

        Box(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
        ) {
            Layout(
                content = {
                    for (c in 0 until cols) Cell(header.getOrNull(c) ?: AnnotatedString(""), headerStyle, numeric[c], cellPadding, cellPaddingV)
                    rows.forEach { r ->
                        for (c in 0 until cols) Cell(r.getOrNull(c) ?: AnnotatedString(""), style, numeric[c], cellPadding, cellPaddingV)
                    }
                },
                modifier = Modifier.drawBehind {
                    // Nothing has been measured yet, so there is no geometry to draw.
                    val w = geo.colX.lastOrNull() ?: return@drawBehind
                    val h = geo.rowY.lastOrNull() ?: return@drawBehind
                    val hair = 1.dp.toPx()
                    val corner = 4.dp.toPx()
                    val r = CornerRadius(corner, corner)
                    // Header band with rounded top corners; the rect squares off its bottom edge.
                    if (geo.rowY.size > 1) {
                        drawRoundRect(
                            color = headerBackground,
                            topLeft = Offset.Zero,
                            size = Size(w, geo.rowY[1]),
                            cornerRadius = r,
                        )
                        // Repaints the bottom r.y pixels of the band so only its top corners stay
                        // rounded.
                        drawRect(
                            color = headerBackground,
                            topLeft = Offset(0f, geo.rowY[1] - r.y),
                            size = Size(w, r.y),
                        )
                    }
                    // Grid lines.
                    for (i in 1 until geo.rowY.size - 1) {
                        drawRect(
                            color = border.copy(alpha = border.alpha * 0.6f),
                            topLeft = Offset(0f, geo.rowY[i]),
                            size = Size(w, hair),
                        )
                    }
                    for (i in 1 until geo.colX.size - 1) {
                        drawRect(
                            color = border.copy(alpha = border.alpha * 0.6f),
                            topLeft = Offset(geo.colX[i], 0f),
                            size = Size(hair, h),
                        )
                    }
                    // Inset by half the stroke so the border isn't clipped at the layout edges.
                    drawRoundRect(
                        color = border,
                        topLeft = Offset(hair / 2, hair / 2),
                        size = Size(w - hair, h - hair),
                        cornerRadius = r,
                        style = Stroke(hair),
                    )
                },
                measurePolicy = remember(cols, avail, geo) {
                    MeasurePolicy { measurables, _ ->
                        // Column policy: natural (max intrinsic) widths if they fit,
                        // min intrinsic widths if even those don't, otherwise
                        // interpolated between the two.
                        val maxW = IntArray(cols)
                        val minW = IntArray(cols)
                        measurables.forEachIndexed { i, m ->
                            val c = i % cols
                            // Header and body cells share a column index, so the widest of either
                            // sets that column's width.
                            maxW[c] = maxOf(maxW[c], m.maxIntrinsicWidth(Constraints.Infinity))
                            minW[c] = maxOf(minW[c], m.minIntrinsicWidth(Constraints.Infinity))
                        }
                        val sumMax = maxW.sum()
                        val sumMin = minW.sum()
                        val widths = when {
                            sumMax <= avail -> maxW
                            sumMin >= avail -> minW
                            else -> {
                                // Here sumMin < avail < sumMax, so the divisor is positive. With
                                // sumMin 100, sumMax 300 and avail 200, f is 0.5, and a column
                                // with min 40 and max 120 gets 80. toInt truncates, so the total
                                // can fall a few pixels short of avail.
                                val f = (avail - sumMin).toFloat() / (sumMax - sumMin)
                                IntArray(cols) { minW[it] + ((maxW[it] - minW[it]) * f).toInt() }
                            }
                        }
                        // Cells are measured at their column width, so text may wrap and make rows
                        // taller.
                        val placeables = measurables.mapIndexed { i, m ->
                            m.measure(Constraints.fixedWidth(widths[i % cols]))
                        }
                        // Every row, the header included, emits exactly cols cells, so this
                        // divides evenly. Row 0 is the header.
                        val nRows = placeables.size / cols
                        val heights = IntArray(nRows) { r ->
                            (0 until cols).maxOf { c -> placeables[r * cols + c].height }
                        }
                        val colX = FloatArray(cols + 1).also { p ->
                            for (c in 0 until cols) p[c + 1] = p[c] + widths[c]
                        }
                        val rowY = FloatArray(nRows + 1).also { p ->
                            for (r in 0 until nRows) p[r + 1] = p[r] + heights[r]
                        }
                        geo.colX = colX.toList()
                        geo.rowY = rowY.toList()
                        val totalW = colX.last().toInt()
                        val totalH = rowY.last().toInt()
                        layout(totalW, totalH) {
                            placeables.forEachIndexed { i, p ->
                                p.place(colX[i % cols].toInt(), rowY[i / cols].toInt())
                            }
                        }
                    }
                },
            )
        }
    }
}

/** Column geometry, shared from the measure policy to the draw modifier. */
private class Geometry {
    var colX: List<Float> = emptyList()
    var rowY: List<Float> = emptyList()
}

@Composable
private fun Cell(text: AnnotatedString, style: TextStyle, numeric: Boolean, h: Dp, v: Dp) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = h, vertical = v),
        style = style.copy(textAlign = if (numeric) TextAlign.End else TextAlign.Start),
    )
}

/**
 * Allows an optional sign or approximation mark, an optional currency symbol, digits with
 * separators, and an optional unit or percent suffix.
 */
private val NUMERIC = Regex("^[~≈<>±+\\-−]?\\s?[\$£€]?\\s?[0-9][0-9.,:]*\\s?(%|[kKmMbB]|ms|s|h|x|×)?$")

fun looksNumeric(s: String): Boolean {
    val t = s.trim()
    // Blanks and dash placeholders don't stop a column from counting as numeric.
    return t.isEmpty() || t == "-" || t == "—" || t == "–" || t.matches(NUMERIC)
}
