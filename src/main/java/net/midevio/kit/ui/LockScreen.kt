/*
 * Draws a biometric lock screen whose look depends only on a status string. LockScreen provides
 * the night palette, then places a wordmark and LockBody either through WordmarkStage or in a
 * centred column. LockBody sorts the status into failed, confirming or locked (anything else) and
 * styles the key, ring, lamp and caption from it. One infinite transition feeds both the glyph and
 * the lamp alpha while confirming. Fingerprint draws the glyph on a canvas.
 */
package net.midevio.kit.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The biometric lock screen, drawn on the night palette. With [anchored] the
 * wordmark is laid out by [WordmarkStage]; otherwise the wordmark and the key
 * are centred in a full-screen column.
 */
@Composable
fun LockScreen(product: String, status: String, anchored: Boolean = false, onUnlock: () -> Unit) {
    CompositionLocalProvider(LocalConsolePalette provides ConsolePalette.night) {
        val p = consoleColours
        if (anchored) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(p.page)
                    .testTag("lock-screen"),
                contentAlignment = Alignment.TopStart,
            ) {
                // WordmarkStage chooses the wordmark size and passes it in as `it`, unlike the
                // fixed 48 used in the centred column.
                WordmarkStage(wordmark = { Seq1Wordmark(product, size = it) }) {
                    Spacer(Modifier.height(40.dp))
                    // LockBody is a ColumnScope extension, so this call compiles only because the
                    // stage's content lambda has a ColumnScope receiver.
                    LockBody(product, status, onUnlock)
                }
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(p.page)
                    .testTag("lock-screen"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // In the centred layout the wordmark size is fixed at 48 rather than supplied by a
                // stage.
                Seq1Wordmark(product, size = 48)
                Spacer(Modifier.height(40.dp))
                LockBody(product, status, onUnlock)
            }
        }
    }
}

@Composable
private fun ColumnScope.LockBody(product: String, status: String, onUnlock: () -> Unit) {
    val p = consoleColours
    // The match is exact and uses the single ellipsis character U+2026, so "CONFIRMING..." written
    // with three dots falls through to the locked state.
    val confirming = status == "CONFIRMING\u2026"
    // The match is case-sensitive: "failed" or "Failed" shows the locked state, not the red one.
    val failed = status == "FAILED"

    // While confirming, the key breathes.
    val breath = rememberInfiniteTransition(label = "lock")
    // The value goes from 1 to 0.45 over 1600 ms and reverses, so a full breath lasts 3200 ms. It
    // is read only where `confirming` is true.
    val pulse by breath.animateFloat(
        1f,
        0.45f,
        infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "breath",
    )

    // Taps made while confirming are dropped, so onUnlock is not called again until the status
    // changes.
    ChromeKey(
        size = 76.dp,
        label = "Unlock $product",
        onClick = { if (!confirming) onUnlock() },
        tag = "lock-unlock",
        lit = confirming,
        state = if (confirming) "confirming" else null,
    ) {
        // Failed: a red ring is drawn behind the key.
        Box(
            Modifier
                .size(76.dp)
                .drawBehind {
                    if (failed) {
                        // The radius is reduced by half the 1.5 dp stroke, so in the 76 dp box the
                        // ring's outer edge sits exactly at 38 dp and is not clipped.
                        drawCircle(
                            p.red.copy(alpha = 0.6f),
                            radius = size.minDimension / 2 - 0.75.dp.toPx(),
                            style = Stroke(1.5.dp.toPx()),
                        )
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The glyph fades with the shared pulse only while confirming. The offset moves it
            // down by GLYPH_NUDGE without changing the measured size of the Box.
            Fingerprint(
                colour = if (failed) p.red else p.ink(0.9f),
                Modifier
                    .offset(y = GLYPH_NUDGE)
                    .alpha(if (confirming) pulse else 1f),
            )
        }
    }

    Spacer(Modifier.height(22.dp))
    // One status line with one lamp, announced politely to accessibility services.
    Row(
        Modifier
            .testTag("lock-status")
            .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `failed` and `confirming` compare the same string to different literals, so at most one
        // of them is true. The order of these branches does not change the result.
        when {
            failed -> Lamp(colour = p.red, state = "failed")
            confirming -> Lamp(colour = p.accent, alpha = pulse, state = "confirming")
            else -> Lamp(colour = p.ink(0.46f), off = true, state = "locked")
        }
        CapsLabel(
            when {
                failed -> "Couldn\u2019t confirm"
                confirming -> "Confirming"
                else -> "Tap to unlock"
            },
            colour = p.textInk(0.6f),
        )
    }
    // The 10 dp spacer and the retry hint appear only on failure, so the column is taller in that
    // state.
    if (failed) {
        Spacer(Modifier.height(10.dp))
        // Failed: a hint that the key can be tapped again.
        Text("Tap the key to try again", color = p.textInk(0.46f), textAlign = TextAlign.Center, style = mono(11))
    }
}

/** Fingerprint glyph: four open concentric arcs over the top of the canvas. */
@Composable
private fun Fingerprint(colour: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(36.dp)) {
        val stroke = 1.5.dp.toPx()
        val arcs = 4
        for (i in 1..arcs) {
            // On the 36 dp canvas the half size is 18 dp. Dividing by 4.5 gives radii of 4, 8, 12
            // and 16 dp for i = 1 to 4, which leaves space inside the edge for the stroke.
            val radius = (size.minDimension / 2) * i / (arcs + 0.5f)
            // The sweeps are 150, 160, 170 and 180 degrees. Starting at 200 degrees, measured
            // clockwise from three o'clock, each arc begins just above the left side and runs over
            // the top. The outer arc ends at 20 degrees, just below the right side.
            val sweep = 140f + i * 10f
            drawArc(
                colour,
                startAngle = 200f,
                sweepAngle = sweep,
                useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2, radius * 2),
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
    }
}

/** Downward nudge of the fingerprint glyph inside the key. */
private val GLYPH_NUDGE = 6.dp
