package net.midevio.kit.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * State of a band that slides off-screen (up) as the user scrolls the
 * content downward and re-appears when they scroll it up. [offsetPx]
 * is 0 (shown) down to -[limitPx] (hidden): a non-positive render
 * offset.
 *
 * When the content stops, [settle] runs the band to the end the last
 * scroll was heading for instead of leaving it mid-way.
 *
 * Content scrolls reach the band through [onContentScrolled], either
 * directly or via [nestedScrollConnection].
 */
@Stable
class HideOnScrollState {
    /** How far the band may travel, in px — its measured height; 0
     *  until it's known, which disables offsetting. */
    var limitPx: Float by mutableFloatStateOf(0f)
        private set

    /** The current render offset: 0 shown .. -[limitPx] hidden.
     *  Driven by scrolling and by settle/show animations. */
    var offsetPx: Float by mutableFloatStateOf(0f)
        private set

    /** Bumped by every scroll that actually moved the band. */
    internal var scrollTicks: Int by mutableIntStateOf(0)
        private set

    /** Direction of the latest content scroll (down = content moving
     *  up = the band hides); decides which end settle lands on. */
    private var lastDown: Boolean = false

    /** 0f = fully shown .. 1f = fully hidden — how much of the band is
     *  moved off-screen. */
    val hiddenFraction: Float
        get() = if (limitPx <= 0f) 0f else (-offsetPx / limitPx).coerceIn(0f, 1f)

    /** Set the travel distance (the band's measured height). Idempotent.
     *  Re-clamps [offsetPx] for a shrink in height, animating nothing. */
    internal fun applyLimit(px: Float) {
        // Returning early on an unchanged height avoids writing state, so observers don't
        // recompose for a no-op.
        if (px == limitPx) return
        limitPx = px
        // Shrinking the height pulls a deeper offset back into range, e.g. -80 with a new height
        // of 50 becomes -50; a height of 0 resets to shown. px must not be negative, or coerceIn
        // gets an empty range and throws.
        offsetPx = offsetPx.coerceIn(-px, 0f)
    }

    /** Translate a content scroll into band movement: down hides the
     *  band (up to a full height), up brings it back, one-for-one. */
    fun onContentScrolled(dy: Float) {
        // A zero scroll or an unknown height changes nothing, so lastDown and scrollTicks keep
        // their values.
        if (dy == 0f || limitPx <= 0f) return
        // Example with limit 40: offset -10 and dy -30 gives -40; dy -50 also clamps to -40.
        offsetPx = (offsetPx + dy).coerceIn(-limitPx, 0f)
        lastDown = dy < 0f
        scrollTicks++
    }

    /** Finish the band's slide once the content comes to rest: slide it
     *  off entirely when the last movement was a scroll down, or back
     *  in when it was a scroll up. No-op when the band is already where
     *  it needs to be. */
    suspend fun settle(spec: AnimationSpec<Float>) {
        // The target follows the last direction, not the position: after a scroll up, a band 90%
        // hidden returns to 0.
        val target = if (lastDown) -limitPx else 0f
        if (offsetPx != target) animate(offsetPx, target, 0f, spec) { v, _ -> offsetPx = v }
    }

    /** Bring the band back into view. */
    suspend fun show(spec: AnimationSpec<Float>) {
        // Clearing the direction first makes a later settle keep the band shown instead of hiding
        // it again.
        lastDown = false
        if (offsetPx != 0f) animate(offsetPx, 0f, 0f, spec) { v, _ -> offsetPx = v }
    }

    /** Reports the content's consumed vertical post-scroll into the band,
     *  consuming nothing itself. */
    val nestedScrollConnection = object : NestedScrollConnection {
        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            // Only what the content actually consumed moves the band, so it stops once the content
            // hits its edge; returning zero leaves everything available to the parent.
            onContentScrolled(consumed.y)
            return Offset.Zero
        }
    }
}
