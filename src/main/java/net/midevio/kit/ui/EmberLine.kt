package net.midevio.kit.ui

/**
 * The Ember line rail: the bluelight-lens stops rendered along the temperature rule, the
 * magnetic-detent snap, and the haptic-tick crossing test. The stop table comes from Seq1Tokens.
 */
object EmberLine {

    /** The stops, capitalized for display. */
    val stops: List<Pair<String, Float>> =
        Seq1Tokens.Lens.Bluelight.Stops.map { (n, w) -> n.replaceFirstChar { it.uppercase() } to w }

    /** Magnetic snap + haptic tick fire ONLY at the rail's marked points: the rendered stops plus the
     *  neutral square-off. */
    val detents: List<Float> = (stops.map { it.second } + ConsoleLens.DEFAULT_WARMTH).distinct().sorted()

    /** How close a drag must get to a detent to magnetize. */
    const val SNAP = 0.03f

    /** Hold duration, in ms. */
    const val HOLD_MS = 450

    /** How long a revealed label lingers. */
    const val LINGER_MS = 1400L
    /** The longer linger variant. */
    const val LINGER_KEYS_MS = 4_000L

    /** The stop nearest [warmth]. */
    fun nameAt(warmth: Float): String =
        stops.minBy { kotlin.math.abs(it.second - warmth) }.first

    /** Snap a free temperature to a detent when it lands within [SNAP] of one. */
    fun snap(warmth: Float): Float {
        // Out-of-range input is clamped first, so 1.2 becomes 1.0 and can still snap to a detent
        // within SNAP of 1.0.
        val w = warmth.coerceIn(0f, 1f)
        val nearest = detents.minBy { kotlin.math.abs(it - w) }
        return if (kotlin.math.abs(nearest - w) <= SNAP) nearest else w
    }

    /** One stop warmer (+1) or cooler (otherwise); stays at the last or first stop at the ends. */
    fun step(warmth: Float, direction: Int): Float {
        val s = stops.map { it.second }
        // The EPS margin keeps a warmth already sitting on a stop from counting as the next stop,
        // so stepping always moves unless it is at an end.
        return if (direction > 0) (s.firstOrNull { it > warmth + EPS } ?: s.last())
        else (s.lastOrNull { it < warmth - EPS } ?: s.first())
    }

    /** Whether a warmth change crossed a detent (a haptic tick) — the snapped arrival counts. */
    fun ticks(from: Float, to: Float): Boolean {
        // Moves smaller than EPS never tick, even when they land on a detent.
        if (kotlin.math.abs(to - from) < EPS) return false
        val lo = minOf(from, to)
        val hi = maxOf(from, to)
        // Detents must lie strictly between the two values, which excludes the one being left;
        // landing on a detent counts. From 0.70 to 0.60, a detent at 0.6667 ticks.
        return detents.any { d -> (d > lo + EPS && d < hi - EPS) || kotlin.math.abs(d - to) < EPS }
    }

    private const val EPS = 0.0005f
}
