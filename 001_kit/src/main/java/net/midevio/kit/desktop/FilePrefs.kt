package net.midevio.kit.desktop

import net.midevio.kit.ui.KeyValueStore
import java.io.File
import java.util.Properties

/** SharedPreferences-equivalent for desktop: a Java `.properties` file in prefs/. */
class FilePrefs(name: String, dir: File = File(DesktopPaths.home, "prefs")) : KeyValueStore {
    private val file = File(dir, "$name.properties").apply { dir.mkdirs() }
    /**
     * A missing or unreadable file is ignored, and the store starts empty.
     */
    private val props = Properties().apply { runCatching { file.inputStream().use { load(it) } } }

    @Synchronized private fun save() {
        // Writing to a .tmp file first, then renaming, keeps a partial write from replacing the
        // existing file.
        val tmp = File(file.path + ".tmp")
        tmp.outputStream().use { props.store(it, null) }
        tmp.renameTo(file)
    }

    @Synchronized override fun getString(key: String): String? = props.getProperty(key)
    @Synchronized override fun putString(key: String, value: String?) {
        // A null value removes the key. Every put rewrites the whole file.
        if (value == null) props.remove(key) else props.setProperty(key, value)
        save()
    }

    override fun getFloat(key: String, default: Float): Float = getString(key)?.toFloatOrNull() ?: default
    override fun putFloat(key: String, value: Float) = putString(key, value.toString())
    /**
     * Only "true" or "false" parse. Any other stored text returns the default.
     */
    override fun getBoolean(key: String, default: Boolean): Boolean = getString(key)?.toBooleanStrictOrNull() ?: default
    override fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())
}
