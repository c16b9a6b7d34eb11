package net.midevio.kit.ui

/** Точка доступа к установленному [KitHost]. */
object Kit {
    /**
     * Volatile so a host installed on one thread is seen by others.
     */
    @Volatile
    private var current: KitHost? = null

    /** Кидает [IllegalStateException], если [install] не вызывался. */
    val host: KitHost
        get() = current ?: error("Kit.install() not called")

    val installed: Boolean
        get() = current != null

    /** Повторный вызов заменяет хост. */
    fun install(host: KitHost) {
        current = host
    }
}
