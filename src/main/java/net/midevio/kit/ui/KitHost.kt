package net.midevio.kit.ui

import java.io.File

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient

/**
 * Всё, что ui-kit получает от хоста: имя продукта, сеть, хранилище,
 * тактильность, буфер обмена, логи и сведения о платформе.
 */
interface KitHost {
    // ── build / identity ─────────────────────────────────────────────────────
    val productName: String

    val debug: Boolean

    /** HTTP-клиент. */
    val http: OkHttpClient

    /** Скоуп жизни приложения. */
    val appScope: CoroutineScope

    /** Директория хранилища. */
    val storageDir: File

    // ── preferences ─────────────────────────────────────────────────────────
    /** Именованное key-value хранилище — see [KeyValueStore]. */
    fun prefs(name: String): KeyValueStore

    // ── haptics ──────────────────────────────────────────────────────────────
    fun haptic(kind: Haptic)

    // ── presentation ─────────────────────────────────────────────────────────
    fun copyToClipboard(text: String)

    fun openUrl(url: String)

    // ── diagnostics ──────────────────────────────────────────────────────────
    fun log(tag: String, message: String)

    /** Имя клиента. */
    val clientName: String

    /** Версия приложения. */
    val appVersion: String

    /** Описание устройства. */
    val deviceDescription: String

    /** Описание окна. */
    fun windowDescription(): String

    /** Миллисекунды с момента старта процесса. */
    fun msSinceProcessStart(): Long
}
