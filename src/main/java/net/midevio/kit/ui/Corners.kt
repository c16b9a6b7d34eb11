package net.midevio.kit.ui

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Resolved corner radii (pixels) in physical corner order. */
data class Corners(
    val topLeft: Float,
    val topRight: Float,
    val bottomRight: Float,
    val bottomLeft: Float
) {
    constructor(all: Float) : this(all, all, all, all)

    /**
     * This compares floats exactly, so 4.0 and 4.0001 count as different.
     */
    val uniform: Boolean get() = topLeft == topRight && topRight == bottomRight && bottomRight == bottomLeft

    /** Grow (delta > 0) or shrink (delta < 0) every corner, floored at 0. */
    fun grow(delta: Float): Corners = Corners(
        maxOf(0f, topLeft + delta),
        maxOf(0f, topRight + delta),
        maxOf(0f, bottomRight + delta),
        maxOf(0f, bottomLeft + delta)
    )

    /** Each radius at most half the smaller side. */
    fun clamp(s: Size): Corners {
        // For example, on a 40×100 size every radius is capped at 20.
        val m = s.minDimension / 2f
        return Corners(minOf(topLeft, m), minOf(topRight, m), minOf(bottomRight, m), minOf(bottomLeft, m))
    }

    companion object {
        /**
         * Resolve a [CornerBasedShape]'s start/end corners against LayoutDirection into physical
         * topLeft/topRight/bottomRight/bottomLeft radii: an RTL surface's start corners land on the
         * RIGHT.
         */
        fun of(shape: CornerBasedShape, size: Size, density: Density, dir: LayoutDirection): Corners {
            val ts = shape.topStart.toPx(size, density); val te = shape.topEnd.toPx(size, density)
            val be = shape.bottomEnd.toPx(size, density); val bs = shape.bottomStart.toPx(size, density)
            // In RTL the start corners sit on the right. For example, with topStart 8 and topEnd
            // 0, topLeft becomes 0 and topRight becomes 8.
            return if (dir == LayoutDirection.Ltr) Corners(ts, te, be, bs) else Corners(te, ts, bs, be)
        }
    }
}
