/*
 * A KitHost fake whose members record calls for assertions: haptics and log lines append to lists,
 * prefs hands back one in-memory store per name, and the fixed client name, version and window
 * size feed the report fields tests check.
 */
package net.midevio.kit.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import java.io.File
import java.nio.file.Files

/** The app's part for the tests: a host with memory prefs, a temp storage dir and a log. */
class TestHost(override val debug: Boolean = true) : KitHost {
    val haptics = mutableListOf<Haptic>()
    val logs = mutableListOf<String>()
    /**
     * Keyed by name so repeated prefs calls with one name share a store.
     */
    private val stores = HashMap<String, KeyValueStore>()
    override val productName = "Sessions"
    override val http = OkHttpClient()
    /**
     * Unconfined starts launched work on the caller's thread until its first suspension, so
     * host-scoped work begins without a dispatcher hop.
     */
    override val appScope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * A new temp dir per TestHost, so each test's report queue starts empty.
     */
    override val storageDir: File = Files.createTempDirectory("kit-ui").toFile()
    override fun prefs(name: String) = stores.getOrPut(name) { MemoryKeyValueStore() }
    override fun haptic(kind: Haptic) { haptics += kind }
    override fun copyToClipboard(text: String) {}
    override fun openUrl(url: String) {}
    override fun log(tag: String, message: String) { logs += "$tag $message" }
    override val clientName = "kit-test"
    override val appVersion = "1.0"
    override val deviceDescription = "jvm"
    override fun windowDescription() = "800x600"
    override fun msSinceProcessStart() = 0L
}
