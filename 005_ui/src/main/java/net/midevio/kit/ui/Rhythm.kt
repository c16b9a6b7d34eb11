package net.midevio.kit.ui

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
    val gutter = L.gutter

    /** Vertical gap between major sections. */
    val sectionGap = L.sectionGap

    /** Gap between a section heading and its group of cards. */
    val groupGap = L.groupGap

    /** Padding inside a card (regular). */
    val cardPad = L.cardPad

    /** Padding inside a card (dense). */
    val cardPadDense = L.cardPadDense

    /** Gap between repeated rows in a list group. */
    val listGap = L.listGap

    /** Vertical padding inside a list row. */
    val rowPadY = L.rowPadY

    /** Gap between an icon container and the row text. */
    val iconGap = L.iconGap

    /** Gap between small inline items (a pill and count, a label and value). */
    val inlineGap = L.inlineGap

    /** Gap between buttons in a row. */
    val buttonGap = L.buttonGap

    /** Side padding of a bottom sheet / dialog body. */
    val sheetPadX = L.sheetPadX

    /** Vertical padding of a bottom sheet / dialog body. */
    val sheetPadY = L.sheetPadY

    /** Gap between fields in a form. */
    val fieldGap = L.fieldGap

    /** Minimum height of a list row. */
    val rowMin = Seq1Tokens.Component.ListRow.minHeight

    /** Minimum touch target. */
    val touchMin = Seq1Tokens.Component.Touch.min

    // ── Text rhythm ───────────────────────────────────────────────────────
    object Text {
        /**
         * These mirror Seq1Tokens.Layout.Text one to one and keep no scale of their own, so adjust
         * the token rather than this object.
         */
        val titleToSubtitle = Seq1Tokens.Layout.Text.titleToSubtitle
        val titleToBody = Seq1Tokens.Layout.Text.titleToBody
        val labelToValue = Seq1Tokens.Layout.Text.labelToValue
        val metaGap = Seq1Tokens.Layout.Text.metaGap
        val headingToContent = Seq1Tokens.Layout.Text.headingToContent
        val paragraphGap = Seq1Tokens.Layout.Text.paragraphGap
    }
}
