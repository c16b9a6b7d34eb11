/*
 * Snaps a ring to empty, waits 120 ms, then fills it at constant speed.
 */
package net.midevio.kit.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

import kotlinx.coroutines.delay

internal suspend fun fillRing(ring: Animatable<Float, AnimationVector1D>) {
    ring.snapTo(0f)
    delay(120)
    // The fill takes 450 − 120 = 330 ms, so it ends 450 ms after the call.
    ring.animateTo(1f, tween(450 - 120, easing = LinearEasing))
}
