package net.midevio.kit.desktop

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The in-app updater for the macOS bundle.
 *
 * Shortly after launch, then every six hours, it reads the appcast, downloads and verifies the DMG with
 * [UpdateVerify], stages the new bundle beside the installed one, and swaps it in once the app is idle or
 * when it quits.
 *
 * The boot CDS archive does not survive the swap. The installer deletes `cdsArchive` configured by the app.
 */
class MacUpdater(private val config: MacUpdaterConfig) : SelfUpdater {
  sealed interface State {
    data object Idle : State
    data object Checking : State
    data class UpToDate(val at: Long) : State
    data class Downloading(val version: String) : State
    data class Ready(val version: String) : State
    data class Failed(val message: String) : State
    data class Unavailable(val reason: String) : State
  }

  /**
   * Six hours is 21,600,000 ms.
   */
  private val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L

  /** Failures are re-checked sooner than successes. */
  private val RETRY_AFTER_FAILURE_MS = 10 * 60 * 1000L

  /** Interval of the idle-apply poll. */
  private val POLL_MS = 30_000L

  /** Interval of the local "Check for Updates" trigger poll. */
  private val TRIGGER_POLL_MS = 10_000L

  /** The running version is re-published every hour. */
  private val HEARTBEAT_MS = 60 * 60 * 1000L

  /** Upper bound, in minutes, for a whole HTTP call, downloads included. */
  private val DOWNLOAD_LIMIT_MIN = 20L

  private val _state = MutableStateFlow<State>(State.Idle)
  override val state: StateFlow<State> = _state

  /**
   * Set by start or selfTest; checkNow must not run before either.
   */
  private lateinit var http: OkHttpClient
  private var staged: File? = null
  @Volatile private var shutdownHookInstalled = false

  // Waits for the old process to exit, swaps the bundles (rolling back on failure) and optionally relaunches.
  private val INSTALLER = """
        |#!/bin/bash
        |pid="${'$'}1"; next="${'$'}2"; app="${'$'}3"; relaunch="${'$'}4"
        |for _ in ${'$'}(seq 1 600); do kill -0 "${'$'}pid" 2>/dev/null || break; sleep 0.1; done
        |old="${'$'}app.old-${'$'}${'$'}"
        |if mv "${'$'}app" "${'$'}old" && mv "${'$'}next" "${'$'}app"; then
        |  rm -rf "${'$'}old"; rm -f '${config.cdsArchive}'; echo "updated ${'$'}(date)"
        |else
        |  [ -d "${'$'}old" ] && [ ! -d "${'$'}app" ] && mv "${'$'}old" "${'$'}app"; echo "update failed, rolled back ${'$'}(date)"
        |fi
        |[ "${'$'}relaunch" = 1 ] && /usr/bin/open "${'$'}app"
        |exit 0
        |""".trimMargin()

  /**
   * Read on every access, so the environment variable overrides the configured feed for each
   * check.
   */
  private val feed: String get() = System.getenv("SEQ1_UPDATE_FEED") ?: config.feed

  private fun target(): Pair<File?, String?> {
    val bundle = LoginItem.runningAppBundle()
      ?: return null to "not running from an app bundle"
    if (!Versions.isRelease(config.version)) return null to "development build"
    // The swap renames bundles inside this directory, so it must be writable.
    if (!bundle.parentFile.canWrite()) {
      return null to "move ${config.appName} to ~/Applications to update automatically"
    }
    return bundle to null
  }

  /** Starts the heartbeat, the periodic check and the check-trigger poll; with [exit], a staged update is
   *  also applied once the app is idle. */
  fun start(
    scope: CoroutineScope,
    client: OkHttpClient,
    exit: (() -> Unit)? = null,
  ) {
    // Long read timeout, and a cap on the whole call so a stalled download fails and is retried later.
    http = client.newBuilder()
      .readTimeout(120, TimeUnit.SECONDS)
      .callTimeout(DOWNLOAD_LIMIT_MIN, TimeUnit.MINUTES)
      .build()
    report() // publish the running build, whatever the updater does next
    // Heartbeat: re-publish the same snapshot every hour.
    scope.launch {
      while (isActive) {
        delay(HEARTBEAT_MS)
        report()
      }
    }

    // Nothing to update when not running from a writable release bundle.
    val reason = target().second
    // Returns before any check is scheduled; the heartbeat still re-publishes the Unavailable
    // state.
    if (reason != null) {
      _state.value = State.Unavailable(reason)
      report()
      return
    }

    scope.launch {
      delay(20_000) // let the app settle after launch
      while (isActive) {
        // With auto-check off, the loop still wakes and sleeps on the usual schedule.
        if (autoCheck()) checkNow()
        // A failure retries sooner than a success.
        delay(when (_state.value) { is State.Failed -> RETRY_AFTER_FAILURE_MS; else -> CHECK_EVERY_MS })
      }
    }

    // "Check for Updates" requests arrive as a trigger file; answer them here, where the updater lives.
    scope.launch {
      while (isActive) {
        delay(TRIGGER_POLL_MS)
        // A manual trigger checks even when automatic checks are turned off.
        if (consumeCheckTrigger()) checkNow()
      }
    }
    if (exit == null) return
    InputActivity.install() // user-input observation for the idle apply

    // Apply a staged update automatically once the idle policy allows it.
    scope.launch {
      var quietPolls = 0 // consecutive quiet polls since the user was last busy
      while (isActive) {
        delay(POLL_MS)
        // Any busy poll resets the count, so only an unbroken run of quiet polls counts.
        quietPolls = if (config.busy()) 0 else quietPolls + 1
        // Both must hold: `staged` is assigned just before Ready is published.
        val ready = _state.value is State.Ready && staged != null
        val idleFor = config.idleForMs()
        if (
          IdleApplyPolicy.shouldApply(
            staged = ready,
            autoApply = autoApply(),
            busy = config.busy(),
            idleForMs = idleFor,
            idleAfterMs = config.idleAfterMs,
            quietPolls = quietPolls,
          )
        ) restartNow(exit)
      }
    }
  }

  /** True when a pending local "Check for Updates" request was found and consumed. */
  internal fun consumeCheckTrigger(): Boolean = CheckTrigger.consume(DesktopPaths.home)

  fun autoCheck(): Boolean = FilePrefs("update").getBoolean("auto", default = true)
  fun setAutoCheck(on: Boolean) = FilePrefs("update").putBoolean("auto", on)
  fun autoApply(): Boolean = FilePrefs("update").getBoolean("autoApply", default = true)
  fun setAutoApply(on: Boolean) = FilePrefs("update").putBoolean("autoApply", on)

  /** Writes this build and its state to running-version.json in the app's home, and hands the same snapshot
   *  to `config.reportVersion` when set. Both are best-effort; the callback runs on a daemon thread. */
  private fun report() {
    val current = _state.value
    val snapshot = RunningVersion(
      app = config.appName, version = config.version,
      state = current::class.simpleName ?: "?",
      staged = (current as? State.Ready)?.version,
      at = System.currentTimeMillis(),
    )
    // One small JSON object; a failed write is ignored.
    runCatching {
      val file = File(DesktopPaths.home, "running-version.json")
        .also { it.parentFile.mkdirs() }
      val staged = snapshot.staged?.let { """"$it"""" } ?: "null"
      file.writeText("""{"app":"${snapshot.app}","version":"${snapshot.version}","state":"${snapshot.state}","staged":$staged,"at":${snapshot.at}}""" + "\n")
    }
    config.reportVersion?.let { cb ->
      Thread {
        runCatching {
          // The callback is suspending; blocking a daemon thread keeps report() non-blocking and
          // never holds the JVM open at exit.
          runBlocking { cb(snapshot) }
        }
      }
        .apply {
          isDaemon = true
          start()
        }
    }
  }

  /**
   * Network calls and external tools block, so the whole check runs on the IO dispatcher.
   */
  override suspend fun checkNow() = withContext(Dispatchers.IO) {
    val (bundle, reason) = target()
    if (bundle == null) {
      _state.value = State.Unavailable(reason ?: "unavailable")
      return@withContext
    }
    // A running check, a pending download or a staged bundle is never replaced by a newer check;
    // the next check has to wait until that one ends or that update is installed.
    if (_state.value is State.Checking || _state.value is State.Downloading || _state.value is State.Ready) return@withContext
    _state.value = State.Checking
    try {
      val xml = http.newCall(
        Request.Builder().url(feed).header("Cache-Control", "no-cache").build(),
      ).execute().use {
        if (!it.isSuccessful) error("feed HTTP ${it.code}")
        it.body.string()
      }
      val item = Appcast.parse(xml).firstOrNull()
      // Only the first appcast item is considered; an equal or older version counts as up to date.
      if (item == null || Versions.compare(item.version, config.version) <= 0) {
        _state.value = State.UpToDate(System.currentTimeMillis())
        report()
        return@withContext
      }
      _state.value = State.Downloading(item.version)
      staged = download(item, bundle)
      _state.value = State.Ready(item.version)
      report()
      installOnQuit(bundle)
    } catch (e: Exception) {
      // Exceptions without a message fall back to the class name, so Failed never carries null.
      _state.value = State.Failed(e.message ?: e.javaClass.simpleName)
      report()
    }
  }

  private fun download(item: AppcastItem, bundle: File): File {
    // Wiping this directory also removes install.sh and install.log from an earlier install; the
    // script is rewritten on every spawn.
    val dir = File(DesktopPaths.home, "updates").apply { deleteRecursively(); mkdirs() }
    val dmg = File(dir, "update.dmg")
    http.newCall(Request.Builder().url(item.url).build()).execute().use { r ->
      if (!r.isSuccessful) error("download HTTP ${r.code}")
      FileOutputStream(dmg).use { r.body.byteStream().copyTo(it) }
    }
    // A non-null result is the rejection reason; null accepts the DMG.
    UpdateVerify.check(dmg, item, config.publicKeyB64)?.let {
      dmg.delete()
      error("update rejected: $it")
    }

    val mount = File(dir, "mnt").apply { mkdirs() }
    // Stage beside the installed bundle so the final swap is a rename within one directory.
    val next = File(bundle.parentFile, ".${bundle.name}.update").apply { deleteRecursively() }
    exec(
      120,
      "/usr/bin/hdiutil", "attach",
      "-nobrowse", "-readonly", "-noautoopen", "-mountpoint", mount.path, dmg.path,
    )
    try {
      // Only the first .app at the root of the image is used.
      val src = mount.listFiles()?.firstOrNull { it.name.endsWith(".app") }
        ?: error("no app in the dmg")
      // Copy the bundle out of the mounted image.
      exec(300, "/usr/bin/ditto", src.path, next.path)
    } finally {
      // Runs whether or not the copy succeeded, so the image is never left mounted; the verified
      // DMG is not needed once copied.
      exec(60, "/usr/bin/hdiutil", "detach", "-quiet", "-force", mount.path)
      dmg.delete()
    }
    // Refuse to stage a bundle whose code signature doesn't verify.
    exec(120, "/usr/bin/codesign", "--verify", "--deep", "--strict", next.path)
    return next
  }

  /** Installs the staged update and relaunches now, unless the app is busy. */
  override fun restartNow(exit: () -> Unit) {
    // Re-checked here because the bundle location or writability may have changed since staging.
    val (bundle, _) = target()
    if (bundle == null) return
    val next = staged ?: return
    if (config.busy()) return
    // The installer waits for this pid to exit, swaps the bundles and relaunches.
    spawnInstaller(bundle, next, relaunch = true)
    // Cleared before exit() so the shutdown hook finds nothing staged and does not start a second
    // installer for the same bundle.
    staged = null
    exit()
  }

  private fun installOnQuit(bundle: File) {
    // One hook per process is enough; it reads `staged` at quit time, so it installs whatever is
    // staged then.
    if (shutdownHookInstalled) return
    shutdownHookInstalled = true
    Runtime.getRuntime().addShutdownHook(
      Thread {
        if (!swapOnQuit(config.busy)) return@Thread
        staged?.let { spawnInstaller(bundle, it, relaunch = false) }
      },
    )
  }

  private fun spawnInstaller(app: File, next: File, relaunch: Boolean) {
    val script = File(DesktopPaths.home, "updates/install.sh").apply {
      parentFile.mkdirs()
      writeText(INSTALLER)
      setExecutable(true, true)
    }
    // The installer polls this pid every 0.1 s for up to 600 tries (about 60 s), then swaps even
    // if the process is still alive.
    val pid = ProcessHandle.current().pid().toString()
    val log = File(script.parentFile, "install.log")
    // Truncate past 256 KB so the log stays bounded.
    if (log.length() > 256_000) log.writeText("")
    // A failure to spawn the installer is ignored.
    runCatching {
      // Argument order must match the script's $1..$4: pid, staged bundle, installed bundle,
      // relaunch flag.
      ProcessBuilder("/bin/bash", script.path, pid, next.path, app.path, if (relaunch) "1" else "0")
        .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
        .redirectErrorStream(true)
        .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
        .start()
    }
  }

  private fun exec(timeoutSec: Long, vararg cmd: String): String =
    BoundedExec.run(timeoutSec, *cmd)

  /** Checks and stages once, without relaunching, and describes the resulting state. */
  suspend fun selfTest(client: OkHttpClient): String {
    // Uses the client as given, without the read and call timeouts that start() adds.
    http = client
    checkNow()
    return when (val s = state.value) {
      is State.Ready -> "READY ${s.version} staged at ${staged?.path}"
      else -> s.toString()
    }
  }

  /**
   * Does not exit, so the installer waits up to about 60 s for this process before swapping.
   */
  override fun applyStagedForTest() {
    val (bundle, _) = target()
    if (bundle == null) return
    staged?.let {
      spawnInstaller(bundle, it, relaunch = false)
      staged = null
    }
  }
}

/** Whether the quit hook may swap in the staged bundle: not while the app is [busy]. */
internal fun swapOnQuit(busy: () -> Boolean): Boolean = !busy()
