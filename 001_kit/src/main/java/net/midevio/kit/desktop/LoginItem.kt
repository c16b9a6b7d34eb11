package net.midevio.kit.desktop

import java.io.File

/**
 * Launch on Login (macOS) — an opt-in per-user **LaunchAgent**.
 *
 * A one-file plist asks **launchd** to `open` the installed `.app` at login. It is
 * surfaced only in the *installed* bundle ([available]), writes
 * `~/Library/LaunchAgents/<label>.plist`, and retracts by deleting that one file. The
 * filesystem work is parameterized on [home]/[bundle] so tests can run against a temp dir.
 */
class LoginItem(
    val label: String,
) {

    /** The installed `.app` found from `-Djpackage.app-path`, or null when not running installed. */
    val appBundle: File? by lazy { runningAppBundle() }

    /** True only when running from a known installed bundle — i.e. the toggle is real here. */
    val available: Boolean get() = appBundle != null

    fun agentsDir(home: File = File(System.getProperty("user.home"))) = File(home, "Library/LaunchAgents")
    fun plistFile(home: File = File(System.getProperty("user.home"))) = File(agentsDir(home), "$label.plist")

    /** Whether the LaunchAgent currently exists (the toggle's ground truth). */
    fun isEnabled(home: File = File(System.getProperty("user.home"))): Boolean = plistFile(home).isFile

    /** Enable writes the plist (false without a bundle); disable deletes it. Returns success. */
    fun setEnabled(on: Boolean, bundle: File? = appBundle, home: File = File(System.getProperty("user.home"))): Boolean {
        val f = plistFile(home)
        // Any exception makes the result false.
        return runCatching {
            if (!on) {
                // The delete result is ignored, so disable reports true even when no plist
                // existed.
                f.delete()
                true
            } else {
                // Without a bundle, enabling writes nothing and returns false.
                val app = bundle ?: return@runCatching false
                f.parentFile.mkdirs()
                val tmp = File(f.path + ".tmp").apply { writeText(plist(app)) }
                // The rename result is the reported success.
                tmp.renameTo(f)
            }
        }.getOrDefault(false)
    }

    /** The LaunchAgent plist: `open <app>` at interactive login. */
    fun plist(app: File): String = """
        |<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
        |<plist version="1.0">
        |<dict>
        |    <key>Label</key><string>$label</string>
        |    <key>ProgramArguments</key>
        |    <array>
        |        <string>/usr/bin/open</string>
        |        <string>${escape(app.path)}</string>
        |    </array>
        |    <key>RunAtLoad</key><true/>
        |    <key>LimitLoadToSessionType</key><string>Aqua</string>
        |    <key>ProcessType</key><string>Interactive</string>
        |</dict>
        |</plist>
        |""".trimMargin()

    /**
     * & is replaced first so the entities added afterwards are not escaped again. For example,
     * "A&B<1>.app" becomes "A&amp;B&lt;1&gt;.app".
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        /** The installed `.app` jpackage launched from (walk up to the `*.app` dir), or null. */
        fun runningAppBundle(): File? {
            // Walks up from the launcher path to the first ancestor ending in ".app". For example,
            // /Applications/X.app/Contents/MacOS/X gives /Applications/X.app. The result is null
            // off macOS or when that ancestor is not a directory.
            val p = System.getProperty("jpackage.app-path") ?: return null
            return generateSequence(File(p)) { it.parentFile }
                .firstOrNull { it.name.endsWith(".app") }
                ?.takeIf { DesktopPaths.isMac && it.isDirectory }
        }
    }
}
