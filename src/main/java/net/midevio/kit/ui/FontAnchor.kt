/*
 * Declares an empty singleton object visible only within its module.
 */
package net.midevio.kit.ui

internal object FontAnchor
