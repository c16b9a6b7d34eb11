package net.midevio.kit.ui

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.util.HashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import net.midevio.kit.core.ClientReport

/**
 * Reports client (app-side) problems, including uncaught crashes.
 *
 * A report is written to a small on-device queue BEFORE any send is attempted, so a report
 * that could not be sent yet is kept and sent on a later drain. Reports are de-duplicated
 * by message over a quiet window.
 *
 * The transport is supplied in [install], which also installs the uncaught-exception handler.
 */
object ClientReporter {

    /**
     * Installs the transport and the uncaught-exception handler; also drains anything
     * queued from before.
     */
    fun install(sender: suspend (ClientReport) -> Unit) {
        send = sender
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { save(build("crash", e.toString(), stack(e), "thread ${thread.name}")) }
            // The previous handler is chained after the report is on disk, so existing crash
            // handling still happens.
            previous?.uncaughtException(thread, e)
        }
        drain()
    }

    /** A caught error; connectivity failures are not reported. */
    fun error(where: String, e: Throwable) {
        if (isConnectivity(e) || !installed) return
        report(build("error", "$where: ${e.message ?: e.javaClass.simpleName}", stack(e), where))
    }

    /** A fault reported with its own kind, message and detail. */
    fun platform(kind: String, message: String, detail: String, where: String) {
        if (!installed) return
        report(build(kind, message, detail, where))
    }

    /** A crash handed over explicitly; saved without de-duplication and drained. */
    fun crash(where: String, e: Throwable) {
        if (!installed) return
        runCatching { save(build("crash", e.toString(), stack(e), where)) }
        drain()
    }

    /** An error described only by a message. */
    fun error(where: String, message: String) {
        if (!installed) return
        report(build("error", "$where: $message", "", where))
    }

    private fun report(r: ClientReport) {
        val now = System.currentTimeMillis()
        // Reports may arrive from any thread, so access to the map is synchronized.
        synchronized(recent) {
            val last = recent[r.message]
            // A repeat of the same message within 600000 ms is dropped before it is saved. crash()
            // skips this check.
            if (last != null && now - last < SAME_MESSAGE_QUIET_MS) return
            recent[r.message] = now
        }
        save(r)
        drain()
    }

    /**
     * Connectivity failures (an [IOException] anywhere in the cause chain) are expected,
     * not problems worth filing.
     */
    fun isConnectivity(e: Throwable): Boolean {
        var t: Throwable? = e
        while (t != null) {
            if (t is IOException) return true
            t = t.cause
        }
        return false
    }

    private fun build(kind: String, message: String, detail: String, screen: String) =
        ClientReport(
            client = app.clientName,
            kind = kind,
            message = message.take(500),
            detail = detail.take(8000),
            screen = screen.take(120),
            app_version = app.appVersion,
            device = app.deviceDescription,
            window = app.windowDescription(),
        )

    private fun stack(e: Throwable): String {
        val w = StringWriter()
        e.printStackTrace(PrintWriter(w))
        return w.toString()
    }

    // ---- persistent queue ----

    private fun dir(): File = File(app.storageDir, "client-reports").apply { mkdirs() }

    private fun save(r: ClientReport) {
        val d = dir()
        val files = d.listFiles()?.sortedBy { it.name }.orEmpty()
        // Bound the queue — drop the oldest beyond the cap rather than grow without limit.
        if (files.size >= MAX_QUEUED) files.take(files.size - MAX_QUEUED + 1).forEach { it.delete() }
        // The random suffix keeps two reports written in the same millisecond from overwriting
        // each other.
        File(d, "${System.currentTimeMillis()}-${(0..9999).random()}.json")
            .writeText(json.encodeToString(ClientReport.serializer(), r))
    }

    private val sendLock = Mutex()

    /**
     * Send queued reports in order, deleting each once the sender has accepted it.
     * Serialized by [sendLock], so two drains never send the same file at once.
     */
    fun drain() {
        // The sender is read once, so this drain uses the same sender throughout.
        val sender = send ?: return
        if (!installed) return
        app.appScope.launch {
            sendLock.withLock {
                for (f in dir().listFiles()?.sortedBy { it.name }.orEmpty()) {
                    val r = runCatching {
                        json.decodeFromString(ClientReport.serializer(), f.readText())
                    }.getOrNull()
                    // A file that cannot be decoded is deleted so it is not retried on every
                    // drain.
                    if (r == null) { f.delete(); continue }
                    runCatching { sender(r) }.onSuccess { f.delete() }.onFailure { e ->
                        // Cancelled, as when the app scope shuts down: stop, keeping the file as it is.
                        if (e is CancellationException) throw e
                        if (isConnectivity(e)) return@launch // offline — stop now, retry later
                        // Any other failure: keep the file, but only for a bounded number of tries.
                        val tries = attempts(f) + 1
                        // The twelfth failed try deletes the file.
                        if (tries >= MAX_ATTEMPTS) f.delete()
                        else f.renameTo(File(f.parentFile, withAttempts(f.name, tries)))
                    }
                }
            }
        }
    }

    /** Attempts recorded in the filename suffix, `<base>.a<N>.json`; 0 when absent. */
    fun attempts(f: File): Int =
        attemptsSuffix.find(f.name)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    fun withAttempts(name: String, tries: Int): String {
        // "123-45.a3.json" becomes "123-45", giving "123-45.a4.json". The time prefix is kept, so
        // the file keeps its place in the send order.
        val base = name.replace(attemptsSuffix, ".json").removeSuffix(".json")
        return "$base.a$tries.json"
    }

    private val attemptsSuffix = Regex("""\.a(\d+)\.json$""")

    private val app: KitHost get() = Kit.host
    @Volatile private var send: (suspend (ClientReport) -> Unit)? = null
    @Volatile private var installed = false
    private val recent = HashMap<String, Long>() // message → last report time
    private val json = Json { ignoreUnknownKeys = true }
    private const val MAX_QUEUED = 50
    private const val MAX_ATTEMPTS = 12
    // Same message at most once per 10 minutes.
    private const val SAME_MESSAGE_QUIET_MS = 10 * 60_000L
}
