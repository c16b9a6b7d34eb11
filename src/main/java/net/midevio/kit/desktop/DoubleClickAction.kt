/*
 * Lists three double-click choices, Zoom, Minimise or None, with no behaviour attached.
 */
package net.midevio.kit.desktop

enum class DoubleClickAction { Zoom, Minimise, None }
