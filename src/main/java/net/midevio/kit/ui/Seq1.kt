/*
 * Gathers colour values from T under shorter names in one object, adds alpha variants of the
 * display and teal colours, and maps a model token to its identity colour, matching
 * case-insensitively so "Opus" and "opus" give the same colour.
 */
package net.midevio.kit.ui

import androidx.compose.ui.graphics.Color

object Seq1 {
    // Surfaces.
    val stone900 = T.Stone900
    val stone800 = T.Stone800
    val stone700 = T.Stone700
    val stone950 = T.Stone950
    val lockBg = T.LockBg

    val display = T.Display
    val teal = T.Teal
    val waveTeal = T.WaveTeal
    // The `display` / `teal` colour at a given alpha.
    fun display(a: Float) = display.copy(alpha = a)
    /**
     * Color.copy returns a new colour with only alpha replaced, so teal(0.4f) keeps teal's RGB at
     * 40% opacity and leaves the shared teal value unchanged.
     */
    fun teal(a: Float) = teal.copy(alpha = a)
    val amber500 = T.Amber500
    val amber400 = T.Amber400
    val amber300 = T.Amber300
    val violet500 = T.Violet500
    val violet400 = T.Violet400
    val pink400 = T.Pink400
    val orange400 = T.Orange400
    val blue500 = T.Blue500
    val indigo400 = T.Indigo400
    val red500 = T.Red500
    val red400 = T.Red400
    val red300 = T.Red300
    val green400 = T.Green400
    val green300 = T.Green300

    val lilac = T.Lilac

    // Model identity colours.
    val haiku = T.Haiku
    val sonnet = T.Sonnet
    /**
     * modelColour returns these values; an unlisted token such as "mini", or a null model, yields
     * null instead.
     */
    val opus = T.Opus
    val fable = T.Fable

    // Map a model token ("opus"/"sonnet"/"fable"/"haiku") to its identity colour, or null
    // when unknown / absent.
    fun modelColour(model: String?): Color? = when (model?.lowercase()) {
        "opus" -> opus
        "sonnet" -> sonnet
        "haiku" -> haiku
        "fable" -> fable
        else -> null
    }

    // Terminal chrome.
    val termBg = T.TermBg
    val termText = T.TermText
    val termKeyBar = T.TermKeyBar
    val termComposer = T.TermComposer
    val termError = T.TermError
}
