package net.midevio.kit.desktop

import net.midevio.kit.ui.KeyValueStore
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * Desktop [KeyValueStore]: a `<name>.properties` file in [dir]
 * (default [DesktopPaths.home] `/prefs`), loaded on construction and
 * rewritten on every `put`. Values are stored as strings; the typed gets
 * parse them and fall back to the given default when missing or unparsable.
 *
 * [save] writes a sibling `.tmp` first and moves it over the target;
 * on an I/O failure the tmp file is removed and the failure is reported
 * via [onSaveFailed] (default: stderr).
 */
class FilePrefs(
    name: String,
    private val dir: File = File(DesktopPaths.home, "prefs"),
    private val onSaveFailed: (File, IOException) -> Unit = { f, e ->
        System.err.println("prefs: cannot save ${f.path}: ${e.message}")
    },
) : KeyValueStore {
    private val file = File(dir.apply { mkdirs() }, "$name.properties")
    private val props = Properties().apply {
        // A missing or unreadable file is ignored, so the store starts with no keys and every
        // typed get returns its default.
        runCatching { file.inputStream().use { load(it) } }
    }

    @Synchronized
    private fun save() {
        // The tmp file sits beside the target, so a write that fails part-way leaves the previous
        // prefs file untouched.
        val tmp = File(file.path + ".tmp")
        try {
            // This recreates the directory in case it was removed after construction.
            dir.mkdirs()
            tmp.outputStream().use { props.store(it, null) }
            Files.move(tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING)
        } catch (e: IOException) {
            runCatching { tmp.delete() }  // never strand a half-written tmp
            onSaveFailed(file, e)
        }
    }

    @Synchronized
    override fun getString(key: String): String? = props.getProperty(key)

    @Synchronized
    override fun putString(key: String, value: String?) {
        // A null value deletes the key, so later gets return null or the caller's default.
        if (value == null) props.remove(key) else props.setProperty(key, value)
        save()
    }

    // This is not synchronized itself; it relies on the synchronized getString and putString.
    override fun getFloat(key: String, default: Float) =
        getString(key)?.toFloatOrNull() ?: default

    override fun putFloat(key: String, value: Float) =
        putString(key, value.toString())

    // toBooleanStrictOrNull accepts only exact "true" or "false"; "TRUE" or "1" yields the
    // default.
    override fun getBoolean(key: String, default: Boolean) =
        getString(key)?.toBooleanStrictOrNull() ?: default

    override fun putBoolean(key: String, value: Boolean) =
        putString(key, value.toString())
}
