package net.midevio.kit.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Gradient stops for the end fade: position along the fade to how much of the
 * content is masked out at that point.
 */
val SCROLL_FADE_STOPS = listOf(
    0f to 0f,
    0.20f to 0.05f,
    0.40f to 0.18f,
    0.60f to 0.42f,
    0.80f to 0.75f,
    1f to 1f,
)

/**
 * Fades the end of a horizontally scrolled row while more content sits beyond it.
 *
 * The fade is drawn with `DstIn` so it scales the alpha of the drawn content;
 * the `Offscreen` layer keeps that masking confined to this content.
 */
@Composable
fun Modifier.scrollFadeEnd(
    state: ScrollState,
    width: Dp = 48.dp,
): Modifier {
    // Observe the scroll position so the fade closes itself once the end is reached.
    val more by remember(state) { derivedStateOf { state.maxValue - state.value > 2 } }

    // "more" allows 2 px of slack at the end. Animating the fade in and out keeps it from popping
    // as the end is reached.
    val strength by animateFloatAsState(if (more) 1f else 0f, motionTween(200), label = "scroll-fade-end")

    return this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            // At zero strength no mask is drawn, so the content shows unchanged.
            if (strength <= 0f) return@drawWithContent
            // The fade never extends past the row, so a row narrower than the fade is faded across
            // its whole width.
            val w = width.toPx().coerceAtMost(size.width)
            val left = size.width - w
            val brush = Brush.horizontalGradient(
                colorStops = SCROLL_FADE_STOPS.map { (at, cover) -> at to Color.Black.copy(alpha = 1f - cover * strength) }.toTypedArray(),
                startX = left,
                endX = size.width,
            )
            // With DstIn, content alpha is multiplied by the brush alpha, and only the fade strip
            // is covered, so content outside it is untouched.
            drawRect(brush, topLeft = Offset(left, 0f), size = Size(w, size.height), blendMode = BlendMode.DstIn)
        }
}
