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
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseEvent
import net.midevio.kit.ui.LocalTitleBarInsets
import net.midevio.kit.ui.LocalWindowChrome
import net.midevio.kit.ui.TitleBarInsets
import net.midevio.kit.ui.WindowChrome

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
    val chrome = remember(window) { UnifiedChrome.install(window, kind) }
    // Written on every recomposition, so the bridge always holds the latest fullscreen flag.
    chrome.fullscreen = fullscreen
    // A compact panel uses a fixed row height regardless of the host's row height.
    val effectiveRow = if (kind == ChromeKind.Compact) ChromeRules.compactRow else rowHeight
    if (chrome.active) {
        // Live tracking: lays out on the first frame and on every toolbar
        // height / dark-mode / fullscreen transition.
        LaunchedEffect(fullscreen, dark, effectiveRow) { chrome.layout(effectiveRow, dark, log) }
        // The relayout handler must read the latest row height and dark mode, but the
        // listener registers once per window, so they are captured into a State it reads.
        val current by rememberUpdatedState(Triple(effectiveRow, dark, log))
        // Keyed on the window, so the listener is removed from the old window before it is added
        // to a new one.
        DisposableEffect(window) {
            val relayout = object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    chrome.layout(current.first, current.second, log = null)
                }

                // Relayouts on show log; relayouts on resize stay quiet.
                override fun componentShown(e: ComponentEvent) {
                    chrome.layout(current.first, current.second, current.third)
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
