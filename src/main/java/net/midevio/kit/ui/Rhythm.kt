package net.midevio.kit.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

/**
 * Spacing scale derived from [Seq1Tokens]. Features compose from these
 * rather than from raw dp literals.
 */
object Rhythm {
    /**
     * Every spacing value here is a direct alias of a Seq1Tokens.Layout token, so changing a token
     * moves every feature that uses the alias.
     */
    private val L = Seq1Tokens.Layout

    // ── Spacing ───────────────────────────────────────────────────────────
    /** Side padding of a screen / pane. */
    val gutter = L.Gutter

    /** Vertical gap between major sections. */
    val sectionGap = L.SectionGap

    /** Gap between a section heading and its group of cards. */
    val groupGap = L.GroupGap

    /** Padding inside a card (regular). */
    val cardPad = L.CardPad

    /** Padding inside a card (dense). */
    val cardPadDense = L.CardPadDense

    /** Gap between repeated rows in a list group. */
    val listGap = L.ListGap

    /** Vertical padding inside a list row. */
    val rowPadY = L.RowPadY

    /** Gap between an icon container and the row text. */
    val iconGap = L.IconGap

    /** Gap between small inline items (a pill and count, a label and value). */
    val inlineGap = L.InlineGap

    /** Gap between buttons in a row. */
    val buttonGap = L.ButtonGap

    /** Side padding of a bottom sheet / dialog body. */
    val sheetPadX = L.SheetPadX

    /** Vertical padding of a bottom sheet / dialog body. */
    val sheetPadY = L.SheetPadY

    /** Gap between fields in a form. */
    val fieldGap = L.FieldGap

    /** Minimum height of a list row. */
    val rowMin = Seq1Tokens.Component.ListRow.MinHeight

    /** Minimum touch target. */
    val touchMin = Seq1Tokens.Component.Touch.Min

    // ── Text rhythm ───────────────────────────────────────────────────────
    object Text {
        /**
         * These mirror Seq1Tokens.Layout.Text one to one and keep no scale of their own, so adjust
         * the token rather than this object.
         */
        val titleToSubtitle = Seq1Tokens.Layout.Text.TitleToSubtitle
        val titleToBody = Seq1Tokens.Layout.Text.TitleToBody
        val labelToValue = Seq1Tokens.Layout.Text.LabelToValue
        val metaGap = Seq1Tokens.Layout.Text.MetaGap
        val headingToContent = Seq1Tokens.Layout.Text.HeadingToContent
        val paragraphGap = Seq1Tokens.Layout.Text.ParagraphGap
    }
}

/**
 * Stacks [lines] vertically, spacing each line by its role's gap after the previous line's role.
 * Empty lines are skipped unless they ask to reserve their space.
 */
@Composable
fun TextStack(
    lines: List<StackLine>,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        var prev: LineRole? = null
        for (line in lines) {
            // A skipped line never becomes prev, so the next shown line's gap is measured from the
            // last line actually drawn. A reserved empty line still counts and keeps its gap.
            if (line.text.isEmpty() && !line.reserve) continue
            // The gap above a line depends on the role of the line before it.
            val topPad = prev?.let { line.role.gapAfter(it) }
            // The first drawn line has no prev, so it gets no top padding and sits flush with the
            // column's top.
            var m = topPad?.let { Modifier.padding(top = it) } ?: Modifier
            if (line.tag.isNotEmpty()) m = m.testTag(line.tag)
            Text(
                line.text,
                modifier = m,
                color = line.colour,
                style = line.style ?: line.role.style,
                // Clamp to the line's max lines with an ellipsis instead of clipping.
                overflow = TextOverflow.Ellipsis,
                maxLines = line.maxLines,
                minLines = 1,
            )
            // Updated only after a line is drawn, so gaps always pair adjacent visible roles.
            prev = line.role
        }
    }
}

/**
 * Title / subtitle / meta convenience over [TextStack]; a null subtitle or meta is left out.
 */
@Composable
fun TextStack(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    meta: String? = null,
    titleColour: Color = Color.Unspecified,
    subtitleColour: Color = Color.Unspecified,
    metaColour: Color = Color.Unspecified,
    titleStyle: TextStyle? = null,
    subtitleStyle: TextStyle? = null,
    metaStyle: TextStyle? = null,
) {
    // The title is always passed on. listOfNotNull drops only a null subtitle or meta.
    TextStack(
        listOfNotNull(
            StackLine(title, LineRole.Title, titleColour, titleStyle),
            subtitle?.let { StackLine(it, LineRole.Subtitle, subtitleColour, subtitleStyle) },
            meta?.let { StackLine(it, LineRole.Meta, metaColour, metaStyle) },
        ),
        modifier,
    )
}

/**
 * A full-width list row: an optional leading slot and the [content] column inside the
 * (optionally clickable) area, followed by an optional trailing slot.
 */
@Composable
fun RhythmRow(
    modifier: Modifier = Modifier,
    minHeight: Dp = Rhythm.rowMin,
    /** Leading content inset — the row's left gutter. */
    inset: Dp = Rhythm.gutter,
    /** Trailing inset. Defaults to [inset] (symmetric). */
    endInset: Dp = inset,
    /** UI-test locator, applied as a test tag on the row when non-empty. */
    tag: String = "",
    onClick: (() -> Unit)? = null,
    /** Click affordance label for [onClick] (e.g. "edit") — not the row's name. */
    clickLabel: String? = null,
    /** A row-leading slot (e.g. a thumbnail / icon), placed before [content]. */
    leading: (@Composable () -> Unit)? = null,
    /** A row-actions slot — outside the clickable area, so its own clicks fire; separated by [Rhythm.inlineGap]. */
    trailing: (@Composable RowScope.() -> Unit)? = null,
    /** The row's main content, laid out in a weighted column. */
    content: @Composable () -> Unit,
) {
    Row(
        modifier.fillMaxWidth()
            .heightIn(min = minHeight)
            .let { if (tag.isEmpty()) it else it.testTag(tag) }
            .padding(start = inset, end = endInset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets this clickable part take whatever width the trailing slot leaves, so
        // trailing keeps its natural width at the end.
        Row(
            Modifier
                .weight(1f)
                .heightIn(min = minHeight)
                .let { if (onClick != null) it.clickable(onClickLabel = clickLabel, role = Role.Button, onClick = onClick) else it }
                .padding(vertical = Rhythm.rowPadY),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leading != null) {
                leading()
                // The gap is added only with a leading slot, so content starts flush when there is
                // none.
                Spacer(Modifier.width(Rhythm.iconGap))
            }
            Column(Modifier.weight(1f)) { content() }
        }
        if (trailing != null) {
            // As with leading, no gap is added when there is no trailing slot.
            Spacer(Modifier.width(Rhythm.inlineGap))
            trailing()
        }
    }
}
