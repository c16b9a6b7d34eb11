package net.midevio.kit.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/**
 * The role of one line of text. The role decides both how the line looks and how far it sits
 * from the line after it.
 */
enum class LineRole {
    Title,

    Subtitle,

    /** Wrapping text, paragraph-spaced from following body text. */
    Body,

    Meta,

    /** A caption for the value that follows it. */
    Label,

    Value;

    /** The gap following this line when [after] follows it. */
    fun gapAfter(after: LineRole): Dp = when (this) {
        // Title, Subtitle, Meta and Value give the same gap whatever follows.
        Title -> Rhythm.Text.headingToContent
        Subtitle -> Rhythm.Text.titleToSubtitle
        // Only Body followed by Body gets the paragraph gap. Body before any other role gets the
        // title-to-body gap.
        Body -> if (after == Body) Rhythm.Text.paragraphGap else Rhythm.Text.titleToBody
        Meta -> Rhythm.Text.metaGap
        // A Label takes the wider title-to-body gap only before a Value. Before anything else it
        // gets the meta gap.
        Label -> if (after == Value) Rhythm.Text.titleToBody else Rhythm.Text.metaGap
        Value -> Rhythm.Text.labelToValue
    }

    /** The role's typographic style. */
    val style: TextStyle
        get() = when (this) {
            Title -> Type.title
            Subtitle -> Type.subtitle
            Body -> Type.body
            Meta -> Type.meta
            Label -> Type.label
            Value -> Type.value
        }

    /** Body wraps; every other role is one line. */
    val maxLines: Int
        get() = if (this == Body) Int.MAX_VALUE else 1
}
