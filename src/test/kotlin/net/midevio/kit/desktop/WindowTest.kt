/*
 * Opens real Compose desktop windows to check the desktop window layer: unified chrome falls back
 * to the OS title bar on Linux, ReportedWindowErrors reports draw-time exceptions through
 * ClientReporter while the window stays displayable after a layout error, and E2eHarness runs step
 * files against a live window. The window helper blocks until the application exits, so each test
 * ends its window from inside the composition or by disposing it from another thread. TestKitHost
 * is a minimal KitHost with in-memory prefs and no-op platform calls.
 */
package net.midevio.kit.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.awaitApplication
import androidx.compose.ui.window.rememberWindowState
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import net.midevio.kit.core.ClientReport
import net.midevio.kit.ui.ClientReporter
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.kit.ui.KitHost
import net.midevio.kit.ui.LocalTitleBarInsets
import net.midevio.kit.ui.LocalWindowChrome
import net.midevio.kit.ui.MemoryKeyValueStore
import net.midevio.kit.ui.WindowChrome
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Real windows: the run needs a display (Xvfb in CI). */
class WindowTest {
    /**
     * Blocks the calling thread in awaitApplication until exitApplication runs; content gets the
     * application scope to exit and the window state for the harness.
     */
    private fun window(content: @androidx.compose.runtime.Composable FrameWindowScope.(ApplicationScope, WindowState) -> Unit) =
        runBlocking {
            awaitApplication {
                val state = rememberWindowState(width = 480.dp, height = 320.dp)
                Window(onCloseRequest = ::exitApplication, state = state, title = "kit test") { content(this@awaitApplication, state) }
            }
        }

    @Test fun unifiedChromeOnLinuxIsTheOsTitleBar() {
        var chrome: WindowChrome? = null
        // Starts at -1 dp so an untouched value cannot pass the 0 dp assertion.
        var inset = (-1).dp
        window { app, _ ->
            UnifiedChrome(fullscreen = false, rowHeight = 40.dp) {
                chrome = LocalWindowChrome.current
                inset = LocalTitleBarInsets.current.leading
                // Exits on first composition, after the locals above have been read.
                LaunchedEffect(Unit) { app.exitApplication() }
            }
        }
        assertEquals(WindowChrome.None, chrome)
        assertEquals(0.dp, inset)
    }

    @Test fun windowErrorsAreReportedAndLayoutErrorsSurvived() {
        val reports = LinkedBlockingQueue<ClientReport>()
        // A host with a temp storage dir is installed before the reporter, whose sender here only
        // queues each report for the checker thread.
        Kit.install(TestKitHost(Files.createTempDirectory("reports").toFile()))
        ClientReporter.install { reports += it }
        val fault = AtomicReference<Throwable?>()
        // A Compose state read in drawBehind, so incrementing it invalidates the draw and the
        // pending fault throws on the next frame.
        var tick by mutableIntStateOf(0)
        var window: java.awt.Window? = null
        // Sets the fault, forces a redraw and waits up to 20 s for the resulting report's message;
        // the extra 500 ms lets the window settle before the next step.
        fun raise(e: Throwable): String? {
            fault.set(e); tick++
            return reports.poll(20, TimeUnit.SECONDS)?.message.also { Thread.sleep(500) }
        }
        var layout: String? = null
        var survived = false
        var other: String? = null
        // Runs off the test thread because awaitApplication blocks it; the 1.5 s delay gives the
        // window time to appear before faults are injected.
        val checker = Thread {
            Thread.sleep(1500)
            layout = raise(IllegalStateException("LayoutCoordinates is not attached"))
            // Read between the two faults: the window has to still be displayable after the layout
            // error.
            survived = window?.isDisplayable == true
            other = raise(RuntimeException("boom"))
            // Disposing every AWT window ends the application so awaitApplication returns and the
            // asserts run.
            java.awt.Window.getWindows().forEach { it.dispose() }
        }.apply { start() }
        runBlocking {
            awaitApplication {
                ReportedWindowErrors {
                    Window(onCloseRequest = ::exitApplication) {
                        window = this.window
                        // getAndSet clears the fault so each one throws once; tick >= 0 holds for
                        // every value reached here, and reading tick ties the draw to it.
                        Box(Modifier.fillMaxSize().drawBehind { if (tick >= 0) fault.getAndSet(null)?.let { throw it } })
                    }
                }
            }
        }
        // Joins the checker so its results are visible before asserting.
        checker.join()
        assertEquals("java.lang.IllegalStateException: LayoutCoordinates is not attached", layout)
        assertTrue("the window survives a layout error", survived)
        assertEquals("java.lang.RuntimeException: boom", other)
    }

    @Test fun e2eHarnessRunsAStepFileOnARealWindow() {
        val dir = Files.createTempDirectory("e2e").toFile()
        // Each run writes into its own subfolder of dir and returns the harness verdict, which the
        // asserts expect as 0 for pass and 1 for fail.
        fun run(name: String, steps: String): Int {
            val harness = E2eHarness(File(dir, name))
            val file = File.createTempFile("flow", ".txt").apply { writeText(steps) }
            // Stays -1 if the flow never reaches the verdict.
            var verdict = -1
            window { app, state ->
                var taps by remember { mutableIntStateOf(0) }
                var text by remember { mutableStateOf("") }
                val focus = remember { FocusRequester() }
                Column {
                    Text("Tap me", Modifier.clickable { taps++ })
                    Text("taps $taps")
                    BasicTextField(text, { text = it }, Modifier.focusRequester(focus))
                    Text("echo $text")
                }
                // Focus is requested first so the type step reaches the text field; the flow runs
                // in the window scope, then the app exits.
                LaunchedEffect(Unit) {
                    focus.requestFocus()
                    harness.flow(this@window, state, file, settleMs = 1500)
                    verdict = harness.verdict()
                    app.exitApplication()
                }
            }
            return verdict
        }
        // Types into the focused field, waits, checks the echo, taps the label once, checks the
        // count, then saves a screenshot and a dump named main.
        assertEquals(0, run("pass", "type \"kit\"\nsleep 1\nexpect \"echo kit\"\ntap \"Tap me\"\nexpect \"taps 1\"\nshot main\ndump main\n"))
        // A shot step is expected to write main.png, and a dump step a numbered dump-01-main.json.
        assertTrue(File(dir, "pass/main.png").isFile && File(dir, "pass/dump-01-main.json").isFile)
        // A single expect for absent text makes the verdict 1.
        assertEquals(1, run("fail", "expect \"nowhere\"\n"))
    }
}

/**
 * Storage goes to the given dir, every prefs call returns a new in-memory store, and platform
 * actions do nothing.
 */
class TestKitHost(override val storageDir: File) : KitHost {
    override val productName = "Kit"
    override val debug = true
    override val http = OkHttpClient()
    override val appScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
    override fun prefs(name: String) = MemoryKeyValueStore()
    override fun haptic(kind: Haptic) {}
    override fun copyToClipboard(text: String) {}
    override fun openUrl(url: String) {}
    override fun log(tag: String, message: String) {}
    override val clientName = "kit-test"
    override val appVersion = "1"
    override val deviceDescription = "test"
    override fun windowDescription() = "test"
    override fun msSinceProcessStart() = 0L
}
