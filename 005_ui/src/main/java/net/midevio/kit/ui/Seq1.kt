package net.midevio.kit.ui

import androidx.compose.ui.graphics.Color

/**
 * Flat aliases: each member re-exports the same-named value of `T`, so callers can use these
 * colours without naming `T`.
 */
object Seq1 {
    // Surfaces.
    val stone900 = T.stone900
    val stone800 = T.stone800
    val stone700 = T.stone700
    val stone950 = T.stone950
    val lockBg = T.lockBg

    val display = T.display
    val teal = T.teal
    val waveTeal = T.waveTeal
    // The `display` / `teal` colour at a given alpha.
    fun display(a: Float) = display.copy(alpha = a)
    /**
     * `copy` keeps the red, green and blue channels and replaces only alpha, which Compose expects
     * within 0f..1f; teal(0.5f) gives half-opaque teal.
     */
    fun teal(a: Float) = teal.copy(alpha = a)
    val amber500 = T.amber500
    val amber400 = T.amber400
    val amber300 = T.amber300
    val violet500 = T.violet500
    val violet400 = T.violet400
    val pink400 = T.pink400
    val orange400 = T.orange400
    val blue500 = T.blue500
    val indigo400 = T.indigo400
    val red500 = T.red500
    val red400 = T.red400
    val red300 = T.red300
    val green400 = T.green400
    val green300 = T.green300

    val lilac = T.lilac

    // Model identity colours.
    val haiku = T.haiku
    val sonnet = T.sonnet
    val opus = T.opus
    val fable = T.fable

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
    val termBg = T.termBg
    val termText = T.termText
    val termKeyBar = T.termKeyBar
    val termComposer = T.termComposer
    val termError = T.termError
}
