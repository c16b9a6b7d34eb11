package net.midevio.kit.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Column-aligned table that accounts for every cell.
 *
 * - Column widths are pinned to the card's measured viewport (from
 *   BoxWithConstraints) so the table doesn't expand to 0 inside the
 *   horizontal scroll: stretched when narrower, shrunk toward the cells' min
 *   intrinsic widths when wider, and scrolled when even those don't fit.
 * - Numeric columns are detected and right-aligned; the rest left-align.
 * - Row/column positions are computed inside the custom layout and used to
 *   paint a rounded border plus inner separators via drawBehind.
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
    // Emitting nothing here also keeps the measure policy from dividing by a zero column count.
    if (cols == 0) return

    // A column is numeric only if every body cell looks numeric and at least one is non-blank, so
    // an all-empty column stays left-aligned. Header text is never checked.
    val numeric = remember(rows, cols) {
        BooleanArray(cols) { c ->
            rows.isNotEmpty() && rows.all { row ->
                looksNumeric((row.getOrNull(c)?.text ?: ""))
            } && rows.any { row -> (row.getOrNull(c)?.text ?: "").isNotBlank() }
        }
    }

    // Per-column x, per-row y inside the box — filled by measurePolicy.
    val geometry = remember { Geometry() }

    BoxWithConstraints(modifier = modifier) {
        val available = constraints.maxWidth
        // horizontalScroll measures its content with unbounded width, so the
        // measurePolicy uses `available` (measured from the outer
        // BoxWithConstraints) to compute column widths.
        val scroll = rememberScrollState()
        Box(Modifier.horizontalScroll(scroll)) {
            Layout(
                content = {
                    // Header row
                    for (c in 0 until cols) {
                        Cell(header.getOrElse(c) { AnnotatedString("") }, headerStyle, numeric[c], cellPadding, cellPaddingV)
                    }
                    // Body rows
                    for (row in rows) {
                        for (c in 0 until cols) {
                            // Short rows are padded with empty cells so the i % cols and i / cols
                            // index math stays aligned.
                            Cell(row.getOrElse(c) { AnnotatedString("") }, style, numeric[c], cellPadding, cellPaddingV)
                        }
                    }
                },
                modifier = Modifier.drawBehind {
                    // The geometry lists are empty until the first measure pass, so drawing is
                    // skipped until then.
                    val width = geometry.colX.lastOrNull() ?: return@drawBehind
                    val height = geometry.rowY.lastOrNull() ?: return@drawBehind
                    val hairline = Seq1Tokens.Stroke.Hairline.toPx()
                    val radius = CornerRadius(4.dp.toPx())

                    // Header row background with rounded top corners.
                    if (geometry.rowY.size > 1) {
                        drawRoundRect(
                            color = headerBackground,
                            topLeft = Offset.Zero,
                            size = Size(width, geometry.rowY[1]),
                            cornerRadius = radius,
                        )
                        // Square off the bottom of the header so the divider
                        // runs flush.
                        drawRect(
                            color = headerBackground,
                            topLeft = Offset(0f, geometry.rowY[1] - radius.y),
                            size = Size(width, radius.y),
                        )
                    }

                    // Inner horizontal dividers.
                    for (i in 1 until geometry.rowY.size - 1) {
                        // Dividers start at index 1 and stop before the last boundary, because the
                        // outer rim covers the edges.
                        drawRect(
                            color = border.copy(alpha = border.alpha * 0.6f),
                            topLeft = Offset(0f, geometry.rowY[i]),
                            size = Size(width, hairline),
                        )
                    }
                    // Inner vertical dividers.
                    for (i in 1 until geometry.colX.size - 1) {
                        drawRect(
                            color = border.copy(alpha = border.alpha * 0.6f),
                            topLeft = Offset(geometry.colX[i], 0f),
                            size = Size(hairline, height),
                        )
                    }

                    // Outer rounded rim — drawn last so it sits on top.
                    drawRoundRect(
                        color = border,
                        topLeft = Offset(hairline / 2, hairline / 2),
                        size = Size(width - hairline, height - hairline),
                        cornerRadius = radius,
                        style = Stroke(width = hairline),
                    )
                },
                measurePolicy = remember(cols, available, geometry) {
                    // The policy is rebuilt when the viewport width or column count changes, since
                    // both feed the width math.
                    object : MeasurePolicy {
                        override fun MeasureScope.measure(
                            measurables: List<Measurable>,
                            constraints: Constraints,
                        ): MeasureResult {
                            // Every row emits exactly cols cells, so this equals the header plus
                            // body row count. For example, 2 columns and 3 body rows give 8 cells
                            // and 4 rows.
                            val rowCount = (measurables.size + cols - 1) / cols
                            // Natural column widths from the widest cell in each column.
                            val widths = IntArray(cols)
                            val minW = IntArray(cols)
                            measurables.forEachIndexed { i, m ->
                                val c = i % cols
                                widths[c] = maxOf(widths[c], m.maxIntrinsicWidth(Constraints.Infinity))
                                minW[c] = maxOf(minW[c], m.minIntrinsicWidth(Constraints.Infinity))
                            }
                            // Stretch columns to fill the viewport when the table is narrower.
                            val natural = widths.sum()
                            // With an unbounded outer width there is nothing to fill, so natural
                            // widths are kept.
                            if (available != Constraints.Infinity && natural < available) {
                                val extra = available - natural
                                for (c in 0 until cols) {
                                    // Spare pixels are split evenly and the remainder goes to the
                                    // leftmost columns. For example, extra 10 over 3 columns adds
                                    // 4, 3 and 3.
                                    widths[c] += extra / cols + if (c < extra % cols) 1 else 0
                                }
                            } else if (available != Constraints.Infinity && natural > available) {
                                // Too wide: shrink toward the min intrinsic widths; if even those
                                // don't fit, the min widths are kept and the table scrolls.
                                val sumMin = minW.sum()
                                val f = if (sumMin >= available) 0f else (available - sumMin).toFloat() / (natural - sumMin)
                                for (c in 0 until cols) widths[c] = minW[c] + ((widths[c] - minW[c]) * f).toInt()
                            }
                            val placeables = measurables.mapIndexed { i, m ->
                                m.measure(Constraints.fixedWidth(widths[i % cols]))
                            }
                            val heights = IntArray(rowCount)
                            placeables.forEachIndexed { i, p ->
                                val r = i / cols
                                heights[r] = maxOf(heights[r], p.height)
                            }

                            // colX holds cols + 1 boundaries from 0 to the total width. For
                            // example, widths 40 and 60 give 0, 40 and 100.
                            val colX = ArrayList<Float>(cols + 1)
                            colX.add(0f)
                            widths.forEach { colX.add(colX.last() + it) }
                            val rowY = ArrayList<Float>(rowCount + 1)
                            rowY.add(0f)
                            heights.forEach { rowY.add(rowY.last() + it) }
                            // These are written during measure and read by drawBehind in the same
                            // frame.
                            geometry.colX = colX
                            geometry.rowY = rowY

                            return layout(colX.last().toInt(), rowY.last().toInt()) {
                                placeables.forEachIndexed { i, p ->
                                    p.place(colX[i % cols].toInt(), rowY[i / cols].toInt())
                                }
                            }
                        }
                    }
                },
            )
        }
    }
}

@Composable
private fun Cell(
    text: AnnotatedString,
    style: TextStyle,
    numeric: Boolean,
    h: Dp,
    v: Dp,
) {
    Text(
        text = text,
        style = style.copy(textAlign = if (numeric) TextAlign.End else TextAlign.Start),
        modifier = Modifier.padding(horizontal = h, vertical = v),
    )
}

/**
 * Accepts an optional sign or approximation mark, an optional currency symbol, digits with . , or
 * : separators and an optional unit suffix. For example "~$1,200k" and "12:30" match but "v1.2"
 * does not.
 */
private val NUMERIC = Regex("^[~≈<>±+\\-−]?\\s?[\$£€]?\\s?[0-9][0-9.,:]*\\s?(%|[kKmMbB]|ms|s|h|x|×)?$")

fun looksNumeric(s: String): Boolean {
    val t = s.trim()
    // Blank cells and dash placeholders count as numeric so a missing value doesn't flip its
    // column to left alignment.
    if (t.isEmpty() || t == "-" || t == "—" || t == "–") return true
    return NUMERIC.matches(t)
}
