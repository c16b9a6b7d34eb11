package net.midevio.kit.ui

/** Горизонтальный отрезок от [left] до [right]. */
data class Ink(val left: Float, val right: Float) {
    /**
     * Negative when right is less than left; no ordering is enforced.
     */
    val width: Float
        get() = right - left
}
