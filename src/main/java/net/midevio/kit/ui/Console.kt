/*
 * Supplies the console colour palette to a composition and paints the console's chrome surfaces.
 * ProvideConsolePalette resolves the theme mode and the warmth, builds a target palette and hands
 * it to a ConsoleFade. It then publishes the fade's current palette through LocalConsolePalette,
 * which consoleColours reads. The DrawScope helpers chrome, well and hairline paint through the
 * two cornered overloads. The Modifier wrappers first cap each radius at half the smaller side,
 * and ChromeKey and CapsLabel build accessible controls on top of them.
 */
package net.midevio.kit.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlin.math.min

/**
 * Outside any provider this yields the night palette. Being static, a new provided value
 * recomposes everything under the provider, not just the readers.
 */
internal val LocalConsolePalette: ProvidableCompositionLocal<ConsolePalette> =
    staticCompositionLocalOf { ConsolePalette.night }
/**
 * Returns whatever palette the nearest provider supplies; inside ProvideConsolePalette that is the
 * fade's in-between palette, not the target.
 */
val consoleColours: ConsolePalette
    @Composable
    @ReadOnlyComposable
    get() = LocalConsolePalette.current

/** The explicitly chosen theme, or the system's day/night setting when nothing has been chosen. */
@Composable
fun consoleThemeMode(): ThemeMode {
    // A null choice means nothing has been chosen, so the system setting decides.
    val choice by ConsoleTheme.choice.collectAsStateWithLifecycle()
    // For example, a null choice with the system in dark mode gives NIGHT.
    return choice ?: if (isSystemInDarkTheme()) ThemeMode.NIGHT else ThemeMode.DAY
}

/**
 * Provides the palette for [consoleThemeMode] at the current warmth. Palette changes fade rather than cut: 500ms
 * normally, 90ms while a warmth preview is live. Reports through [onDay] whether the day palette is showing and no
 * splash covers the screen.
 */
@Composable
fun ProvideConsolePalette(splashCovering: Boolean = false, onDay: (Boolean) -> Unit = {}, content: @Composable () -> Unit) {
    val mode = consoleThemeMode()
    val warmthRaw by ConsoleTheme.warmth.collectAsStateWithLifecycle()
    // A live preview of the warmth dial wins over the stored choice.
    val preview by ConsoleTheme.warmthPreview.collectAsStateWithLifecycle()
    // For example, a preview of 0.3 beats a stored 0.7; with both null the default warmth is used.
    val warmth = preview ?: warmthRaw ?: ConsoleLens.DEFAULT_WARMTH
    // Rebuilt only when the mode or the warmth changes, so each new target is a new object only on
    // a real change.
    val target = remember(mode, warmth) { ConsolePalette.of(mode).withWarmth(warmth) }
    // Publishes the mode being shown each time it changes.
    LaunchedEffect(mode) { ConsoleTheme.onScreen = mode }

    // Created once with the first target; later targets reach it only through to().
    val fade = remember { ConsoleFade(target) }
    // A new target restarts this effect, cancelling the previous run. The preview flag is read at
    // launch to pick the short or the long duration.
    LaunchedEffect(target) { fade.to(target, if (preview != null) ConsoleTheme.LIVE_MS else ConsoleTheme.CROSSFADE_MS) }

    // Day is reported only while no splash covers the screen.
    val dayForRim = mode == ThemeMode.DAY && !splashCovering
    // Keyed on the flag, so onDay fires at first composition and then only when the flag flips.
    LaunchedEffect(dayForRim) { onDay(dayForRim) }

    // Every screen below reads its colours through the lens of the palette currently shown by the fade.
    CompositionLocalProvider(LocalConsolePalette provides fade.palette) {
        // Passing lambdas lets ConsoleLens read the fade's palette each time it is needed instead
        // of a value captured at this composition.
        ConsoleLens({ fade.palette.lens }, warmth = { fade.palette.warmth }) { content() }
    }
}

/** Draws the content through [ConsoleLens.matrix] at [amount]; at zero or below the content is drawn untouched. */
fun Modifier.lens(amount: () -> Float, warmth: () -> Float = { ConsoleLens.DEFAULT_WARMTH }): Modifier = drawWithContent {
    // The amount is read inside the draw block, at draw time.
    val a = amount()
    if (a <= 0f) {
        drawContent()
    } else {
        val paint = Paint().apply {
            colorFilter = ColorFilter.colorMatrix(ColorMatrix(ConsoleLens.matrix(a, warmth())))
        }
        // The content is drawn into an offscreen layer the size of the node, and the layer passes
        // through the colour filter when it is restored. The save and the restore must stay paired
        // around drawContent.
        drawIntoCanvas { it.saveLayer(Rect(Offset.Zero, size), paint) }
        drawContent()
        drawIntoCanvas { it.restore() }
    }
}

/**
 * RoundRect takes its radii in the order top-left, top-right, bottom-right, bottom-left.
 */
private fun cornersPath(topLeft: Offset, s: Size, c: Corners): Path = Path().apply {
    addRoundRect(
        RoundRect(
            topLeft.x, topLeft.y, topLeft.x + s.width, topLeft.y + s.height,
            CornerRadius(c.topLeft), CornerRadius(c.topRight), CornerRadius(c.bottomRight), CornerRadius(c.bottomLeft),
        )
    )
}

// Uniform corners draw as a plain round rect; mixed corners go through a path.
private fun DrawScope.cornered(
    brush: Brush,
    c: Corners,
    topLeft: Offset = Offset.Zero,
    s: Size = size,
    style: DrawStyle = Fill,
    alpha: Float = 1f,
) {
    // For uniform corners the top-left radius stands for all four.
    if (c.uniform) {
        drawRoundRect(brush, topLeft, s, CornerRadius(c.topLeft), alpha, style)
    } else {
        drawPath(cornersPath(topLeft, s, c), brush, alpha, style)
    }
}

/**
 * Same as the Brush overload, but drawRoundRect takes style before alpha for a Color and alpha
 * before style for a Brush, so the argument order differs here on purpose.
 */
private fun DrawScope.cornered(
    colour: Color,
    c: Corners,
    topLeft: Offset = Offset.Zero,
    s: Size = size,
    style: DrawStyle = Fill,
    alpha: Float = 1f,
) {
    if (c.uniform) {
        drawRoundRect(colour, topLeft, s, CornerRadius(c.topLeft), style, alpha)
    } else {
        drawPath(cornersPath(topLeft, s, c), colour, alpha, style)
    }
}

/**
 * Wraps one radius into equal corners.
 */
fun DrawScope.chrome(p: ConsolePalette, radius: Float, soft: Boolean = false, elevated: Boolean = false, alpha: Float = 1f) {
    chrome(p, Corners(radius), soft, elevated, alpha)
}

/** A raised chrome face: optional drop shadow, the cap gradient, a top highlight and a one-dp rim. */
fun DrawScope.chrome(p: ConsolePalette, corners: Corners, soft: Boolean = false, elevated: Boolean = false, alpha: Float = 1f) {
    if (elevated) {
        // Three widening, fading shadow layers.
        for ((i, a) in listOf(0.1f, 0.06f, 0.03f).withIndex()) {
            // For the three layers g is 2, 6 and 10 dp. Each layer is g wider and taller, shifted
            // left g/2 and down g/2 + 1dp. So it spills g/2 past each side and 1.5g + 1dp below,
            // but none above. At night the alpha is 2.2 times stronger; the first layer's 0.1
            // becomes 0.22.
            val g = (2 + i * 4).dp.toPx()
            cornered(
                p.shadow.copy(alpha = a * alpha * (if (p.isDay) 1f else 2.2f)),
                corners.grow(g / 2),
                Offset(-g / 2, g / 2 + 1.dp.toPx()),
                Size(size.width + g, size.height + g),
            )
        }
    }
    // Indices 0 to 2 are read, so capFace must hold at least three colours.
    val face = p.capFace
    cornered(Brush.verticalGradient(0f to face[0], 0.46f to face[1], 1f to face[2]), corners, alpha = alpha)
    // The highlight's centre sits 18% of the height above the top edge, with a radius of 60% of
    // the width, so only its lower rim lights the face.
    cornered(
        Brush.radialGradient(
            listOf(Color.White.copy(alpha = if (p.isDay) 0.9f else 0.07f), Color.Transparent),
            center = Offset(size.width / 2, -size.height * 0.18f),
            radius = size.width * 0.6f,
        ),
        corners,
        alpha = alpha,
    )
    // Each colour is matched to a fixed position array: four positions when soft, five otherwise.
    // So rimSoft may hold no more than four colours and rim no more than five.
    val stops = if (soft) p.rimSoft else p.rim
    val rim = Brush.verticalGradient(
        *stops.mapIndexed { i, c ->
            (if (soft) floatArrayOf(0f, 0.5f, 0.6f, 1f)[i] else floatArrayOf(0f, 0.38f, 0.52f, 0.7f, 1f)[i]) to c
        }.toTypedArray()
    )
    val w = 1.dp.toPx()
    // A stroke is centred on its outline. Insetting by half the width and shrinking the corners by
    // the same amount keeps the whole 1dp rim inside the bounds and concentric with the face.
    cornered(rim, corners.grow(-w / 2), Offset(w / 2, w / 2), Size(size.width - w, size.height - w), Stroke(w), alpha)
}

/**
 * Wraps one radius into equal corners.
 */
fun DrawScope.well(p: ConsolePalette, radius: Float) {
    well(p, Corners(radius))
}

/** A sunken well: flat fill, an inner shadow along the top edge and a faint rim. */
fun DrawScope.well(p: ConsolePalette, corners: Corners) {
    cornered(p.well, corners)
    // The shadow ends 3dp down, given as a fraction of the height; at 30dp tall it fades out at
    // 0.1.
    cornered(
        Brush.verticalGradient(
            0f to Color.Black.copy(alpha = if (p.isDay) 0.07f else 0.45f),
            3.dp.toPx() / size.height to Color.Transparent,
        ),
        corners,
    )
    val w = 1.dp.toPx()
    // Inset by half the stroke width, as in chrome, so the rim stays inside the bounds.
    cornered(
        p.ink(if (p.isDay) 0.08f else 0.07f),
        corners.grow(-w / 2),
        Offset(w / 2, w / 2),
        Size(size.width - w, size.height - w),
        Stroke(w),
    )
}

/** A one-dp horizontal line at [y] that fades out towards both ends. */
fun DrawScope.hairline(p: ConsolePalette, y: Float) {
    // Fully transparent at both ends, hairEdge from 18% to 82% of the width, and hairMid at the
    // centre.
    val brush = Brush.horizontalGradient(
        0f to p.hairEdge.copy(alpha = 0f),
        0.18f to p.hairEdge,
        0.5f to p.hairMid,
        0.82f to p.hairEdge,
        1f to p.hairEdge.copy(alpha = 0f),
    )
    // The line's top edge sits at y and it is 1dp tall.
    drawRect(brush, Offset(0f, y), Size(size.width, 1.dp.toPx()))
}

fun Modifier.consoleChrome(
    p: ConsolePalette,
    radius: Dp,
    soft: Boolean = false,
    elevated: Boolean = false,
    alpha: Float = 1f,
): Modifier = drawBehind {
    // The radius is capped at half the smaller side; a 24dp-tall bar asked for 40dp gets 12dp, a
    // pill.
    chrome(p, min(radius.toPx(), size.minDimension / 2), soft, elevated, alpha)
}

fun Modifier.consoleWell(p: ConsolePalette, radius: Dp): Modifier = drawBehind {
    well(p, min(radius.toPx(), size.minDimension / 2))
}

fun Modifier.consoleChrome(
    p: ConsolePalette,
    shape: CornerBasedShape,
    soft: Boolean = false,
    elevated: Boolean = false,
    alpha: Float = 1f,
): Modifier = drawBehind {
    // Resolves the shape's corner sizes for this size, density and layout direction, then clamps
    // them to the size.
    chrome(p, Corners.of(shape, size, this, layoutDirection).clamp(size), soft, elevated, alpha)
}

fun Modifier.consoleWell(p: ConsolePalette, shape: CornerBasedShape): Modifier = drawBehind {
    well(p, Corners.of(shape, size, this, layoutDirection).clamp(size))
}

fun Modifier.consoleHairline(p: ConsolePalette): Modifier = drawBehind {
    // Sits in the bottom 1dp row of the node.
    hairline(p, size.height - 1.dp.toPx())
}

fun Modifier.consoleRule(p: ConsolePalette, alpha: Float = 0.1f): Modifier = drawBehind {
    // Unlike consoleHairline, this is a flat ink line across the full width, with no fade at the
    // ends.
    drawRect(p.ink(alpha), Offset(0f, size.height - 1.dp.toPx()), Size(size.width, 1.dp.toPx()))
}

/** A round key face: accent glow and ring when [lit], a faint accent ring at [ring] otherwise, dimmed when disabled. */
fun Modifier.chromeKeyFace(
    p: ConsolePalette,
    lit: Boolean = false,
    enabled: Boolean = true,
    ring: Float = 0f,
): Modifier = drawBehind {
    // A disabled key dims every layer it draws to 35%.
    val a = if (!enabled) 0.35f else 1f
    val r = size.minDimension / 2
    if (lit && p.glow > 0f) {
        // The glow reaches 15dp beyond the key's edge, and f is the edge's share of that reach.
        // For r = 24dp, reach is 39dp, f ≈ 0.615 and at(0.25) ≈ 0.712. The alpha holds at its peak
        // out to the edge and then falls to zero at the reach.
        val reach = r + 15.dp.toPx()
        val f = r / reach
        // Position [t] of the way from the key's edge to the glow's reach.
        fun at(t: Float) = f + (1f - f) * t
        val peak = 0.35f * p.glow
        drawCircle(
            Brush.radialGradient(
                0f to p.accent.copy(alpha = peak),
                f to p.accent.copy(alpha = peak),
                at(0.25f) to p.accent.copy(alpha = peak * 0.55f),
                at(0.55f) to p.accent.copy(alpha = peak * 0.2f),
                at(0.8f) to p.accent.copy(alpha = peak * 0.05f),
                1f to p.accent.copy(alpha = 0f),
                center = center,
                radius = reach,
            ),
            radius = reach,
            center = center,
            alpha = a,
        )
    }
    // The face is drawn over the glow, so the glow shows only outside the key; the soft rim stops
    // are used.
    chrome(p, r, true, alpha = a)
    if (lit) {
        // The lit ring sits just outside the face's edge.
        drawCircle(
            p.accent.copy(alpha = 0.55f),
            r + 0.75.dp.toPx(),
            alpha = a,
            style = Stroke(1.5.dp.toPx()),
        )
    } else if (ring > 0f) {
        // The unlit ring is inset 1dp plus half its stroke, so the whole ring lies inside the
        // face.
        val w = Seq1Tokens.Component.LaunchKey.Ring.toPx()
        drawCircle(
            p.accent.copy(alpha = ring),
            r - 1.dp.toPx() - w / 2,
            alpha = a,
            style = Stroke(w),
        )
    }
}

/** A round chrome button of [size] announced as [label], with [face] centred on it. */
@Composable
fun ChromeKey(
    size: Dp,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tag: String? = null,
    lit: Boolean = false,
    enabled: Boolean = true,
    ring: Float = 0f,
    state: String? = null,
    face: @Composable BoxScope.() -> Unit,
) {
    val p = consoleColours
    Box(
        modifier
            .size(size)
            .let { if (tag != null) it.testTag(tag) else it }
            .semantics {
                contentDescription = label
                role = Role.Button
                state?.let { stateDescription = it }
            }
            .chromeKeyFace(p, lit, enabled, ring)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClickLabel = label,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
        content = face,
    )
}

/** Upper-case mono label, marked as a heading unless [heading] is false. */
@Composable
fun CapsLabel(
    text: String,
    modifier: Modifier = Modifier,
    colour: Color? = null,
    size: Int = 10,
    heading: Boolean = true,
) {
    val p = consoleColours
    Text(
        text.uppercase(Locale.ROOT),
        if (heading) modifier.semantics { heading() } else modifier,
        colour ?: p.textInk(0.45f),
        style = mono(size, FontWeight.Medium, (size * 0.2f).sp),
    )
}
