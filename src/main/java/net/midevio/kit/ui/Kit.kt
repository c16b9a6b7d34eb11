package net.midevio.kit.ui

/** The access point to the installed [KitHost]. */
object Kit {
    /**
     * Volatile so a host installed on one thread is seen by others.
     */
    @Volatile
    private var current: KitHost? = null

    /** Throws [IllegalStateException] if [install] was not called. */
    val host: KitHost
        get() = current ?: error("Kit.install() not called")

    val installed: Boolean
        get() = current != null

    /** A second call replaces the host. */
    fun install(host: KitHost) {
        current = host
    }
}
