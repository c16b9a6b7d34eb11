package net.midevio.kit.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import java.awt.Component
import java.awt.Container
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.RootPaneContainer
import org.jetbrains.skiko.SkiaLayer

/**
 * Shared desktop E2E harness for SEQ1 kit apps.
 *
 * It provides the generic machinery:
 *  - crash trap and failure collection + `log()`;
 *  - running an [E2eFlow] with the window placed at a fixed origin;
 *  - screenshots captured from inside the app (Skiko first, then painting the
 *    root pane), falling back to `Robot`.
 *
 * [verdict] reports the collected failures and returns the exit code.
 */
class E2eHarness(val dir: File) {
    /**
     * Holds both crash traces and flow failures; any content means the run failed. Also the lock,
     * since the crash handler runs on other threads.
     */
    private val crashes = StringBuilder()

    init {
        // Created up front because appendText and ImageIO.write fail when the parent directory is
        // missing.
        dir.mkdirs()
    }

    /** Records any uncaught throwable as a failure and in `crashes.txt`, then
     *  passes it on to the previously installed handler. */
    fun installCrashTrap() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            synchronized(crashes) { crashes.append("[${t.name}] ").append(e.stackTraceToString()).append('\n') }
            File(dir, "crashes.txt").appendText("[${t.name}] ${e.stackTraceToString()}\n")
            // Chained so the handler installed earlier still runs after recording.
            previous?.uncaughtException(t, e)
        }
    }

    /** Prints the message with a `SEQ1-E2E` prefix and appends it to `log.txt`. */
    fun log(msg: String) {
        println("SEQ1-E2E $msg")
        // The file gets the message without the stdout prefix.
        File(dir, "log.txt").appendText("$msg\n")
    }

    /**
     * Recorded only in memory, not in crashes.txt; verdict logs it later.
     */
    fun fail(msg: String) {
        synchronized(crashes) { crashes.append(msg).append('\n') }
    }

    val failed: Boolean get() = synchronized(crashes) { crashes.isNotEmpty() }

    /**
     * Capture the window to `<name>.png`, preferring an in-process capture and
     * falling back to java.awt.Robot over the window bounds.
     */
    fun capture(scope: FrameWindowScope, name: String) {
        val w = scope.window
        val b = w.bounds
        val inApp = inAppFrame(w)
        val target: BufferedImage = inApp
            ?: Robot().createScreenCapture(Rectangle(b.x, b.y, b.width, b.height))
        ImageIO.write(target, "png", File(dir, "$name.png"))
        log("shot $name ${target.width}x${target.height} via=${if (inApp != null) "in-app" else "robot"}")
    }

    /** Depth-first search for the first [SkiaLayer] in the component tree. */
    private fun skiaLayer(c: Component): SkiaLayer? {
        if (c is SkiaLayer) return c
        // The return inside forEach exits skiaLayer with the first match, since forEach is inline.
        if (c is Container) c.components.forEach { child -> skiaLayer(child)?.let { return it } }
        return null
    }

    /** Screenshot of the Skia layer under [root], decoded back into a
     *  [BufferedImage]; null if there is no layer or any step fails. */
    private fun skiaScreenshot(root: Container): BufferedImage? {
        return try {
            val layer = skiaLayer(root) ?: return null
            val bmp = layer.screenshot() ?: return null
            // Round-trips through PNG bytes to turn the Skia bitmap into a BufferedImage.
            val png = org.jetbrains.skia.Image.makeFromBitmap(bmp).encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)?.bytes ?: return null
            ImageIO.read(java.io.ByteArrayInputStream(png))
        } catch (e: Throwable) { null }
    }

    /**
     * In-process capture of the window's root pane: the Skia screenshot first,
     * otherwise the root pane painted into an ARGB image. Null when the window
     * has no root pane or it has no size yet.
     */
    private fun inAppFrame(w: Window): BufferedImage? {
        val root = (w as? RootPaneContainer)?.rootPane ?: return null
        // BufferedImage rejects zero or negative sizes, so an unlaid-out window returns null.
        if (root.width <= 0 || root.height <= 0) return null
        skiaScreenshot(root)?.let { return it }
        val img = BufferedImage(root.width, root.height, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        try { root.paint(g) } finally { g.dispose() }
        return img
    }

    /**
     * Run the [E2eFlow] described by [file], after moving the window to the
     * origin and waiting [settleMs].
     *
     * @param appStep app-specific step kinds dispatched by the flow; the
     *   default handles none.
     * @param appKey app-specific key handling; the default handles none.
     */
    suspend fun flow(
        scope: FrameWindowScope,
        state: WindowState,
        file: File,
        settleMs: Long = 4_000,
        appStep: suspend (List<String>) -> Boolean? = { null },
        appKey: suspend (String) -> Boolean = { false },
    ) {
        // Deterministic origin, set directly on both the state and the window.
        state.position = WindowPosition(0.dp, 0.dp)
        // Moved on both the Compose state and the AWT window so the bounds used by Robot capture
        // are at the origin.
        scope.window.setLocation(0, 0)
        // Give the UI time to settle before the first step.
        kotlinx.coroutines.delay(settleMs)
        val runner = E2eFlow(scope, state, dir, log = ::log, onFail = { fail("flow: $it") }, capture = { capture(scope, it) }, appStep = appStep, appKey = appKey)
        runner.run(file)
    }

    /** Logs every recorded failure, then PASS/FAIL; returns 1 if anything
     *  failed, else 0. */
    fun verdict(): Int {
        // Stack traces end in newlines, so blank lines are dropped rather than logged as failures.
        synchronized(crashes) { crashes.lines().filter { it.isNotBlank() }.forEach { log("FAILED: $it") } }
        log(if (failed) "FAIL uncaught exceptions or flow failures (crashes.txt / log.txt)" else "PASS")
        return if (failed) 1 else 0
    }
}
