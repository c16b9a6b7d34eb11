package net.midevio.kit.desktop

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1Tokens

/**
 * Native-window chrome constants and rules. The geometry they have to hold is read back off the
 * live window by [ChromeGeometry].
 */
internal object ChromeRules {

    // ── Control row ─────────────────────────────────────────────────────────────

    /** The lights' working width. */
    val macLightSlot: Dp = Seq1Tokens.Component.Chrome.MacLightSlot

    val macLightLead: Dp = Seq1Tokens.Component.Chrome.MacLightLead

    /** The control-row height. */
    val compactRow: Dp = Seq1Tokens.Component.Chrome.RowCompact

    /** The clearance controls need below the lights' vertical band. */
    val macControlTopClear: Dp = Seq1Tokens.Component.Chrome.MacControlTopClear

    /** A compact may reuse the main window's clearance only if it actually clears the lights. */
    fun clearsTopBand(row: Dp, height: Dp): Boolean = (row - height) / 2 >= macControlTopClear

    /** Fullscreen has no lights, so no inset. */
    fun leadingInset(isMac: Boolean, fullscreen: Boolean): Dp =
        if (isMac && !fullscreen) macLightSlot else 0.dp

    /** The inset animation: 200ms with the standard curve. */
    val slotAnimation: AnimationSpec<Dp> =
        tween(Seq1Tokens.Motion.Duration.Chrome, easing = Seq1Tokens.Motion.Curve.Standard)

    /**
     * What a double-click on the title band does.
     */
    fun doubleClickAction(
        actionOnDoubleClick: String?,
        miniaturizeOnDoubleClick: Boolean?,
        fullscreen: Boolean,
    ): DoubleClickAction = when {
        // Checked first, so in fullscreen neither preference has any effect and a double-click
        // does nothing.
        fullscreen -> DoubleClickAction.None
        // The match ignores case and does not depend on the locale. Any value other than minimize
        // or none gives Zoom. Once the string is present, the Boolean preference is never
        // consulted, even when it is true.
        actionOnDoubleClick != null -> when (actionOnDoubleClick.lowercase()) {
            "minimize" -> DoubleClickAction.Minimise
            "none" -> DoubleClickAction.None
            else -> DoubleClickAction.Zoom
        }
        // Without the string preference, the Boolean one decides.
        miniaturizeOnDoubleClick == true -> DoubleClickAction.Minimise
        else -> DoubleClickAction.Zoom
    }
}
