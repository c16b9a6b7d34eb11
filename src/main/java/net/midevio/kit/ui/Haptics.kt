/*
 * Forwards each call as one Haptic kind to the installed host, so each call throws
 * IllegalStateException before Kit.install.
 */
package net.midevio.kit.ui

/** A short facade over [KitHost.haptic]. */
object Haptics {
    fun light() = Kit.host.haptic(Haptic.LIGHT)

    fun medium() = Kit.host.haptic(Haptic.MEDIUM)

    fun heavy() = Kit.host.haptic(Haptic.HEAVY)

    fun success() = Kit.host.haptic(Haptic.SUCCESS)

    fun error() = Kit.host.haptic(Haptic.ERROR)
}
