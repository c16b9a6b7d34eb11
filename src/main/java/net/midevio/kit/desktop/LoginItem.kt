package net.midevio.kit.desktop

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Opt-in "launch at login" for the desktop app. Every side effect is
 * best-effort.
 *
 * When a helper binary is configured (and is an executable file), the state is
 * toggled and queried by running it as `<helper> login-item <on|off|status>`.
 * Otherwise it falls back to a per-user LaunchAgent plist authored from the
 * running app bundle path.
 */
class LoginItem(
    val label: String,
    private val helper: File? = null,
) {
    /**
     * The `.app` this JVM is running from, or null when the app is running
     * from a dev checkout / non-macOS / non-bundle context.
     */
    val appBundle: File? by lazy { Companion.runningAppBundle() }

    /**
     * True only when the helper is an executable file. In that case isEnabled and setEnabled never
     * look at the plist state.
     */
    val usesLoginItems: Boolean
        get() = getSmHelper() != null

    /**
     * Whether the opt-in is available in this context — running from a macOS
     * `.app`, or a usable helper is configured.
     */
    val available: Boolean
        get() = appBundle != null || usesLoginItems

    fun agentsDir(home: File = File(System.getProperty("user.home"))): File =
        File(home, "Library/LaunchAgents")

    fun plistFile(home: File = File(System.getProperty("user.home"))): File =
        File(agentsDir(home), "$label.plist")

    /**
     * The configured helper binary, or null if none is wired (or it's
     * missing/not executable — then the plist path is used).
     */
    private fun getSmHelper(): File? =
        helper?.takeIf { it.isFile && it.canExecute() }

    /**
     * Whether launch-at-login is currently on. When a helper is wired it asks
     * the helper's `status` (`enabled` ⇒ on); otherwise it checks for the
     * per-user LaunchAgent plist. Best-effort.
     */
    fun isEnabled(home: File = File(System.getProperty("user.home"))): Boolean {
        val h = getSmHelper()
        // A failed or non-zero status run yields null. Null is not "enabled", so it reads as off.
        return if (h != null) status(h) == "enabled" else plistFile(home).isFile
    }

    /**
     * Turn launch-at-login on or off. Via the helper when wired; otherwise
     * writes or removes the matching per-user LaunchAgent plist.
     *
     * For the helper, success is read from the state it reports after the
     * change: on ⇒ `enabled` or `requires-approval`; off ⇒ anything but
     * `enabled`. A failed or non-zero helper run reports false. After any
     * successful helper run the LaunchAgent plist the fallback would have
     * authored is deleted, so the helper alone owns launch-at-login.
     */
    fun setEnabled(
        on: Boolean,
        bundle: File? = appBundle,
        home: File = File(System.getProperty("user.home")),
    ): Boolean {
        val h = getSmHelper()
        if (h != null) {
            // A launch failure, a timeout or a non-zero exit returns false before the plist is
            // touched.
            val after = runHelper(h, if (on) "on" else "off")?.takeIf { it.first == 0 }?.second
                ?: return false
            // Turning off counts any reported state other than "enabled" as success, including the
            // empty string from a run with no output.
            val resolved = if (on) after == "enabled" || after == "requires-approval" else after != "enabled"
            // Best-effort delete: the reported state above decides success.
            runCatching { plistFile(home).delete() }
            return resolved
        }
        val f = plistFile(home)
        // Any exception raised while writing or deleting becomes false.
        return runCatching {
            if (!on) {
                // Deleting a plist that is already absent still reports true, because off is the
                // requested end state.
                f.delete()
                true
            } else {
                // Without a bundle there is nothing for /usr/bin/open to launch, so turning on
                // fails.
                if (bundle == null) false
                else {
                    // The mkdirs result is ignored. If the directory can't be made, the write
                    // throws and the call reports false.
                    f.parentFile.mkdirs()
                    // Writing to a sibling .tmp keeps a partial write out of the final name. The
                    // rename's result is what gets reported.
                    val tmp = File(f.path + ".tmp")
                    tmp.writeText(plist(bundle))
                    tmp.renameTo(f)
                }
            }
        }.getOrDefault(false)
    }

    /** Ask the helper for the registration state; null if it fails or exits non-zero. */
    private fun status(h: File): String? {
        val out = runHelper(h, "status") ?: return null
        return if (out.first == 0) out.second else null
    }

    /** The LaunchAgent XML for `app`. */
    fun plist(app: File): String {
        return """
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
    }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again,
     * e.g. "a&b<c" becomes "a&amp;b&lt;c".
     */
    private fun escape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        /**
         * The `.app` bundle the JVM was launched from, resolved from the
         * jpackage launcher property; null when running off a dev checkout or
         * not on macOS.
         */
        fun runningAppBundle(): File? {
            val app = System.getProperty("jpackage.app-path") ?: return null
            // Walks up from the launcher path to the first ancestor whose name ends in ".app",
            // e.g. /Applications/X.app/Contents/MacOS/X gives /Applications/X.app.
            val bundle = generateSequence(File(app)) { it.parentFile }
                .firstOrNull { it.name.endsWith(".app") }
            return if (DesktopPaths.isMac && bundle != null && bundle.isDirectory) bundle else null
        }

        /**
         * Run `argv` and return `(exitCode, lastOutputLine)`, with stderr merged
         * into stdout and the last non-blank line trimmed. Null on timeout
         * (30 s) or launch failure.
         */
        private fun run(argv: List<String>): Pair<Int, String>? = try {
            val p = ProcessBuilder(argv).redirectErrorStream(true).start()
            // Closing stdin gives a helper that reads input end-of-file instead of an open pipe.
            p.outputStream.close()
            if (p.waitFor(30, TimeUnit.SECONDS)) {
                // Output is read only after the process exits within the timeout.
                val last = p.inputStream.bufferedReader().readText()
                    .lines().lastOrNull { it.isNotBlank() }
                    ?.trim() ?: ""
                p.exitValue() to last
            } else {
                // On timeout the process is killed and null is returned, which callers treat as
                // failure.
                p.destroyForcibly()
                null
            }
        } catch (_: Throwable) {
            null
        }
    }

    /** The actual `on`/`off`/`status` helper invocation; swappable. */
    internal var runHelper: (File, String) -> Pair<Int, String>? = { bin, verb ->
        run(listOf(bin.path, "login-item", verb))
    }
}
