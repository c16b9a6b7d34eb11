/*
 * Keeps every value as a string in one map whose reads and writes are synchronized; floats and
 * booleans go through toString and are parsed back, giving the default when the key is absent or
 * the text does not parse.
 */
package net.midevio.kit.ui

/** In-memory [KeyValueStore]. */
class MemoryKeyValueStore : KeyValueStore {
    private val values = HashMap<String, String>()

    @Synchronized
    override fun getString(key: String): String? = values[key]

    @Synchronized
    override fun putString(key: String, value: String?) {
        // A null value deletes the key instead of storing anything.
        if (value == null) values.remove(key) else values[key] = value
    }

    override fun getFloat(key: String, default: Float): Float =
        getString(key)?.toFloatOrNull() ?: default

    override fun putFloat(key: String, value: Float) = putString(key, value.toString())

    /**
     * Only exactly "true" or "false" parse, so "TRUE" gives the default.
     */
    override fun getBoolean(key: String, default: Boolean): Boolean =
        getString(key)?.toBooleanStrictOrNull() ?: default

    override fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())
}
