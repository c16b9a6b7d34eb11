package net.midevio.kit.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Colour-matrix display lens: blends between the identity matrix and the
 * Bluelight matrix by an amount, with the green row scaled by warmth.
 */
object ConsoleLens {

    private val full: FloatArray = Seq1Tokens.Lens.Bluelight.matrix

    /** 4x5 identity colour matrix. */
    private val identity = floatArrayOf(
        1f, 0f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f, 0f,
        0f, 0f, 1f, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )

    /** Warmth at which [fullAt] returns the Bluelight matrix unchanged. */
    const val DEFAULT_WARMTH = 0.6667f

    /** Green multiplier at this warmth: 0.5 at warmth 0 down to 0.2 at warmth 1. */
    fun greenAt(warmth: Float): Float =
        0.5f - 0.3f * warmth.coerceIn(0f, 1f)

    /** Text and edge floors at this warmth, interpolated from the Bluelight floors table
     *  and never below the given defaults or above 1. */
    fun floorsAt(warmth: Float, textDefault: Float, edgeDefault: Float): Pair<Float, Float> {
        val floors = Seq1Tokens.Lens.Bluelight.Floors
        if (floors.isEmpty()) return textDefault to edgeDefault
        val w = warmth.coerceIn(0f, 1f)
        // Segment index, e.g. warmth 0.37 gives 7. It is capped at 19 so warmth 1 reads entries 19
        // and 20, not 21.
        val i = (w * 20).toInt().coerceAtMost(19)
        val (w0, t0, e0) = floors[i]; val (w1, t1, e1) = floors[i + 1]
        val k = ((w - w0) / (w1 - w0)).coerceIn(0f, 1f)
        return maxOf(textDefault, t0 + (t1 - t0) * k).coerceAtMost(1f) to
            maxOf(edgeDefault, e0 + (e1 - e0) * k).coerceAtMost(1f)
    }

    /** The Bluelight matrix with its green row scaled for this warmth. */
    fun fullAt(warmth: Float): FloatArray {
        // Exact float match only. Near values still go through the scaling below.
        if (warmth == DEFAULT_WARMTH) return full.copyOf()
        val gScale = greenAt(warmth) / Seq1Tokens.Lens.Bluelight.Green
        // Work on a copy so the shared Bluelight matrix is never changed.
        val m = full.copyOf()
        // Indices 5 to 9 are the green row, its offset column included. At warmth 0 the scale is
        // 0.5 / 0.3 ≈ 1.667, and at warmth 1 it is ≈ 0.667.
        for (i in 5 until 10) m[i] = full[i] * gScale
        return m
    }

    /** Linear blend from identity (amount 0) to [fullAt] (amount 1). */
    fun matrix(
        amount: Float,
        warmth: Float = DEFAULT_WARMTH,
    ): FloatArray {
        val a = amount.coerceIn(0f, 1f)
        val full = fullAt(warmth)
        return FloatArray(20) { i ->
            identity[i] + (full[i] - identity[i]) * a
        }
    }

    /** Applies the lens matrix to a single colour; alpha is kept. */
    fun apply(colour: Color, amount: Float = 1f, warmth: Float = DEFAULT_WARMTH): Color {
        // A zero or negative amount returns the colour unchanged.
        if (amount <= 0f) return colour
        val m = matrix(amount, warmth)

        // Alpha and offset columns are ignored here, so only the 3x3 colour part applies.
        fun row(i: Int): Float =
            (m[i * 5] * colour.red + m[i * 5 + 1] * colour.green + m[i * 5 + 2] * colour.blue)
                .coerceIn(0f, 1f)

        return Color(row(0), row(1), row(2), colour.alpha)
    }

    /** Draws [content] inside a box with the lens modifier applied. */
    @Composable
    operator fun invoke(
        amount: () -> Float,
        modifier: Modifier = Modifier,
        warmth: () -> Float = { DEFAULT_WARMTH },
        content: @Composable () -> Unit,
    ) {
        Box(modifier = modifier.lens(amount, warmth), propagateMinConstraints = true) {
            content()
        }
    }
}
