package net.midevio.kit.ui

/** Shared stroke widths: the hairline rule, the focus outline, and the launch-key ring thickness. */
object Strokes {
    /**
     * Each width is read from Seq1Tokens, so change it there.
     */
    val hairline = Seq1Tokens.Stroke.Hairline
    val focus = Seq1Tokens.Stroke.Focus
    val ring = Seq1Tokens.Component.LaunchKey.Ring
}
