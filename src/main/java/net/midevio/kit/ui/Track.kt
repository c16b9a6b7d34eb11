/*
 * Re-exports four tracking values from Seq1Tokens.Text.Track under shorter names.
 */
package net.midevio.kit.ui

/** Letter-spacing steps, in em. */
object Track {
    val wide = Seq1Tokens.Text.Track.Wide
    val widest = Seq1Tokens.Text.Track.Widest
    val x2 = Seq1Tokens.Text.Track.X2
    val x25 = Seq1Tokens.Text.Track.X25
}
