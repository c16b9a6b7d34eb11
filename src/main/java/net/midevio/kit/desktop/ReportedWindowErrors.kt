package net.midevio.kit.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory

// Most layout errors a window may survive within one burst window.
const val LAYOUT_BURST_MAX = 5
const val LAYOUT_BURST_WINDOW_MS = 10_000L

/** One window's budget: admits at most [LAYOUT_BURST_MAX] layout errors within any [LAYOUT_BURST_WINDOW_MS]. */
internal class LayoutErrorBudget(private val now: () -> Long = System::currentTimeMillis) {
    private val admitted = ArrayDeque<Long>()

    @Synchronized
    fun admit(): Boolean {
        val t = now()
        while (admitted.isNotEmpty() && t - admitted.first() >= LAYOUT_BURST_WINDOW_MS) admitted.removeFirst()
        if (admitted.size >= LAYOUT_BURST_MAX) return false
        admitted.addLast(t)
        return true
    }
}

private val LAYOUT_MESSAGES =
    listOf(
        "layouts are not part of the same hierarchy",
        "not found in RectList",
        "LayoutCoordinate operations are only valid when isAttached is true",
        "LayoutCoordinates is not attached",
        "Asking for measurement result of unmeasured layout modifier",
    )

// IllegalArgumentException/IllegalStateException thrown from these packages
// counts as a layout error even when the message is not one of the above.
private val LAYOUT_PACKAGES =
    listOf(
        "androidx.compose.ui.node.",
        "androidx.compose.ui.spatial.",
        "androidx.compose.ui.layout.",
        "androidx.compose.foundation.text.selection.",
    )

// Installs the reporting exception handler for the window subtree: every
// error is reported, and layout-class errors are survived instead of
// tearing down the window.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ReportedWindowErrors(content: @Composable () -> Unit) {
    // The handler applies only to windows created inside content, not to windows outside it.
    CompositionLocalProvider(
        LocalWindowExceptionHandlerFactory provides ReportingWindowExceptionHandlerFactory,
        content = content,
    )
}

fun isLayoutClassError(e: Throwable): Boolean {
    // A null message counts as empty, so only the package check below can classify it.
    val msg = e.message ?: ""
    // A known layout message matches for any exception type, before the type filter applies.
    if (LAYOUT_MESSAGES.any { msg.contains(it) }) return true
    if (e !is IllegalArgumentException && e !is IllegalStateException) return false
    // First frame outside Kotlin, Compose internals and the JDK is where it was thrown.
    val site =
        e.stackTrace.firstOrNull { f ->
            !f.className.startsWith("kotlin.") &&
                !f.className.startsWith("androidx.compose.ui.internal.") &&
                !f.className.startsWith("java.")
        } ?: return false
    // The trailing dots make this a package-boundary match, so a similarly named sibling package
    // does not qualify.
    return LAYOUT_PACKAGES.any { site.className.startsWith(it) }
}
