package net.midevio.kit.desktop

import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

/**
 * The GUI-session startup guard a desktop app runs first: can this process
 * open windows?
 *
 * A GUI app launched with no usable window-server connection — over ssh, or
 * outside the user's GUI session — cannot create its windows. [require]
 * refuses start early with one actionable message instead.
 *
 * Harnesses opt out with `SEQ1_ALLOW_HEADLESS=1`, which skips the guard
 * ([refusal] returns null).
 */
object GuiSession {
    /** Process exit code when [require] refuses to start. */
    const val EXIT_CODE = 3

    /**
     * The refusal message when this process has no usable GUI session, else
     * null. Pure (headless + env + OS in, message out) so it is
     * unit-testable without touching the real AWT environment.
     */
    fun refusal(
        headless: Boolean,
        isMac: Boolean,
        env: (String) -> String? = { System.getenv(it) },
    ): String? = when {
        // A process with a display always passes, whatever the environment says.
        !headless -> null
        // Only the exact value "1" opts out; "true" or "yes" still refuses.
        env("SEQ1_ALLOW_HEADLESS") == "1" -> null
        isMac -> "no desktop session: macOS gave this process no window " +
            "server (started over ssh or outside the logged-in user's GUI " +
            "session). Open the app from Finder, or with `open` in the " +
            "user's own session (launchctl asuser <uid> open ...)."
        else -> "no desktop session: no display for this process (set DISPLAY, " +
            "or run under xvfb)."
    }

    /**
     * Refuses GUI start on an unusable session: prints the [refusal] to
     * stderr and [exit]s with [EXIT_CODE]. Call once, first thing in each
     * app's `main`. [headless] defaults to
     * `GraphicsEnvironment.isHeadless()`.
     */
    fun require(
        app: String,
        headless: Boolean = GraphicsEnvironment.isHeadless(),
        // Pin a loader to the AWT event thread only after the gate passes
        // (see pinEventThreadLoader); a failure there is reported, not fatal.
        pinLoader: Boolean = true,
        exit: (Int) -> Unit = { kotlin.system.exitProcess(it) },
    ) {
        // On a pass, the loader is pinned and require returns. Only a refusal reaches the print
        // and exit below.
        val why = refusal(headless, DesktopPaths.isMac) ?: run {
            if (pinLoader) runCatching { pinEventThreadLoader() }.onFailure {
                System.err.println("$app: event thread loader not pinned: $it")
            }
            // Because run is inline, this returns from require itself, not just from the lambda.
            return
        }
        System.err.println("$app: not started, $why")
        // exit is injectable. If it returns, as a test stub may, require returns normally after
        // printing.
        exit(EXIT_CODE)
    }

    /**
     * Makes sure the AWT event thread has a non-null context classloader.
     *
     *  - If the event thread's context classloader is already non-null, it
     *    is left alone and `"ok"` is returned.
     *  - If it is null, [loader] is set on the event thread and a
     *    [LoaderEventQueue] is pushed onto the system event queue (unless
     *    one is already on top), which restores [loader] whenever the
     *    event thread's context classloader is null at dispatch time.
     *    Returns `"pinned"`.
     *
     * The check runs on the event thread via `EventQueue.invokeAndWait`.
     */
    fun pinEventThreadLoader(
        loader: ClassLoader =
            Thread.currentThread().contextClassLoader ?: GuiSession::class.java.classLoader,
    ): String {
        // Inspect the event thread's loader; set it there only when null.
        val eq = Toolkit.getDefaultToolkit().systemEventQueue
        // Set inside invokeAndWait and read after it. invokeAndWait blocks until the runnable has
        // finished, so the value is final here.
        var hadCCL = false
        EventQueue.invokeAndWait {
            val ccl = Thread.currentThread().contextClassLoader
            hadCCL = ccl != null
            // This fixes the current event thread at once. The pushed queue covers later
            // dispatches that find the loader null again.
            if (ccl == null) Thread.currentThread().contextClassLoader = loader
        }
        if (hadCCL) return "ok"
        // This skips the push when eq is already a LoaderEventQueue, so repeated calls do not
        // stack wrappers.
        if (eq !is LoaderEventQueue) eq.push(LoaderEventQueue(loader))
        return "pinned"
    }

    /**
     * The queue [pinEventThreadLoader] pushes: on each dispatch it assigns
     * [loader] as the event thread's context classloader when that is null.
     */
    class LoaderEventQueue(private val loader: ClassLoader) : EventQueue() {
        override fun dispatchEvent(event: AWTEvent) {
            val t = Thread.currentThread()
            // The loader is set before super.dispatchEvent, so the handler for this very event
            // already sees it.
            if (t.contextClassLoader == null) t.contextClassLoader = loader
            super.dispatchEvent(event)
        }
    }
}
