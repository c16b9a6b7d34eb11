/*
 * Names the kinds of feedback the kit passes to KitHost.haptic.
 */
package net.midevio.kit.ui

enum class Haptic {
    LIGHT,

    MEDIUM,

    HEAVY,

    SUCCESS,

    ERROR,
}
