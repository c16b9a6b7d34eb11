package net.midevio.kit.ui

import androidx.compose.ui.unit.em

/** Letter-spacing steps, in em. */
object Track {
    val wide = 0.025.em
    /**
     * Em scales with font size: at 16sp text, 0.1em is 1.6sp.
     */
    val widest = 0.1.em
    val x2 = 0.2.em
    val x25 = 0.25.em
}
