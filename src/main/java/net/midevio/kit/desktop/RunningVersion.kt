/*
 * Immutable record of an app's version, state and optional staged value.
 */
package net.midevio.kit.desktop

data class RunningVersion(
    val app: String,
    val version: String,
    val state: String,
    val staged: String?,
    val at: Long,
)
