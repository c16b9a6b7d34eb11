package net.midevio.kit.ui

/** Geometry of the styled QR mark: quiet zone, finder size, and the centred badge. */
object StyledQrLayout {
    const val QUIET = 4
    const val FINDER = 7

    /** Badge side in modules: a fifth of [n], bumped to the next odd count when even, and at least 5. */
    fun badgeModules(n: Int): Int = (n / 5).let { if (it % 2 == 0) it + 1 else it }.coerceAtLeast(5)

    /** Whether (x, y) lies in one of the three corner finder squares of an n-module matrix. */
    fun isFinder(x: Int, y: Int, n: Int): Boolean =
        (x < FINDER && y < FINDER) ||
            (x >= n - FINDER && y < FINDER) ||
            (x < FINDER && y >= n - FINDER)

    /** Whether (x, y) lies inside the centred b-by-b badge footprint. */
    fun inBadge(x: Int, y: Int, n: Int, b: Int): Boolean {
        // For n = 25 and b = 5, a = 10, so the badge covers modules 10 to 14 on both axes.
        val a = (n - b) / 2
        return x in a until a + b && y in a until a + b
    }
}
