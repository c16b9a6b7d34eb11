package net.midevio.kit.ui

/**
 * A key-value store.
 *
 * The in-memory implementation is [MemoryKeyValueStore].
 */
interface KeyValueStore {
    fun getString(key: String): String?

    fun putString(key: String, value: String?)

    /**
     * The default is returned when no usable value exists for key.
     */
    fun getFloat(key: String, default: Float): Float

    fun putFloat(key: String, value: Float)

    fun getBoolean(key: String, default: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)
}
