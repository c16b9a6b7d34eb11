package net.midevio.kit.desktop

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.DefaultWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import java.awt.Frame
import java.awt.Window
import net.midevio.kit.ui.ClientReporter

@OptIn(ExperimentalComposeUiApi::class)
internal object ReportingWindowExceptionHandlerFactory : WindowExceptionHandlerFactory {
    override fun exceptionHandler(window: Window): WindowExceptionHandler {
        // Errors that are not survived go to the default handler so nothing is swallowed.
        val fallback = DefaultWindowExceptionHandlerFactory.exceptionHandler(window)
        // Each window gets its own budget of survivable layout errors.
        val budget = LayoutErrorBudget()
        return WindowExceptionHandler { e ->
            // Only Frames carry a title; other windows fall back to their component name.
            val title = (window as? Frame)?.title ?: window.name
            val where = "window $title"
            // runCatching keeps a failing reporter from blocking the survive-or-fallback decision
            // below.
            runCatching { ClientReporter.crash(where, e) } // report first
            // admit() runs only for layout-class errors, so other errors never use up the budget.
            if (isLayoutClassError(e) && budget.admit()) {
                System.err.println("[$where] layout error survived (reported, window kept): $e")
            } else {
                fallback.onException(e)
            }
        }
    }
}
