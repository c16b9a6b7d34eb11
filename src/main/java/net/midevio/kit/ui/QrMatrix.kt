package net.midevio.kit.ui

/**
 * A symbol's dark cells on a square grid, stored row by row, without margins or sizes.
 */
class QrMatrix(
    /** Modules per side, without any quiet zone around them. */
    val size: Int,
    private val dark: BooleanArray,
) {
    /**
     * Row-major; x and y must each lie in 0 until size.
     */
    operator fun get(x: Int, y: Int): Boolean = dark[y * size + x]
}
