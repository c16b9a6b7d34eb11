package net.midevio.kit.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Animated cross-fade between two [ConsolePalette]s.
 *
 * State: `from`, `target`, `progress`. The rendered palette is
 * `from.lerpTo(target, progress.value)`, recomputed inside the getter so
 * snapshot tracking re-reads it on every animation frame.
 */
class ConsoleFade(initial: ConsolePalette) {

    private var from by mutableStateOf(initial)
    private var target by mutableStateOf(initial)
    private val progress = Animatable(1f)

    val palette: ConsolePalette
        get() = from.lerpTo(target, progress.value)

    suspend fun to(next: ConsolePalette, ms: Int = ConsoleTheme.CROSSFADE_MS) {
        // Only a reference check: an equal but separate palette still restarts the fade.
        if (next === target) return
        // Start from the palette currently on screen, so a change arriving mid-fade continues from
        // the blended colours instead of jumping back.
        from = palette
        target = next
        // Reset to 0 so each call fades over the full duration.
        progress.snapTo(0f)
        progress.animateTo(
            1f,
            animationSpec = tween(
                durationMillis = ms,
                easing = FastOutSlowInEasing,
            ),
        )
    }
}
