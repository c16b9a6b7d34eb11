package net.midevio.kit.desktop

import androidx.compose.ui.Modifier
import net.midevio.kit.ui.WindowChrome
import java.awt.Window
import java.awt.event.MouseEvent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JRootPane
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * One window's share of the unified (merged title bar) chrome: the object behind
 * [WindowChrome], install it once per window with [install], then feed it the
 * measured row height every time that row's metrics change.
 *
 * Geometry is recomputed from the measured row height on every call.
 */
class UnifiedChrome private constructor(
    private val window: Window,
    private val kind: ChromeKind,
) : WindowChrome, WindowDragActions {

    /** True on macOS only; everywhere else the native window owns the title bar. */
    val active: Boolean = DesktopPaths.isMac

    /** Whether the window currently stands full screen; disables the drag area while set. */
    @Volatile
    var fullscreen: Boolean = false

    private val drag: Modifier = windowDragModifier(this) {
        // A fullscreen window has no gutter to drag from.
        active && !fullscreen
    }

    override fun dragArea(): Modifier = drag

    /**
     * Reposition the lights to the measured row seen. Cheap and idempotent; safe to call
     * on any change.
     */
    fun layout(rowHeight: Double, dark: Boolean, probe: ((String) -> Unit)?) {
        // Off macOS nothing is touched and no probe line is written.
        if (!active) return
        MacWindowBridge.onMain {
            val ns = MacWindowBridge.nsWindow(window)
            // Only a window that is showing reports the miss, so a hidden or not-yet-shown window
            // fails quietly.
            if (ns == null) {
                // Logged rather than silent: a window that exists but cannot be found is otherwise
                // indistinguishable from one this code was never asked about.
                if (window.isShowing) probe?.invoke("SEQ1-CHROME unified=0 reason=nswindow-not-found")
                return@onMain
            }
            // Every call applies full-size content, then appearance, then light positions, so one
            // call is enough to bring the window fully in line.
            MacWindowBridge.ensureFullSizeContent(ns)
            MacWindowBridge.setDark(ns, dark)
            MacWindowBridge.layoutLights(ns, rowHeight, ChromeRules.macLightLead)
            // Written after the lights move, so the line describes the layout just applied.
            probe?.invoke(probeLine(rowHeight))
        }
    }

    /** The one-line record of how the unified chrome currently stands for [rowHeight]. */
    fun probeLine(rowHeight: Double): String =
        ChromeGeometry.probe(window, kind, rowHeight)

    override fun drag(press: MouseEvent?) {
        MacWindowBridge.onMain {
            val ns = MacWindowBridge.nsWindow(window) ?: return@onMain
            // AWT receives the PRESS but never the matching RELEASE once the drag is
            // handed off to the window server, so send the release ourselves once the
            // drag returns. See WindowDragActions.
            if (!MacWindowBridge.performDrag(ns)) return@onMain
            if (press != null) {
                // Deliver the release asynchronously so it lands after the press has
                // finished propagating.
                SwingUtilities.invokeLater {
                    // The synthetic release reuses the press's component, position and click
                    // count, stamps the current time, and always reports BUTTON1 with no
                    // modifiers.
                    press.component.dispatchEvent(
                        MouseEvent(
                            press.component, MouseEvent.MOUSE_RELEASED,
                            System.currentTimeMillis(), 0,
                            press.x, press.y, press.clickCount, false,
                            MouseEvent.BUTTON1,
                        )
                    )
                }
            }
        }
    }

    override fun doubleClick() {
        MacWindowBridge.onMain {
            val ns = MacWindowBridge.nsWindow(window) ?: return@onMain
            val (action, mini) = MacWindowBridge.doubleClickSetting()
            // Whether the window is full screen is passed in, so ChromeRules can pick a different
            // action there.
            when (ChromeRules.doubleClickAction(action, mini, MacWindowBridge.isFullScreen(ns))) {
                DoubleClickAction.Zoom -> MacWindowBridge.zoom(ns)
                DoubleClickAction.Minimise -> MacWindowBridge.miniaturize(ns)
                // None leaves the window as it is.
                DoubleClickAction.None -> Unit
            }
        }
    }

    companion object {
        /**
         * Put [window] into unified chrome (content under the now-transparent title bar,
         * no AWT title text) where the platform supports it, and return the handle whose
         * [layout] will do the geometry once the row is measured.
         *
         * macOS only; a no-op elsewhere where the native window owns the title bar.
         */
        fun install(window: Window, kind: ChromeKind): UnifiedChrome {
            // A handle is returned even off macOS; with active false, layout returns at once and
            // the drag area stays off.
            val chrome = UnifiedChrome(window, kind)
            if (chrome.active) {
                // Windows other than JFrame, JDialog and JWindow have no root pane, so they keep
                // the default title bar but still get a handle.
                rootPaneOf(window)
                    ?.apply {
                        putClientProperty("apple.awt.fullWindowContent", true)
                        putClientProperty("apple.awt.transparentTitleBar", true)
                        putClientProperty("apple.awt.windowTitleVisible", false)
                        // Only the main window may go full screen.
                        putClientProperty("apple.awt.fullscreenable", kind == ChromeKind.Main)
                    }
            }
            return chrome
        }

        private fun rootPaneOf(window: Window): JRootPane? = when (window) {
            is JFrame -> window.rootPane
            is JDialog -> window.rootPane
            is JWindow -> window.rootPane
            else -> null
        }
    }
}
