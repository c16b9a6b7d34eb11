/*
 * Checks desktop platform helpers as they behave on a non-mac host with a display: MacHotKey
 * registration is skipped, GuiSession only calls exit when headless, Java2dPipeline sets no
 * rendering property, CdsArchive keeps or drops app.jsa, InputActivity measures idle time, and
 * NativeCrashScan reports unclean exits and hs_err logs.
 */
package net.midevio.kit.desktop

import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlatformTest {
    @Test fun macHotKeyIsSkippedOffMac() {
        // Off macOS, register returns the reason it skipped instead of registering.
        assertEquals("skipped (not macOS)", MacHotKey.register(onPress = {}, onRelease = {}))
        MacHotKey.unregister()
    }

    @Test fun guiSessionPassesWithADisplayAndRefusesWithout() {
        var exit: Int? = null
        // With a display present the exit callback is never called.
        GuiSession.require("kit", exit = { exit = it })
        assertNull(exit)
        // Forcing headless makes require call exit with EXIT_CODE.
        GuiSession.require("kit", headless = true, exit = { exit = it })
        assertEquals(GuiSession.EXIT_CODE, exit)
    }

    @Test fun java2dPipelineLeavesLinuxUnchanged() {
        // With a provider that returns null, neither pipeline property may be set.
        Java2dPipeline.configure { null }
        assertNull(System.getProperty("sun.java2d.metal"))
        assertNull(System.getProperty("sun.java2d.opengl"))
    }

    @Test fun cdsArchiveIsDroppedOnlyWhenAppOrVersionChanges() {
        val dir = Files.createTempDirectory("cds").toFile()
        val jsa = File(dir, "app.jsa")
        // Recreates app.jsa whenever prepare deleted it, so "jsa" afterwards means the archive was
        // dropped and "kept" means it survived.
        fun prepare(path: String, version: String) { CdsArchive.prepare(dir, path, version); if (!jsa.exists()) jsa.writeText("jsa") }
        prepare("/opt/a", "1")
        jsa.writeText("kept")
        prepare("/opt/a", "1")
        assertEquals("kept", jsa.readText())
        // A new version drops the archive, and so does a new app path on the line below.
        prepare("/opt/a", "2")
        assertEquals("jsa", jsa.readText())
        jsa.writeText("kept")
        prepare("/opt/b", "2")
        assertEquals("jsa", jsa.readText())
    }

    @Test fun idleTimeResetsOnTouch() {
        InputActivity.install()
        // Touched at 1000, so at 5000 the idle time is 4000 ms.
        InputActivity.touch(1_000)
        assertEquals(4_000, InputActivity.idleForMs(5_000))
        InputActivity.touch(5_000)
        assertEquals(0, InputActivity.idleForMs(5_000))
    }

    @Test fun nativeCrashScanReportsUncleanExitsAndOwnHsErrLogs() {
        TestHome.user
        // The pid of a true process that has already exited, so no running process should have it.
        fun deadPid() = ProcessBuilder("true").start().apply { waitFor() }.pid()
        fun scan(previousPid: Long): List<String> {
            val data = Files.createTempDirectory("crash").toFile()
            // Each scan gets a fresh data dir whose crash-watch/running file names previousPid, so
            // it looks like a run that never quit.
            File(data, "crash-watch").apply { mkdirs() }.resolve("running").writeText("$previousPid 1 1.0")
            val found = LinkedBlockingQueue<String>()
            // Starts the scan for app Kit at version 1.1; the callback records kind and message,
            // and at most one report is taken within 10 s.
            NativeCrashScan.start(data, listOf("Kit"), "1.1") { kind, message, _, _ -> found += "$kind $message" }
            return listOfNotNull(found.poll(10, TimeUnit.SECONDS))
        }
        val unclean = scan(deadPid())
        assertTrue(unclean.toString(), unclean.single().startsWith("unclean_exit Kit ended without quitting cleanly"))
        val crashed = deadPid()
        // An hs_err log for that pid in DesktopPaths.home turns the report into native_crash,
        // naming the signal and the problematic frame.
        File(DesktopPaths.home, "hs_err_pid$crashed.log").writeText(
            "#\n# A fatal error has been detected by the Java Runtime Environment:\n#\n" +
                "#  SIGSEGV (0xb) at pc=0x1, pid=$crashed, tid=2\n#\n# Problematic frame:\n# C  [libkit.so+0x10]  boom+0x4\n",
        )
        assertEquals(listOf("native_crash native crash: SIGSEGV in [libkit.so+0x10]  boom+0x4"), scan(crashed))
    }
}
