package net.midevio.kit.desktop

import java.io.File
import java.util.Locale

/**
 * Single source of truth for where SEQ1 keeps its state.
 *
 * Everything lives under exactly one root — the directory that [home] resolves
 * to:
 *  - **macOS** — `~/Library/Application Support/<app>`.
 *  - **Windows** — `%APPDATA%\<app>` (Roaming).
 *  - **Linux / other** — `~/.local/share/<app>`.
 *
 * The root directory is made owner-only (0700) via POSIX perms where the file
 * system supports them; elsewhere the restriction is silently skipped.
 */
object DesktopPaths {
    /**
     * Same matching rules as homeFor, so these flags agree with the branch that home takes.
     */
    val isMac: Boolean = System.getProperty("os.name").lowercase().contains("mac")
    val isWindows: Boolean = System.getProperty("os.name").lowercase().startsWith("windows")

    /** App folder name, used as the on-disk folder identity; defaults to `"SEQ1"`. */
    @Volatile private var appName = "SEQ1"
    /**
     * Null means step 1 of homeFor is skipped and only the OS branch is used.
     */
    @Volatile private var overrideEnv: String? = null

    /** Set the on-disk identity ([appName]) and the name of the environment
     *  variable that overrides the data directory. Only takes effect if called
     *  before [home] is first resolved. */
    fun configure(appName: String, overrideEnv: String) {
        this.appName = appName
        this.overrideEnv = overrideEnv
    }

    /**
     * Resolves the data-root directory from explicit inputs, so every OS branch
     * can be exercised without touching JVM system properties. Checked, in
     * order: the environment variable named by [overrideEnv], then an OS branch
     * ([appName] is the on-disk folder identity).
     */
    fun homeFor(
        appName: String,
        os: String,
        userHome: File,
        overrideEnv: String?,
        env: (String) -> String?,
    ): File {
        // 1. Explicit override always wins.
        val override = overrideEnv?.let(env)?.takeIf { it.isNotBlank() }
        // A blank value counts as unset, so a variable set to spaces falls through to the OS
        // branch.
        if (override != null) return File(override)

        // 2. Per-OS standard application-data location.
        val low = os.lowercase()
        return when {
            // Checked before Windows; an os.name such as "Mac OS X" contains "mac" and lands here.
            low.contains("mac") ->
                File(userHome, "Library/Application Support/$appName")

            low.startsWith("windows") -> {
                // Fall back to the conventional path if APPDATA is unset or blank.
                val appdata = env("APPDATA")?.takeIf { it.isNotBlank() }?.let(::File)
                    ?: File(userHome, "AppData/Roaming")
                // With APPDATA unset and user home /u, the result is /u/AppData/Roaming/SEQ1.
                File(appdata, appName)
            }

            // 3. Linux and other systems.
            else -> File(userHome, ".local/share/$appName")
        }
    }

    /**
     * Where the user's data lives, resolved once on first access and created
     * owner-only. Resolution order:
     * 1. **Explicit override** — the environment variable named by [overrideEnv].
     * 2. **macOS** — `~/Library/Application Support/<app>`.
     * 3. **Windows** — `%APPDATA%\<app>` (Roaming).
     * 4. **Linux / other** — `~/.local/share/<app>`.
     */
    val home: File by lazy {
        val resolved = homeFor(
            appName = appName,
            os = System.getProperty("os.name") ?: "",
            userHome = File(System.getProperty("user.home")),
            overrideEnv = overrideEnv,
            env = System::getenv,
        )
        // The result is ignored: mkdirs returns false when the directory already exists, and
        // restrict still runs.
        resolved.mkdirs()
        // Only the root gets 0700; subdirectories such as tmp from getScratch are not restricted
        // here.
        restrict(resolved, "rwx------")
        resolved
    }

    /** Scratch directory inside [home], created on access. */
    fun getScratch(): File = File(home, "tmp").apply { mkdirs() }

    /** Best-effort POSIX permission change; failures (e.g. on Windows) are ignored. */
    fun restrict(f: File, perms: String) {
        // runCatching swallows the error thrown on file systems without POSIX attributes, so
        // Windows continues.
        runCatching { java.nio.file.Files.setPosixFilePermissions(f.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString(perms)) }
    }

}
