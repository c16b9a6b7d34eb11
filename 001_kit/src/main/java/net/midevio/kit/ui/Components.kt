package net.midevio.kit.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The small radius used by ModelBadge.
val R4 = RoundedCornerShape(4.dp)

/** .model-badge: a 1px rule in the model hue at 0.3α, tracked mono, that hue. */
@Composable
fun ModelBadge(model: String) {
    // A model with no colour renders no badge at all, not an uncoloured one.
    val hue = Seq1.modelColour(model) ?: return
    Text(
        model.uppercase(),
        modifier = Modifier
            .border(1.dp, hue.copy(alpha = 0.30f), R4)
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = hue,
        style = mono(size = 8, weight = FontWeight.Bold, tracking = Track.widest),
    )
}

/** A repeating pulse alpha, from 1 down to `low` and back. */
@Composable
fun pulseAlpha(periodMs: Int = 2000, low: Float = 0.5f): Float {
    val t = androidx.compose.animation.core.rememberInfiniteTransition(label = "pulse")
    // Each leg takes periodMs / 2 and Reverse plays it back, so a full 1→low→1 cycle is periodMs.
    // The default 2000 gives 1000 ms down and 1000 ms up.
    val a by t.animateFloat(
        initialValue = 1f, targetValue = low,
        animationSpec = infiniteRepeatable(tween(periodMs / 2, easing = androidx.compose.animation.core.FastOutSlowInEasing),
            RepeatMode.Reverse), label = "a")
    return a
}

/** A breathing alpha between 0.35 and 0.90. */
@Composable
fun warmBreathe(): Float {
    val t = androidx.compose.animation.core.rememberInfiniteTransition(label = "breathe")
    // Each direction takes 1200 ms, so one full breath lasts 2400 ms.
    val a by t.animateFloat(
        initialValue = 0.35f, targetValue = 0.9f,
        animationSpec = infiniteRepeatable(tween(1200, easing = androidx.compose.animation.core.FastOutSlowInEasing),
            RepeatMode.Reverse), label = "a")
    return a
}

/** The login glow: 0.35→0.85 over 3s. */
@Composable
fun loginPulse(): Float {
    val t = androidx.compose.animation.core.rememberInfiniteTransition(label = "login")
    // The 3 s is one leg; a full rise and fall lasts 6 s.
    val a by t.animateFloat(
        initialValue = 0.35f, targetValue = 0.85f,
        animationSpec = infiniteRepeatable(tween(3000, easing = androidx.compose.animation.core.FastOutSlowInEasing),
            RepeatMode.Reverse), label = "a")
    return a
}

/** A linear continuous rotation in degrees, one turn per `periodMs`. */
@Composable
fun spinDegrees(periodMs: Int = 900): Float {
    val t = androidx.compose.animation.core.rememberInfiniteTransition(label = "spin")
    // The default Restart mode jumps from 360 back to 0, which is the same angle, so the spin
    // shows no seam.
    val d by t.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(androidx.compose.animation.core.tween(periodMs,
            easing = androidx.compose.animation.core.LinearEasing)), label = "d")
    return d
}

/**
 * .lamp — a small status light, round or square, filled or hollow.
 * OFF renders as a dull radial gradient of the colour.
 * `state` adds the accessible state description the colour alone cannot carry.
 */
@Composable
fun Lamp(
    colour: Color,
    alpha: Float = 1f,
    hollow: Boolean = false,
    square: Boolean = false,
    state: String? = null,
    off: Boolean = false,
) {
    Box(
        modifier = Modifier
            .size(6.dp)
            .then(if (state != null) Modifier.semantics { stateDescription = state } else Modifier)
            // A soft radial glow behind a lit, filled lamp.
            .drawBehind {
                if (!hollow && !off) {
                    // This draw sits before .alpha(alpha), so that layer does not fade it; the
                    // glow scales by alpha itself. With a 6 dp lamp the glow reaches 7.8 dp, past
                    // the box edge.
                    val r = size.minDimension / 2f
                    drawCircle(
                        brush = androidx.compose.ui.graphics.Brush.radialGradient(
                            0f to colour.copy(alpha = 0.32f * alpha),
                            1f to Color.Transparent, center = center,
                            radius = r * 2.6f), center = center, radius = r * 2.6f)
                }
            }
            .alpha(alpha)
            .drawWithContent {
                val r = size.minDimension / 2f
                // Hollow is checked before off, so a hollow lamp keeps its outline when off.
                if (hollow) {
                    // A stroke is centred on its path. Shrinking the radius by w/2 keeps the
                    // circle inside the box: 3 dp − 0.5 dp = 2.5 dp.
                    val w = 1.dp.toPx()
                    if (square) drawRect(colour, style = Stroke(width = w))
                    else drawCircle(colour, radius = r - w / 2f, style = Stroke(width = w))
                } else if (off) {
                    val dull = androidx.compose.ui.graphics.Brush.radialGradient(
                        0f to colour.copy(alpha = 0.30f), 1f to colour.copy(alpha = 0.16f),
                        center = center, radius = r)
                    if (square) drawRect(dull) else drawCircle(dull)
                } else if (square) drawRect(colour) else drawCircle(colour)
            },
    )
}
