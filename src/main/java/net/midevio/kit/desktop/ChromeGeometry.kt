package net.midevio.kit.desktop

import java.awt.Window
import java.util.Locale
import kotlin.math.abs

/**
 * The four rules of the unified chrome, read off the actual NSWindow.
 */
data class ChromeGeometry(
    val kind: ChromeKind,
    val fullscreen: Boolean,
    /** The control row height the centre rule compares against. */
    val rowHeight: Double,
    val windowW: Double,
    val windowH: Double,
    /** Top of the content area. 0 means there is no title band left. */
    val contentY: Double,
    val contentH: Double,
    /** Light frame rects as [x, y, w, h]. */
    val lights: List<DoubleArray>,
) {
    /**
     * Mean of each light's vertical centre, y + h/2; a light at y=4 with h=12 gives 10. Null when
     * no lights were read, which skips the centre rule.
     */
    val lightCentreY: Double?
        get() = lights.takeIf { it.isNotEmpty() }?.map { it[1] + it[3] / 2 }?.average()

    /**
     * The lights count as centred when their mean centre is within TOLERANCE of this; a row of 28
     * gives 14.
     */
    val rowCentreY: Double get() = rowHeight / 2

    /** Everything that is false right now. Empty means the window gates. */
    fun problems(): List<String> {
        val out = mutableListOf<String>()
        // No title band means the content starts at y=0 and is as tall as the window, each within
        // TOLERANCE.
        if (abs(contentY) > TOLERANCE || abs(contentH - windowH) > TOLERANCE) {
            out += "content starts at y=${fmt(contentY)} (h ${fmt(contentH)} of ${fmt(windowH)}): a title band is still there"
        }
        if (!fullscreen) {
            if (lights.size != 3) out += "found ${lights.size} of the 3 lights"
            lightCentreY?.let { cy ->
                if (abs(cy - rowCentreY) > TOLERANCE) {
                    out += "lights centre y=${fmt(cy)}, row centre ${fmt(rowCentreY)}"
                }
            }
            // The slot's dp number is compared as-is against the window's coordinates, with no
            // tolerance.
            val slotEnd = ChromeRules.macLightSlot.value.toDouble()
            // The right edge, x + w, furthest to the right across all lights; only the Main kind
            // must keep it inside the slot.
            val lightsEnd = lights.maxOfOrNull { it[0] + it[2] }
            if (lightsEnd != null && kind == ChromeKind.Main && lightsEnd > slotEnd) {
                out += "lights end at x=${fmt(lightsEnd)}, past the ${fmt(slotEnd)} slot"
            }
        }
        // Fullscreen is checked only for content: the lights are a windowed concept.
        return out
    }

    /** The one-line report: values first, then the verdict. */
    fun line(): String {
        val problems = problems()
        // Rects are separated by '|' and their four fields by ','.
        val lights = lights.joinToString("|") { r -> r.joinToString(",") { fmt(it) } }
        return buildString {
            append("SEQ1-CHROME unified=1")
            append(" kind=${kind.name.lowercase()}")
            append(" fullscreen=${if (fullscreen) 1 else 0}")
            append(" window=${fmt(windowW)}x${fmt(windowH)}")
            append(" content_y=${fmt(contentY)}")
            append(" content_h=${fmt(contentH)}")
            append(" row=${fmt(rowHeight)}")
            append(" lights=$lights")
            append(" light_cy=${lightCentreY?.let { fmt(it) } ?: "-"}")
            append(" row_cy=${fmt(rowCentreY)}")
            append(" ok=${if (problems.isEmpty()) 1 else 0}")
            if (problems.isNotEmpty()) append(" problems=${problems.joinToString("; ")}")
        }
    }

    companion object {
        /**
         * One unit of slack, shared by the content and light-centre rules.
         */
        const val TOLERANCE = 1.0

        /** Reads [window] and returns its report line. */
        fun probe(window: Window, kind: ChromeKind, rowHeight: Double): String {
            // Failures still start with the SEQ1-CHROME prefix and report unified=0, so the caller
            // gets one line either way.
            val ptr = MacWindowBridge.nsWindow(window)
                ?: return "SEQ1-CHROME unified=0 reason=nswindow-not-found"
            val geometry = MacWindowBridge.geometry(ptr)
                ?: return "SEQ1-CHROME unified=0 reason=no-geometry"
            val (bounds, content, lights) = geometry
            return ChromeGeometry(
                kind = kind,
                fullscreen = MacWindowBridge.isFullScreen(ptr),
                rowHeight = rowHeight,
                windowW = bounds.w,
                windowH = bounds.h,
                contentY = content.y,
                contentH = content.h,
                lights = lights.map { doubleArrayOf(it.x, it.y, it.w, it.h) },
            ).line()
        }

        /**
         * Whole values print without a fraction (38.0 gives "38"), others with one decimal.
         * Locale.ROOT keeps the decimal mark a '.' under any default locale.
         */
        private fun fmt(d: Double): String = if (d == Math.rint(d)) "${d.toLong()}" else "%.1f".format(Locale.ROOT, d)

        /** The line for a platform the rules do not apply to: present, and honest about it. */
        fun exemptLine(reason: String): String =
            "SEQ1-CHROME unified=0 platform=${System.getProperty("os.name")} reason=$reason"
    }
}
