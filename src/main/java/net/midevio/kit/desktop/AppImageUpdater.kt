package net.midevio.kit.desktop

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Self-updating for the Linux AppImage.
 *
 * The AppImage is a single file, so "install" is just replacing it. Checked
 * shortly after start and every 6 h, it downloads quietly in the background,
 * verifies the SHA-256 + Ed25519 signature, and swaps the file the next time
 * the app exits — the next launch has the new version.
 */
class AppImageUpdater(
    private val config: MacUpdaterConfig,
) : SelfUpdater {
    /** Feed URL; SEQ1_UPDATE_FEED overrides the configured one. */
    private val feed: String
        get() = System.getenv("SEQ1_UPDATE_FEED") ?: config.feed

    private val _state = MutableStateFlow<MacUpdater.State>(MacUpdater.State.Idle)
    override val state: StateFlow<MacUpdater.State> = _state

    private val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L
    private lateinit var http: OkHttpClient
    private var staged: File? = null
    private var stagedSha: String? = null

    @Volatile
    private var shutdownHookInstalled = false

    /** The running AppImage, or the reason it can't be updated. */
    private fun target(): Pair<File?, String?> =
        target(
            System.getenv("APPIMAGE"),
            System.getProperty("jpackage.app-path"),
            config.version,
        )

    fun start(
        scope: CoroutineScope,
        client: OkHttpClient,
    ) {
        // The longer read timeout covers downloading the whole AppImage.
        http = client.newBuilder().readTimeout(120, TimeUnit.SECONDS).build()
        target().second?.let {
            _state.value = MacUpdater.State.Unavailable(it)
            return
        }

        scope.launch {
            // The first check runs 20 s after start, then every 21,600,000 ms (6 h).
            delay(20_000)
            while (isActive) {
                if (autoCheck()) checkNow()
                delay(CHECK_EVERY_MS)
            }
        }
    }

    // Auto-check is ON by default.
    fun autoCheck(): Boolean = FilePrefs("update").getBoolean("auto", true)

    fun setAutoCheck(on: Boolean) {
        FilePrefs("update").putBoolean("auto", on)
    }

    override suspend fun checkNow() =
        withContext(Dispatchers.IO) {
            val (image, why) = target()
            if (image == null) {
                _state.value = MacUpdater.State.Unavailable(why ?: "unavailable")
                return@withContext
            }
            // A running check or download, or an already staged update, blocks further checks for
            // the rest of this run.
            if (_state.value is MacUpdater.State.Checking || _state.value is MacUpdater.State.Downloading ||
                _state.value is MacUpdater.State.Ready) return@withContext
            _state.value = MacUpdater.State.Checking
            try {
                val xml =
                    http
                        .newCall(
                            Request
                                .Builder()
                                .url(feed)
                                .header("Cache-Control", "no-cache")
                                .build(),
                        ).execute()
                        .use { r ->
                            check(r.isSuccessful) { "feed HTTP ${r.code}" }
                            r.body.string()
                        }
                val latest = Appcast.parse(xml).firstOrNull()
                // An empty feed, or a version equal to the running one, counts as up to date.
                if (latest == null || Versions.compare(latest.version, config.version) <= 0) {
                    _state.value = MacUpdater.State.UpToDate(System.currentTimeMillis())
                } else {
                    _state.value = MacUpdater.State.Downloading(latest.version)
                    staged = download(latest, image)
                    _state.value = MacUpdater.State.Ready(latest.version)
                    installOnQuit(image) // apply silently on the next exit
                }
            } catch (e: Exception) {
                // Feed, download and signature failures all end here. staged keeps its previous
                // value because the assignment never ran.
                _state.value = MacUpdater.State.Failed(e.message ?: e.javaClass.simpleName)
            }
        }

    private fun download(item: AppcastItem, image: File): File {
        // The temp file sits beside the image so the script's mv stays within one directory. The
        // leading dot keeps it hidden.
        val tmp = File(image.parentFile, ".${image.name}.update")
        // Removes any partial file left by an earlier failed download before writing a new one.
        tmp.delete()
        http
            .newCall(Request.Builder().url(item.url).build())
            .execute()
            .use { r ->
                check(r.isSuccessful) { "download HTTP ${r.code}" }
                tmp.outputStream().use { out -> r.body.byteStream().copyTo(out) }
            }
        // Verification runs before setExecutable, so a rejected file is deleted without ever being
        // marked executable.
        checkSigned(tmp, item, config.publicKeyB64)?.let { reason ->
            tmp.delete()
            error("update rejected: $reason")
        }
        tmp.setExecutable(true, false)
        // The installer re-hashes the staged file against this digest right before the swap. If it
        // is null, an empty string is passed, the script's -n test fails, and nothing is replaced.
        stagedSha = item.sha256?.lowercase()
        return tmp
    }

    /** Installs the staged update now and relaunches the app. */
    override fun restartNow(exit: () -> Unit) {
        val image = target().first ?: return
        val next = staged ?: return
        if (config.busy()) return // don't interrupt while the app is busy
        // The installer gets this process's pid and polls it every 0.1 s for up to 600 rounds (60
        // s) before swapping, so calling exit() right after is expected.
        spawnInstaller(image, next, relaunch = true, sha = stagedSha)
        // Clearing staged also turns the shutdown hook into a no-op, because the hook reads staged
        // only when it runs.
        staged = null // installer owns the swap; skip the shutdown-hook apply
        exit()
    }

    /** Install on the next exit if a quiet update is staged; otherwise a no-op. */
    private fun installOnQuit(image: File) {
        // Only one hook is ever registered per process. A later check that stages a newer file is
        // picked up because the hook reads staged at exit, not now.
        if (shutdownHookInstalled) return
        shutdownHookInstalled = true
        Runtime.getRuntime().addShutdownHook(
            Thread {
                staged?.let { spawnInstaller(image, it, relaunch = false, sha = stagedSha) }
            },
        )
    }

    /** Detached shell swapper: waits for this process to die, verifies the digest, swaps or rolls back. */
    private val INSTALLER =
        """
        #!/bin/bash
        pid="${'$'}1"; next="${'$'}2"; image="${'$'}3"; relaunch="${'$'}4"; sha="${'$'}5"
        for _ in ${'$'}(seq 1 600); do kill -0 "${'$'}pid" 2>/dev/null || break; sleep 0.1; done
        old="${'$'}image.old-${'$'}${'$'}"
        if [ -n "${'$'}sha" ] && [ "$(sha256sum "${'$'}next" 2>/dev/null | cut -d" " -f1)" = "${'$'}sha" ] && cp -p "${'$'}image" "${'$'}old" && chmod +x "${'$'}next" && mv -f "${'$'}next" "${'$'}image"; then
          rm -f "${'$'}old"; echo "updated $(date)"
        else
          [ -f "${'$'}old" ] && mv -f "${'$'}old" "${'$'}image"; echo "update failed, rolled back $(date)"
        fi
        [ "${'$'}relaunch" = 1 ] && setsid "${'$'}image" >/dev/null 2>&1 < /dev/null &
        exit 0
        """.trimIndent() + "\n"

    private fun spawnInstaller(
        image: File,
        next: File,
        relaunch: Boolean,
        sha: String?,
    ) {
        val script = File(DesktopPaths.home, "updates/install.sh")
        script.parentFile.mkdirs()
        script.writeText(INSTALLER)
        script.setExecutable(true, true)
        val pid = ProcessHandle.current().pid().toString()
        // A failure to start the script is ignored, so the staged file stays in place.
        runCatching {
            ProcessBuilder("/bin/bash", script.path, pid, next.path, image.path, if (relaunch) "1" else "0", sha ?: "")
                .redirectOutput(File(script.parentFile, "install.log"))
                .redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .start()
        }
    }

    // Runs one check with the given client and reports the resulting state.
    suspend fun selfTest(client: OkHttpClient): String {
        // This uses the given client as is, without the 120 s read timeout, and does not need
        // start() to have run.
        http = client
        checkNow()
        return when (val s = state.value) {
            is MacUpdater.State.Ready -> "READY ${s.version} staged at ${staged?.path}"
            else -> s.toString()
        }
    }

    /** Test hook only: run the install now so the binary swap can be asserted. */
    override fun applyStagedForTest() {
        val image = target().first ?: return
        staged?.let {
            spawnInstaller(image, it, relaunch = false, sha = stagedSha)
            staged = null
        }
    }

    companion object {
        /** The message the Ed25519 signature covers. */
        fun signedMessage(
            version: String,
            sha256: String,
        ): ByteArray =
            "seq1-appimage-v1\n$version\n${sha256.lowercase()}\n".toByteArray(Charsets.UTF_8)

        /** Gate a downloaded file before it is ever made executable: the reason to reject it, or null. */
        fun checkSigned(
            file: File,
            item: AppcastItem,
            publicKeyB64: String,
        ): String? {
            // A feed entry without a digest is always rejected. A length of 0 or less skips the
            // size test.
            val sha = item.sha256 ?: return "no checksum in the feed"
            if (item.length > 0 && file.length() != item.length) return "size mismatch"
            if (!UpdateVerify.sha256(file).equals(sha, ignoreCase = true)) return "checksum mismatch"
            // The signature covers the feed's version and digest, not the file bytes. The file is
            // tied to it only through the checksum test above.
            return if (UpdateVerify.verifyEd25519Bytes(signedMessage(item.version, sha), item.edSignature, publicKeyB64)) {
                null
            } else {
                "signature invalid"
            }
        }

        /** Decide the update target from the environment, or why there is none. */
        fun target(
            appImageEnv: String?,
            jpackagePath: String?,
            version: String,
        ): Pair<File?, String?> {
            fun unavailable(why: String): Pair<File?, String?> = null to why
            val image = appImageEnv?.takeIf { it.isNotBlank() }?.let { File(it) }
            // Running from a .deb (under /opt) with no AppImage.
            if (image == null && jpackagePath?.startsWith("/opt/") == true) {
                return unavailable("installed from the .deb: install the new .deb to update")
            }
            return when {
                image == null -> unavailable("not running from an AppImage")
                !Versions.isRelease(version) -> unavailable("development build")
                !image.isFile -> unavailable("AppImage file not found")
                // The temp file and the script's .old backup are both created in this folder, so
                // it must be writable.
                !image.parentFile.canWrite() -> unavailable("move ${image.name} to a folder you can write to update automatically")
                else -> image to null
            }
        }
    }
}
