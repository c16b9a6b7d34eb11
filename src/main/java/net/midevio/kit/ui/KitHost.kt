package net.midevio.kit.ui

import java.io.File

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient

/**
 * All that the ui kit gets from the host: the product name, network, storage,
 * haptics, clipboard, logs and facts about the platform.
 */
interface KitHost {
    // ── build / identity ─────────────────────────────────────────────────────
    val productName: String

    val debug: Boolean

    /** The HTTP client. */
    val http: OkHttpClient

    /** The scope of the app's lifetime. */
    val appScope: CoroutineScope

    /** The storage directory. */
    val storageDir: File

    // ── preferences ─────────────────────────────────────────────────────────
    /** A named key-value store; see [KeyValueStore]. */
    fun prefs(name: String): KeyValueStore

    // ── haptics ──────────────────────────────────────────────────────────────
    fun haptic(kind: Haptic)

    // ── presentation ─────────────────────────────────────────────────────────
    fun copyToClipboard(text: String)

    fun openUrl(url: String)

    // ── diagnostics ──────────────────────────────────────────────────────────
    fun log(tag: String, message: String)

    /** The client's name. */
    val clientName: String

    /** The app's version. */
    val appVersion: String

    /** A description of the device. */
    val deviceDescription: String

    /** A description of the window. */
    fun windowDescription(): String

    /** Milliseconds since the process started. */
    fun msSinceProcessStart(): Long
}
