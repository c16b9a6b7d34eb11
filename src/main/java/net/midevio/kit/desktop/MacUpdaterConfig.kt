package net.midevio.kit.desktop

import java.io.File

/**
 * What an app hands its self-updater ([MacUpdater], [AppImageUpdater]): its identity, the
 * appcast feed and the key that signs it, and the hooks the idle apply asks.
 */
data class MacUpdaterConfig(
    /** Display name, used in the messages shown to the user. */
    val appName: String,
    /** The running build's version stamp; only a release stamp ([Versions.isRelease]) updates. */
    val version: String,
    /** Appcast URL; the environment variable SEQ1_UPDATE_FEED overrides it. */
    val feed: String,
    /** Raw 32-byte Ed25519 public key, base64, that the feed's signatures verify under. */
    val publicKeyB64: String,
    /** The boot CDS archive, deleted by the installer because it does not survive the swap. */
    val cdsArchive: File,
    /** True while the app is doing work that an update must not interrupt. */
    val busy: () -> Boolean = { false },
    /** ms since the last user input. */
    val idleForMs: () -> Long = { InputActivity.idleForMs() },
    /** How long the user must be away before a staged update is applied. */
    val idleAfterMs: Long = IdleApplyPolicy.DEFAULT_IDLE_AFTER_MS,
    /** Receives each running-version snapshot, e.g. to publish it to a server. */
    val reportVersion: (suspend (RunningVersion) -> Unit)? = null,
)
