package net.midevio.kit.ui

/** A horizontal span from [left] to [right]. */
data class Ink(val left: Float, val right: Float) {
    /**
     * Negative when right is less than left; no ordering is enforced.
     */
    val width: Float
        get() = right - left
}
