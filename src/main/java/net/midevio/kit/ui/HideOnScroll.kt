package net.midevio.kit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** How long scroll movement must be *idle* before a slightly-revealed header settles the rest of the way in or out. */
const val HIDE_ON_SCROLL_SETTLE_IDLE_MS: Long = 160L

/** Duration of the settle animation, in milliseconds. */
const val HIDE_ON_SCROLL_SETTLE_MS: Int = 220

/** Height of the gradient fade drawn below the header stack. */
val HIDE_ON_SCROLL_FADE: Dp = 16.dp

/** Remembers a [HideOnScrollState]. */
@Composable
fun rememberHideOnScrollState(): HideOnScrollState = remember { HideOnScrollState() }

/**
 * Owns a hide-on-scroll stage for one screen.
 *
 * Draws a [header] on its own [background] that slides up with the state's offset, an
 * optional [pinned] strip directly below it, and a gradient fade of [HIDE_ON_SCROLL_FADE]
 * whose alpha follows how far the header is hidden. An optional [belowPinned] band sits
 * under the pinned strip and is translated by its own height as the header hides.
 *
 * [content] receives the height of the whole stack so the caller can pad its first item
 * to match; with [followHeader] it is instead laid out directly below the moving stack and
 * receives 0.dp. After scrolling has been idle for [HIDE_ON_SCROLL_SETTLE_IDLE_MS], the
 * state settles.
 */
@Composable
fun HideOnScrollFrame(
    state: HideOnScrollState,
    headerHeight: Dp,
    background: Color,
    modifier: Modifier = Modifier,
    pinnedHeight: Dp = 0.dp,
    pinned: (@Composable () -> Unit)? = null,
    topInset: Dp? = null,
    belowPinnedHeight: Dp = 0.dp,
    belowPinned: (@Composable () -> Unit)? = null,
    followHeader: Boolean = false,
    header: @Composable () -> Unit,
    content: @Composable (stackHeight: Dp) -> Unit,
) {
    // An explicit topInset, including 0.dp, replaces the safe-drawing top inset.
    val inset = topInset ?: WindowInsets.safeDrawing
        .only(WindowInsetsSides.Top)
        .asPaddingValues()
        .calculateTopPadding()
    val limit = with(LocalDensity.current) { headerHeight.toPx() }
    // The limit is in pixels and is reapplied after every successful composition, so a change in
    // header height or density reaches the state.
    SideEffect { state.applyLimit(limit) }
    val reduceMotion = reduceMotion()
    // Debounced "scrolling stopped" to settle the header.
    LaunchedEffect(state, reduceMotion) {
        // The spec is built once per launch, and the effect relaunches when reduceMotion changes.
        val spec = motionTweenOf<Float>(reduceMotion, HIDE_ON_SCROLL_SETTLE_MS)
        // collectLatest cancels the pending delay on every new scroll tick, so settle runs only
        // after a full idle period with no ticks.
        snapshotFlow { state.scrollTicks }.collectLatest {
            delay(HIDE_ON_SCROLL_SETTLE_IDLE_MS)
            state.settle(spec)
        }
    }
    // A slot without a composable adds no height, even when a nonzero height is passed.
    val strip = if (pinned != null) pinnedHeight else 0.dp
    val band = if (belowPinned != null) belowPinnedHeight else 0.dp
    val bandPx = with(LocalDensity.current) { band.toPx() }
    Box(
        modifier
            .fillMaxSize()
            .nestedScroll(state.nestedScrollConnection)
    ) {
        if (followHeader) {
            // The content's resting top is the bottom of the full stack, including the inset. The
            // rise is the header's offset plus the band's extra shift, so the content stays under
            // the band as it slides.
            val topPx = with(LocalDensity.current) { (inset + headerHeight + strip + band).roundToPx() }
            Box(
                Modifier
                    .fillMaxSize()
                    .layout { measurable, constraints ->
                        // Place the content right below the stack as it slides with the header.
                        val rise = (-state.offsetPx + bandPx * state.hiddenFraction).roundToInt()
                        // Clamping keeps y within [0, maxHeight], so the content height (maxHeight
                        // - y) is never negative. If topPx is 300 and the stack has risen 160, the
                        // content starts at y = 140.
                        val y = (topPx - rise).coerceIn(0, constraints.maxHeight)
                        val placeable = measurable.measure(
                            Constraints.fixed(constraints.maxWidth, constraints.maxHeight - y)
                        )
                        layout(constraints.maxWidth, constraints.maxHeight) {
                            placeable.place(0, y)
                        }
                    }
            ) { content(0.dp) }
        } else {
            // The height covers the inset, header, pinned strip and band, but not the fade.
            content(inset + headerHeight + strip + band)
        }
        if (belowPinned != null) {
            // As hiddenFraction goes to 1, the band moves an extra bandPx beyond the header's
            // offset, so it leaves together with the header.
            Box(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer { translationY = state.offsetPx - bandPx * state.hiddenFraction }
                    .padding(top = inset + headerHeight + strip)
                    .height(band)
                    .clipToBounds()
                    .background(background)
            ) { belowPinned() }
        }

        // Box stacks children in declaration order, so the header is drawn over the content and
        // the band.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = inset)
                .graphicsLayer { translationY = state.offsetPx }
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(headerHeight)
                    .background(background)
                    .semantics {
                        // Past the halfway point the header is announced as hidden.
                        stateDescription = if (state.hiddenFraction > 0.5f) "Header hidden" else "Header shown"
                    }
            ) { header() }
            if (pinned != null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(pinnedHeight)
                        .background(background)
                ) { pinned() }
            }
            // Fade below the stack, faded in as the header hides.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(HIDE_ON_SCROLL_FADE)
                    .graphicsLayer { alpha = state.hiddenFraction }
                    .background(
                        Brush.verticalGradient(
                            listOf(background, background.copy(alpha = 0f))
                        )
                    )
            )
        }
        // The inset strip, drawn above the sliding stage so the stage never shows through it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(inset)
                .background(background)
        )
    }
}
