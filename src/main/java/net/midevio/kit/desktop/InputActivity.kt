package net.midevio.kit.desktop

import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener

/**
 * Tracks the last user-input time via a process-wide AWTEventListener on the
 * default toolkit, giving a wall-clock idle signal. Mouse, mouse-motion, key
 * and wheel events all count as input. Install once at startup; read
 * [idleForMs] from the tick loop. [touch]/[idleForMs] are AWT-free so they
 * are testable; [install] is the one AWT-dependent part.
 */
object InputActivity {
    /**
     * Idle time counts from when this object is first initialized, not from the epoch.
     */
    @Volatile private var last = System.currentTimeMillis()
    @Volatile private var installed = false
    @Volatile private var working = false

    /** Record input at [now] (AWT-free; what [install]'s listener calls). */
    fun touch(now: Long = System.currentTimeMillis()) { last = now }

    /** Hook the default toolkit's mouse / key / wheel events, once. Idempotent. */
    fun install() {
        if (installed) return
        // installed is set before the attempt, so a failed install is never retried.
        installed = true
        // If adding the listener throws, working stays false and idleForMs reports 0 forever.
        working = runCatching {
            Toolkit.getDefaultToolkit().addAWTEventListener(
                AWTEventListener { touch() },
                AWTEvent.MOUSE_EVENT_MASK or
                    AWTEvent.MOUSE_MOTION_EVENT_MASK or
                    AWTEvent.KEY_EVENT_MASK or
                    AWTEvent.MOUSE_WHEEL_EVENT_MASK,
            )
        }.isSuccess
    }

    /** ms since the last recorded input as of [now]. No listener → can't see idle → 0. */
    fun idleForMs(now: Long = System.currentTimeMillis()): Long =
        if (working) now - last else 0L
}
