package net.midevio.kit.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * The height of a text slot that reserves room for its leading:
 * the line height times a line count, converted with the current density.
 */
@Composable
@ReadOnlyComposable
public fun textSlot(leading: TextUnit, lines: Int = 1): Dp {
    val density = LocalDensity.current
    // Example: 20.sp over 2 lines is 40.sp, converted with the font scale. leading must be in sp,
    // or the conversion throws.
    return with(density) { (leading * lines).toDp() }
}
