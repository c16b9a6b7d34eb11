/*
 * Draws a vertical list of numbered steps as fixed-height rows, each with a marker, a one-line
 * title and an optional result text, separated by thin rules. StepRail walks the steps in order
 * and calls StepMarker for each row with the step's 1-based position and state. Both functions
 * pick ink strength from the state, so a row's title and its marker glyph use matching alphas.
 * Below each row, an animated panel shows the caller's detail content for that step's index. Test
 * tags are built from the tag prefix and the index.
 */
package net.midevio.kit.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Every row uses this height, so a long title is cut to one line with an ellipsis rather than
 * growing the row.
 */
val StepRowHeight = 44.dp

/** Vertical step rail: a flush column of ruled mono rows, one per step. Active is
 *  bold, Failed shows "!", done is a muted ✓ and pending is faint. A step's [detail]
 *  panel opens below its row while the step is [StepState.Active] or [StepState.Failed]. */
@Composable
fun StepRail(
    steps: List<RailStep>,
    modifier: Modifier = Modifier,
    tag: String = "step-rail",
    detail: @Composable ColumnScope.(Int) -> Unit = {},
) {
    val p = consoleColours
    // Shared easing and duration for every reveal.
    val fx = Seq1Tokens.Motion.Curve.Standard
    // Duration in milliseconds, shared by the expand, shrink and two fade tweens.
    val dur = 200
    Column(
        modifier = modifier.fillMaxWidth().testTag(tag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The index drives the marker number, the tags and the detail callback. For example, the
        // third step gets marker "3", tag "step-rail-2" and detail(2). A rule is drawn only before
        // rows after the first, so n steps get n-1 rules.
        steps.forEachIndexed { i, s ->
            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).consoleRule(p, 0.09f))
            // The state description is the lowercased enum name, such as "failed", so the state is
            // readable without the marker glyph.
            Row(
                Modifier.fillMaxWidth().height(StepRowHeight)
                    .semantics { stateDescription = s.state.name.lowercase() }
                    .testTag("$tag-$i"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StepMarker(number = i + 1, state = s.state)
                Spacer(Modifier.width(12.dp))
                // The weight gives the title whatever width is left after the unweighted marker,
                // spacers and result. The title is therefore what gets ellipsized.
                Text(
                    s.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = mono(13,
                        if (s.state == StepState.Active) FontWeight.Bold else FontWeight.Normal),
                    color = when (s.state) {
                        // Failed shares Active's strong ink, but only Active is bold.
                        StepState.Active, StepState.Failed -> p.textInk(0.92f)
                        StepState.Done -> p.textInk(0.62f)
                        StepState.Pending -> p.textInk(0.42f)
                    },
                    modifier = Modifier.weight(1f),
                )
                // An empty result drops both the spacer and the text, so the title runs to the end
                // of the row.
                if (s.result.isNotEmpty()) {
                    Spacer(Modifier.width(12.dp))
                    // A non-empty resultTag wins. Otherwise the tag falls back to
                    // "<tag>-<index>-result", such as "step-rail-0-result".
                    Text(s.result, style = mono(11),
                        color = p.textInk(0.5f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.testTag(s.resultTag.ifEmpty { "$tag-$i-result" }),
                    )
                }
            }
            // The step's detail opens below its row while the step is Active or Failed.
            AnimatedVisibility(
                visible = s.state == StepState.Active || s.state == StepState.Failed,
                enter = expandVertically(tween(dur, easing = fx), expandFrom = Alignment.Top) +
                    fadeIn(tween(dur, easing = fx)),
                exit = shrinkVertically(tween(dur, easing = fx), shrinkTowards = Alignment.Top) +
                    fadeOut(tween(dur, easing = fx)),
            ) {
                // The 32dp start inset equals the 20dp marker plus the 12dp spacer, so the detail
                // lines up with the title.
                Column(
                    Modifier.fillMaxWidth().padding(start = 32.dp, bottom = 16.dp),
                ) { detail(i) }
            }
        }
    }
}

/**
 * Draws a 20dp bordered box with the step number, a check for Done or "!" for Failed. The border
 * colour, glyph colour and border width all come from a single choice per state.
 */
@Composable
fun StepMarker(number: Int, state: StepState) {
    val p = consoleColours
    // Active and Failed get a 1.5dp border, while Done and Pending get 1dp.
    val (ring, ink, ringWidth) = when (state) {
        StepState.Active -> Triple(p.accent, p.accentText, 1.5.dp)
        StepState.Failed -> Triple(p.statusError, p.statusError, 1.5.dp)  // ring AND glyph
        StepState.Done -> Triple(p.ruleInk(0.20f), p.textInk(0.62f), 1.dp)
        StepState.Pending -> Triple(p.ruleInk(0.12f), p.textInk(0.42f), 1.dp)
    }
    Box(
        Modifier.size(20.dp).border(ringWidth, ring, DeckShapes.R4),
        contentAlignment = Alignment.Center,
    ) {
        // The else branch covers Active and Pending, which both show the number. For example, a
        // fourth pending step shows "4".
        Text(
            when (state) { StepState.Done -> "✓"; StepState.Failed -> "!"; else -> number.toString() },
            style = mono(10, FontWeight.Bold),
            color = ink,
            maxLines = 1)
    }
}
