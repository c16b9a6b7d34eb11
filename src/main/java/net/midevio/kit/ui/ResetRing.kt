/*
 * Snaps the ring straight back to empty, with no animation.
 */
package net.midevio.kit.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetRing(ring: Animatable<Float, AnimationVector1D>) {
    ring.snapTo(0f)
}
