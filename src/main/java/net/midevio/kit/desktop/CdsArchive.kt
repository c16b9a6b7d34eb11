package net.midevio.kit.desktop

import java.io.File

/**
 * Self-invalidating Class-Data-Sharing (CDS) archive for a jpackage'd app: keyed on the
 * app path + version, if either changed the stale archive is deleted.
 */
object CdsArchive {
    /** Prepare [dir] (the JVM archive dir) for the running app; wrapped in `runCatching`, never throws. */
    fun prepare(dir: File, appPath: String? = System.getProperty("jpackage.app-path"), version: String) {
        // Any IO failure is swallowed, and the archive is left as it was.
        runCatching {
            dir.mkdirs()
            val stamp = File(dir, "app.jsa.stamp")
            // A null app path becomes "null", which is still a stable key.
            val want = "$appPath|$version"
            // Version/path changed since the last archive was made → drop it.
            if (stamp.takeIf(File::isFile)?.readText() != want) {
                File(dir, "app.jsa").delete()
                stamp.writeText(want)
            }
        }
    }
}
