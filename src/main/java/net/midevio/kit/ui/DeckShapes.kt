package net.midevio.kit.ui

import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * The deck's shape vocabulary: the named radii surfaces reach for instead of a raw
 * RoundedCornerShape(dp) literal.
 */
object DeckShapes {
    /** Radius.rounded on every corner. */
    val R4 = RoundedCornerShape(Seq1Tokens.Radius.Rounded)

    /** Radius.lg on every corner. */
    val R8 = RoundedCornerShape(Seq1Tokens.Radius.Lg)

    /** Radius.xl on every corner. */
    val R12 = RoundedCornerShape(Seq1Tokens.Radius.Xl)

    /** Radius.xxl on every corner. */
    val R16 = RoundedCornerShape(Seq1Tokens.Radius.Xxl)

    /** Fully round at any size. */
    val Pill = RoundedCornerShape(percent = 50)

    /** A bottom sheet's edge: rounded top, flat bottom. */
    val SheetTop = RoundedCornerShape(
        topStart = Seq1Tokens.Radius.Xxl, topEnd = Seq1Tokens.Radius.Xxl
    )

    /** A code fence tab: flat on the start side, rounded on the end side. */
    val CodeFence = RoundedCornerShape(
        topStart = Seq1Tokens.Radius.None, topEnd = Seq1Tokens.Radius.Rounded,
        bottomEnd = Seq1Tokens.Radius.Rounded, bottomStart = Seq1Tokens.Radius.None
    )

    /** The user's bubble: a tighter bottom-end corner. */
    val UserBubble = RoundedCornerShape(
        topStart = Seq1Tokens.Radius.Xxl, topEnd = Seq1Tokens.Radius.Xxl,
        bottomEnd = Seq1Tokens.Radius.Rounded, bottomStart = Seq1Tokens.Radius.Xxl
    )

    /** The interlocutor's bubble: a tighter bottom-start corner. */
    val TheirCard = RoundedCornerShape(
        topStart = Seq1Tokens.Radius.Xxl, topEnd = Seq1Tokens.Radius.Xxl,
        bottomEnd = Seq1Tokens.Radius.Xxl, bottomStart = Seq1Tokens.Radius.Rounded
    )
}
