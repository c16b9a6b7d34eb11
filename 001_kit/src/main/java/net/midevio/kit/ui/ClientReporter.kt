package net.midevio.kit.ui

import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import net.midevio.kit.core.ClientReport

/**
 * Structured client-error reporting. Three steps, all here once:
 *
 *   1. A GLOBAL uncaught-exception handler — an unhandled crash is caught,
 *      recorded with its full stack, and the PREVIOUS handler is kept so the
 *      process still dies normally (we never swallow a crash).
 *   2. RECORD on error — the app's `catch(e)` sites call [error] so a handled
 *      failure still produces a report.
 *   3. QUEUE + DRAIN — reports are queued to disk and flushed through the
 *      app's sender; on a connectivity error they are KEPT and retried later.
 *
 * Wire it once at startup:
 *
 *   ClientReporter.install { r -> api.reportClientError(r) }
 */
object ClientReporter {
    /**
     * Read on every access, so calls made before the host is assigned fail rather than using a
     * stale copy.
     */
    private val app get() = Kit.host
    private val json = Json { ignoreUnknownKeys = true }
    private val sendLock = Mutex()

    /** Last time each message was reported, to suppress repeats. */
    private val recent = HashMap<String, Long>()

    @Volatile private var installed = false

    @Volatile private var send: (suspend (ClientReport) -> Unit)? = null

    /** Call once at app start: registers the uncaught handler + sets the sender. */
    fun install(sender: suspend (ClientReport) -> Unit) {
        send = sender
        installed = true
        // Captured before replacing it, so a crash still reaches the earlier handler after it is
        // recorded.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { save(build("crash", e.toString(), stack(e), "thread ${thread.name}")) }
            previous?.uncaughtException(thread, e)   // keep the crash semantics
        }
        // Sends reports queued by earlier runs, such as crashes saved just before the process
        // died.
        drain()
    }

    /**
     * Record a caught error — the `catch(e)` hook. Drops connectivity errors
     * (offline is the reconnect path's job, not a bug). Also silently ignored
     * when [install] hasn't run, so wiring the catch sites is always safe.
     */
    fun error(where: String, e: Throwable) {
        if (!isConnectivity(e) && installed) report(build("error", "$where: ${e.message ?: e.javaClass.simpleName}", stack(e), where))
    }

    /** Record a non-exception error (e.g. an API failure response / bad state). Ignored until [install] has run. */
    fun error(where: String, message: String) {
        if (!installed) return
        report(build("error", "$where: $message", "", where))
    }

    /** Save then try to flush. The same message is reported at most once per [SAME_MESSAGE_QUIET_MS]. */
    private fun report(r: ClientReport) {
        val now = System.currentTimeMillis()
        synchronized(recent) {
            val last = recent[r.message]
            // 600000 ms is 10 minutes. A repeat at 5 minutes is dropped, and one at 10 minutes is
            // reported and restarts the window.
            if (last != null && now - last < SAME_MESSAGE_QUIET_MS) return
            recent[r.message] = now
        }
        save(r); drain()
    }

    /** Connectivity errors are environmental, not bugs — the reconnect path's job. */
    fun isConnectivity(e: Throwable): Boolean {
        var c: Throwable? = e
        // Walks the whole cause chain, so an IOException wrapped by another exception still counts
        // as connectivity.
        while (c != null) { if (c is IOException) return true; c = c.cause }
        return false
    }

    /**
     * Fields are cut to 500, 8000 and 120 characters so a single report stays bounded.
     */
    private fun build(kind: String, message: String, detail: String, screen: String): ClientReport =
        ClientReport(
            clientName = app.clientName,
            kind = kind,
            message = message.take(500),
            detail = detail.take(8000),
            screen = screen.take(120),
            appVersion = app.appVersion,
            device = app.deviceDescription,
            breakpoint = app.windowDescription(),
        )

    private fun stack(e: Throwable): String = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()

    private fun dir(): File = File(app.storageDir, "client-reports").apply { mkdirs() }
    private const val MAX_QUEUED = 50
    private const val SAME_MESSAGE_QUIET_MS = 600000L

    private fun save(r: ClientReport) {
        val d = dir()
        // Names start with the millisecond timestamp, so name order is oldest first.
        val files = d.listFiles()?.sortedBy { it.name }.orEmpty()
        // Cap the on-disk queue at MAX_QUEUED — an offline user who keeps
        // hitting a bug must not grow storage without bound (oldest dropped).
        if (files.size >= MAX_QUEUED) files.take(files.size - MAX_QUEUED + 1).forEach { it.delete() }
        // The random suffix keeps two reports saved in the same millisecond from overwriting each
        // other.
        File(d, "${System.currentTimeMillis()}-${(0..9999).random()}.json")
            .writeText(json.encodeToString(ClientReport.serializer(), r))
    }

    /** Flush the on-disk queue. No-op until [install] has run. Sequential by design. */
    fun drain() {
        val sender = send ?: return
        if (!installed) return
        app.appScope.launch {
            // The lock keeps overlapping drains from sending the same file twice.
            sendLock.withLock {
                val files = dir().listFiles()?.sortedBy { it.name }
                files.orEmpty().forEach { f ->
                    val r = runCatching { json.decodeFromString(ClientReport.serializer(), f.readText()) }.getOrNull()
                    // An unreadable file is dropped so it cannot block the queue forever.
                    if (r == null) { f.delete(); return@forEach }
                    val ok = runCatching { sender(r) }
                    if (ok.isSuccess) f.delete()
                    else if (ok.exceptionOrNull()?.let { isConnectivity(it) } == true) return@launch // offline — keep the rest, try later
                    else f.delete() // a rejected report must not block the rest of the queue
                }
            }
        }
    }
}
