/*
 * Handles one press on a theme option. A release within 450 ms picks that mode. A longer hold
 * calls open and then turns horizontal drag into warmth changes until the pointer lifts. The ring
 * fills during the hold and is reset when the hold ends, whichever way it ends.
 */
package net.midevio.kit.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.themeSwitchGesture(
    scope: CoroutineScope,
    mode: ThemeMode,
    ring: Animatable<Float, AnimationVector1D>,
    openAt: MutableState<Float?>,
    pick: State<(ThemeMode) -> Unit>,
    haptic: HapticFeedback,
    shownNow: State<ThemeMode>,
    storedNow: State<Float>,
    live: MutableFloatState,
    saved: MutableState<Boolean>,
    byKeys: MutableState<Boolean>,
    lingerKey: MutableIntState,
    dragging: MutableState<Boolean>,
    trackPx: MutableFloatState,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Filling runs alongside the hold wait and is cancelled as soon as the wait ends.
    val fill = scope.launch { fillRing(ring) }
    val tapped = Ref.BooleanRef()
    // The timeout yields null, so opened is true only when 450 ms pass without release or
    // cancellation.
    val opened = withTimeoutOrNull(450L) { holdUntilUp(tapped) } == null
    fill.cancel()
    scope.launch { resetRing(ring) }
    if (!opened) {
        // Completed before the 450 ms hold ⇒ a tap on this option.
        if (tapped.element && openAt.value == null) pick.value(mode)
        return
    }
    open(haptic, shownNow, pick, storedNow, live, saved, byKeys, openAt, lingerKey, false)
    dragging.value = true
    val startWarmth = live.floatValue
    val startX = down.position.x
    while (true) {
        val ev = awaitPointerEvent()
        // The drag ends once the original pointer leaves the event or lifts.
        val c = ev.changes.firstOrNull { it.id == down.id } ?: break
        if (!c.pressed) break
        c.consume()
        // Warmth shifts by drag distance over track width, for example 0.5 + 60 px / 200 px = 0.8.
        move(haptic, live, startWarmth + (c.position.x - startX) / trackPx.floatValue)
    }
    dragging.value = false
    keep(live, storedNow, saved)
    lingerKey.intValue += 1
}
