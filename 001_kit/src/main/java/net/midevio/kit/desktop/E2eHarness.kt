package net.midevio.kit.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay
import java.awt.Rectangle
import java.awt.Robot
import java.io.File
import javax.imageio.ImageIO

/**
 * End-to-end test driver. It owns a result directory, watches for ANY uncaught
 * exception, captures the real window on screen, runs the shared [E2eFlow], and
 * yields a process [verdict]. A crash — in the flow or on any background thread —
 * fails the run.
 *
 * App-specific pieces are injected: [flow] takes the app's step file, and its
 * `appStep` / `appKey` handle steps and keys the kit can't know.
 */
class E2eHarness(val dir: File) {
    /**
     * Any non-empty text here means the run failed. Both crashes and flow failures land here, and
     * access is synchronized because the crash handler can run on any thread.
     */
    private val crashes = StringBuilder()

    init {
        dir.mkdirs()
    }

    /** Arm the crash trap: any uncaught exception is recorded and fails the run. */
    fun installCrashTrap() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            synchronized(crashes) { crashes.append("[${t.name}] ").append(e.stackTraceToString()).append('\n') }
            // This is also written to disk so the trace survives if the process dies right after.
            File(dir, "crashes.txt").appendText("[${t.name}] ${e.stackTraceToString()}\n")
            // Recording happens first, then the call is handed on to the previously installed
            // handler so its behaviour is kept.
            previous?.uncaughtException(t, e)
        }
    }

    fun log(msg: String) {
        println("SEQ1-E2E $msg")
        File(dir, "log.txt").appendText("$msg\n")
    }

    fun fail(msg: String) {
        synchronized(crashes) { crashes.append(msg).append('\n') }
    }

    val failed: Boolean
        get() = synchronized(crashes) { crashes.isNotEmpty() }

    /** Screen capture of the window's bounds, saved as `<name>.png`. */
    fun capture(scope: FrameWindowScope, name: String) {
        val b = scope.window.bounds
        // Robot reads real screen pixels, so anything covering the window also appears in the
        // shot.
        val img = Robot().createScreenCapture(Rectangle(b.x, b.y, b.width, b.height))
        ImageIO.write(img, "png", File(dir, "$name.png"))
        log("shot $name ${b.width}x${b.height}")
    }

    /** Pin the window to the display origin, wait [settleMs], then run [file]. */
    suspend fun flow(
        scope: FrameWindowScope,
        state: WindowState,
        file: File,
        settleMs: Long = 4000,
        appStep: suspend (List<String>) -> Boolean? = { null },
        appKey: suspend (String) -> Boolean = { false },
    ) {
        state.position = WindowPosition(0.dp, 0.dp)
        // Both the Compose state and the AWT window are moved, so later captures read bounds at
        // the origin.
        scope.window.setLocation(0, 0)
        delay(settleMs)
        // Flow failures get a "flow: " prefix in the same buffer, so they fail the verdict just
        // like crashes.
        E2eFlow(scope, state, dir, ::log, { fail("flow: $it") }, { capture(scope, it) }, appStep, appKey).run(file)
    }

    /** Print the verdict marker, return the process exit code (0 pass / 1 fail). */
    fun verdict(): Int {
        log(if (failed) "FAIL uncaught exceptions or flow failures (crashes.txt / log.txt)" else "PASS")
        return if (failed) 1 else 0
    }
}
