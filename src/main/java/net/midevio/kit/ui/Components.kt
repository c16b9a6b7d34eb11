package net.midevio.kit.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight

/** Border radius — the `rounded` radius token as a shape. */
val R4 = RoundedCornerShape(Seq1Tokens.Radius.Rounded)

/** Component geometry tokens used by shared atoms. */
private val modelBadgeTokens = Seq1Tokens.Component.ModelBadge

/** Motion duration tokens. */
private val durationTokens = Seq1Tokens.Motion.Duration

/** Motion curve used by shared state atoms. */
private val ease = Seq1Tokens.Motion.Curve.Standard

/**
 * Model badge — bordered, never filled. Model colour as text + a 30%
 * border, `rounded`. Never renders when the model is unmapped.
 */
@Composable
fun ModelBadge(model: String) {
    // An unmapped model returns before any layout, so nothing is emitted, not even an empty
    // border.
    val c = consoleColours.model(model) ?: return
    Text(
        text = model.uppercase(),
        modifier = Modifier
            .border(modelBadgeTokens.Border, c.copy(alpha = 0.3f), R4)
            .padding(horizontal = modelBadgeTokens.PadX, vertical = modelBadgeTokens.PadY),
        style = mono(8, FontWeight.Bold, Track.widest),
        color = c,
    )
}

/**
 * Subtle pulse alpha — a soft breathing between 1 and [low] (NOT a hard 1→0 strobe).
 * ~2s period. When reduced motion is on, call with low == 1f so this stays a constant
 * (no motion).
 */
@Composable
fun pulseAlpha(periodMs: Int = durationTokens.Pulse, low: Float = 0.5f): Float {
    val t = rememberInfiniteTransition(label = "pulse")
    // Each tween leg runs periodMs / 2 and Reverse plays it back, so one full 1 → low → 1 cycle
    // takes periodMs (2000 gives 1000ms down, 1000ms up). With low == 1f both ends match and the
    // value never moves.
    val a by t.animateFloat(
        initialValue = 1f,
        targetValue = low,
        animationSpec = infiniteRepeatable(
            animation = tween(periodMs / 2, easing = ease),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "a"
    )
    return a
}

/**
 * Warm breathe — a soft 0.35→0.9 alpha pulse, slower than [pulseAlpha] (2.4s period).
 */
@Composable
fun warmBreathe(): Float {
    // 2400 / 2 gives 1200ms each way, a 2.4s round trip.
    val t = rememberInfiniteTransition(label = "breathe")
    val a by t.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationTokens.Breathe / 2, easing = ease),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "a"
    )
    return a
}

/**
 * Login-button colour pulse — alpha oscillating slowly 0.35↔0.85 (6s period).
 * Caller supplies the button colour; only alpha moves.
 */
@Composable
fun loginPulse(): Float {
    // 6000 / 2 gives 3000ms each way, a 6s round trip.
    val t = rememberInfiniteTransition(label = "login")
    val a by t.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationTokens.LoginPulse / 2, easing = ease),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "a"
    )
    return a
}

/**
 * Spinner rotation — 0→360 linear loop.
 */
@Composable
fun spinDegrees(periodMs: Int = durationTokens.Spin): Float {
    // No repeatMode is given, so the loop restarts. 360° and 0° look the same, so the jump back
    // does not show.
    val t = rememberInfiniteTransition(label = "spin")
    val d by t.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(periodMs, easing = LinearEasing)),
        label = "d"
    )
    return d
}

/**
 * The lamp primitive — a coloured dot with a soft radial glow. `hollow` = outline ring.
 * `square` = square lamp instead of a circle. `alpha` < 1 lets the caller dim/pulse.
 * No shadows — glow drawn radially.
 */
@Composable
fun Lamp(
    colour: Color,
    alpha: Float = 1f,
    hollow: Boolean = false,
    square: Boolean = false,
    /**
     * Plain-language state for screen readers, set as the state description.
     * null = decorative (no description).
     */
    state: String? = null,
    /**
     * Inactive — no glow, drawn as a dull radial fill of the colour.
     */
    off: Boolean = false,
) {
    // Semantics are attached only when state is non-null, so a decorative lamp adds no state
    // description.
    Box(
        Modifier
            .size(Seq1Tokens.Component.Lamp.Size)
            .then(if (state != null) Modifier.semantics { stateDescription = state } else Modifier)
            .drawBehind {
                // soft glow — a wide radial fade behind the lamp (off = dull, no glow)
                if (!hollow && !off) {
                    // The glow gradient and circle reach 2.6 × r, past the lamp's bounds (a 10px
                    // box gives r = 5 and a 13px glow). drawBehind does not clip here, so the glow
                    // spills onto neighbours.
                    val r = size.minDimension / 2f
                    // The glow sits outside the alpha layer below, so alpha is multiplied into its
                    // colour by hand to make it dim along with the dot.
                    drawCircle(
                        brush = Brush.radialGradient(
                            0f to colour.copy(alpha = 0.32f * alpha),
                            1f to Color.Transparent,
                            center = center, radius = r * 2.6f,
                        ),
                        radius = r * 2.6f, center = center,
                    )
                }
            }
            // Compose a node's draw ops into an offscreen buffer at `alpha` and blend
            // once, so the dim is a true alpha dim. The glow above is not part of
            // this layer (added before this).
            .alpha(alpha)
            .drawWithContent {
                val r = size.minDimension / 2f
                if (hollow) {
                    // hollow ring, sized to the lamp
                    val sw = Seq1Tokens.Stroke.Hairline.toPx()  // hairline outline
                    // The stroke is centred on the path, so the circle's radius is pulled in by
                    // half the stroke width to keep the ring inside the box.
                    if (square) drawRect(color = colour, style = Stroke(sw))
                    else drawCircle(color = colour, radius = r - sw / 2f, style = Stroke(sw))
                } else if (off) {
                    // inactive — dull radial fill, no glow
                    val fill = Brush.radialGradient(
                        0f to colour.copy(alpha = 0.30f),
                        1f to colour.copy(alpha = 0.16f),
                        center = center, radius = r,
                    )
                    // The off fill uses fixed alphas (0.30 to 0.16) rather than the colour's own
                    // alpha. The caller's alpha is still applied on top through the layer.
                    if (square) drawRect(brush = fill) else drawCircle(brush = fill)
                } else {
                    // solid fill
                    if (square) drawRect(color = colour) else drawCircle(color = colour)
                }
            },
    )
}
