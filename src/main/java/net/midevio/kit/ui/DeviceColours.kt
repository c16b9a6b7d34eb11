package net.midevio.kit.ui

import androidx.compose.ui.graphics.Color

/**
 * One hue per client device: known devices take the fixed device palette; any other id still
 * gets a stable [Seq1Tokens.Colour.DeviceSpare] hue.
 */
object DeviceColours {
    private val known = Seq1Tokens.Colour.Device.byKey
    private val spare = Seq1Tokens.Colour.DeviceSpare.byKey.values.toList()

    /** Colour for a device id: a fixed palette slot for the known ids, else a stable
     * spare hue picked by the id's hash code. */
    fun of(id: String): Color {
        known[id]?.let { return it }
        // mod keeps the index non-negative even when hashCode is negative; the same id always maps
        // to the same spare slot.
        return spare[id.hashCode().mod(spare.size)]
    }
}
