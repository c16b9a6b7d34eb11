package net.midevio.kit.desktop

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.FrameWindowScope
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseEvent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JRootPane
import javax.swing.JWindow
import javax.swing.SwingUtilities
import net.midevio.kit.ui.LocalTitleBarInsets
import net.midevio.kit.ui.LocalWindowChrome
import net.midevio.kit.ui.TitleBarInsets
import net.midevio.kit.ui.WindowChrome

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
            MacWindowBridge.layoutLights(ns, rowHeight, ChromeRules.macLightLead.value.toDouble())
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

/** Routes primary-button presses to a window drag, or to the double-click action. */
fun windowDragModifier(
    actions: WindowDragActions,
    enabled: () -> Boolean,
): Modifier = Modifier.pointerInput(actions) {
    awaitEachGesture {
        // Presses already consumed by a child, such as a toolbar button, never start a drag or a
        // double-click.
        val down = awaitFirstDown(requireUnconsumed = true)
        // Evaluate the gate at press time.
        if (!enabled()) return@awaitEachGesture
        // With no AWT event behind the press, the button and click-count checks are skipped and
        // the press is treated as a primary single press, so drag receives null.
        val awtEvent = currentEvent.awtEventOrNull
        // Primary button only.
        if (awtEvent != null && awtEvent.button != MouseEvent.BUTTON1) return@awaitEachGesture
        // Consuming the press here keeps other pointer handlers from acting on it.
        down.consume()
        // The platform's click count tells a double-click from the start of a drag.
        if (awtEvent != null && awtEvent.clickCount >= 2) {
            actions.doubleClick()
        } else {
            actions.drag(awtEvent)
        }
    }
}

/**
 * The host-side composition of the chrome: install the bridge, keep it laid out
 * from the panel's live height, and publish the resulting state to the tree.
 */
@Composable
fun FrameWindowScope.UnifiedChrome(
    fullscreen: Boolean,
    rowHeight: Dp,
    dark: Boolean = true,
    kind: ChromeKind? = ChromeKind.Main,
    // Diagnostics sink; defaults to a no-op.
    log: (String) -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Installed once per window; a different window installs a fresh bridge.
    val chrome = remember(window) { UnifiedChrome.install(window, kind ?: ChromeKind.Main) }
    // Written on every recomposition, so the bridge always holds the latest fullscreen flag.
    chrome.fullscreen = fullscreen
    // A compact panel uses a fixed row height regardless of the host's row height.
    val effectiveRow = if (kind == ChromeKind.Compact) ChromeRules.compactRow else rowHeight
    if (chrome.active) {
        // Live tracking: lays out on the first frame and on every toolbar
        // height / dark-mode / fullscreen transition.
        LaunchedEffect(fullscreen, dark, effectiveRow) { chrome.layout(effectiveRow.value.toDouble(), dark, log) }
        // The relayout handler must read the latest row height and dark mode, but the
        // listener registers once per window, so they are captured into a State it reads.
        val current by rememberUpdatedState(Triple(effectiveRow, dark, log))
        // Keyed on the window, so the listener is removed from the old window before it is added
        // to a new one.
        DisposableEffect(window) {
            val relayout = object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    chrome.layout(current.first.value.toDouble(), current.second, probe = null)
                }

                // Relayouts on show log; relayouts on resize stay quiet.
                override fun componentShown(e: ComponentEvent) {
                    chrome.layout(current.first.value.toDouble(), current.second, current.third)
                }
            }
            window.addComponentListener(relayout)
            onDispose { window.removeComponentListener(relayout) }
        }
    } else {
        // Logs the exemption once.
        LaunchedEffect(Unit) { log.invoke(ChromeGeometry.exemptLine("os-title-bar")) }
    }
    // Inactive chrome publishes WindowChrome.None, and its active flag drives the leading inset in
    // place of a platform check.
    ProvideUnifiedChrome(chrome.active, fullscreen, if (chrome.active) chrome else WindowChrome.None, content)
}

/**
 * Publishes the chrome state to the tree: the animated leading inset as
 * [TitleBarInsets], plus the host's [WindowChrome]. The slot animates between
 * widths instead of snapping at fullscreen enter/exit.
 */
@Composable
fun ProvideUnifiedChrome(
    isMac: Boolean,
    fullscreen: Boolean,
    chrome: WindowChrome,
    content: @Composable () -> Unit,
) {
    // On first composition this starts at the target value, so only later changes animate.
    val leadingInset by animateDpAsState(
        targetValue = ChromeRules.leadingInset(isMac, fullscreen),
        animationSpec = ChromeRules.slotAnimation,
        label = "chrome-slot",
    )
    CompositionLocalProvider(
        LocalTitleBarInsets provides TitleBarInsets(leadingInset),
        LocalWindowChrome provides chrome,
        content = content,
    )
}
