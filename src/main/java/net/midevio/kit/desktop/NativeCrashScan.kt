package net.midevio.kit.desktop

import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.kit.ui.ClientReporter

/**
 * At startup, find how the previous run ended and report crashes and unclean exits through
 * the given callback.
 *
 *  - Crash: on macOS the OS writes a `.ips` crash report to
 *    `~/Library/Logs/DiagnosticReports`; on Windows Error Reporting writes a
 *    `Report.wer` under `%LOCALAPPDATA%\Microsoft\Windows\WER\ReportArchive`. Whatever is
 *    new after the recorded `last-sweep` timestamp is parsed into a compact report.
 *  - JVM fatal error: a fatal JVM error writes `hs_err_pid<pid>.log` into the working
 *    directory / temp dir. Those are matched to this app by pid (the previous run's pid or
 *    one found in a crash report) and must also be owned by this user, so we never pick up
 *    another JVM app's log.
 *  - Unclean exit: a marker file records that the app is running, cleared by a shutdown
 *    hook on a clean quit; if the marker survives to the next start and the pid that wrote
 *    it is gone, the JVM never ran its shutdown. We only infer this when the crash scan
 *    finds nothing explanatory (a native crash report already says how the run ended, so
 *    don't double-report it).
 */
object NativeCrashScan {
    private const val MAX_REPORTS = 5
    private const val MAX_FRAMES = 24

    // Lookback used when no previous sweep time is recorded.
    private const val FIRST_SWEEP_LOOKBACK_MS = 3 * 24 * 60 * 60 * 1000L

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * One detected crash: [kind] is `native_crash` (or `unclean_exit`), [message] the
     * one-line title, [detail] the body, [where] the version/process it happened in.
     */
    data class Crash(val kind: String, val message: String, val detail: String, val where: String)

    /**
     * Roots to scan for crash artifacts.
     */
    data class Roots(val diagnosticReports: File?, val werArchive: File?, val hsErrDirs: List<File>)

    fun start(
        dataDir: File,
        processNames: List<String>,
        version: String,
        report: (kind: String, message: String, detail: String, where: String) -> Unit,
    ) {
        /**
         * The daemon thread never keeps the JVM alive, and a failure is sent to ClientReporter
         * rather than thrown into startup.
         */
        Thread({
            runCatching {
                run(File(dataDir, "crash-watch"), processNames, version, System.currentTimeMillis())
                    .forEach { report(it.kind, it.message, it.detail, it.where) }
            }.onFailure { ClientReporter.error("native crash scan", it) }
        }, "seq1-native-crash-scan").apply { isDaemon = true }.start()
    }

    /**
     * Claim this run with the marker in [dir], sweep for crash artifacts since the last sweep,
     * and report an unclean exit of the previous run when nothing else explains it.
     */
    internal fun run(dir: File, processNames: List<String>, version: String, now: Long): List<Crash> {
        dir.mkdirs()
        val marker = File(dir, "running")
        val lastSweep = File(dir, "last-sweep")

        // Read the previous run's marker (written below): "<pid> <startTimeMillis> <version>".
        val previous = runCatching { marker.readText().trim().split(" ") }.getOrNull()
        val previousPid = previous?.getOrNull(0)?.toLongOrNull()
        // With no readable last-sweep, the scan looks back three days.
        val since = runCatching { lastSweep.readText().trim().toLong() }
            .getOrNull() ?: (now - FIRST_SWEEP_LOOKBACK_MS)

        // Claim this run and clear the marker on a clean quit (a hook only runs on a normal exit).
        val pid = ProcessHandle.current().pid()
        marker.writeText("$pid $now $version")
        // The hook deletes the marker only while it still starts with this pid, so it never
        // removes a marker that a later run has rewritten.
        Runtime.getRuntime().addShutdownHook(
            Thread { runCatching { if (marker.readText().startsWith("$pid ")) marker.delete() } },
        )

        // A missing marker (first run) or one holding this same pid never counts as unclean.
        // Otherwise the previous run counts as unclean only when no live process has its pid; a
        // live process reusing that pid hides it.
        val unclean = previousPid != null && previousPid != pid &&
            ProcessHandle.of(previousPid).map(ProcessHandle::isAlive).orElse(false).not()

        val crashes = sweep(processNames, since, roots(), knownPids = listOfNotNull(previousPid).toSet())
        // This is written only after the sweep returns, so a sweep that throws leaves `since`
        // unchanged and the next start rescans the same window.
        lastSweep.writeText(now.toString())

        // Any crash artifact explains the previous run, so a stale marker is not reported as well.
        // At most MAX_REPORTS come back: .ips reports oldest first, then standalone hs_err logs,
        // then WER reports.
        if (crashes.isNotEmpty()) return crashes.take(MAX_REPORTS)
        if (!unclean) return emptyList()
        // Fields missing from an older or damaged marker become empty strings.
        val ver = previous.getOrNull(2).orEmpty()
        val at = previous.getOrNull(1)?.toLongOrNull()
            ?.let { Instant.ofEpochMilli(it).toString() }.orEmpty()
        return listOf(
            Crash(
                kind = "unclean_exit",
                message = "${processNames.first()} ended without quitting cleanly (no crash log found)",
                detail = "The previous run (version $ver, started $at) left its running marker: " +
                    "it was killed, force quit, lost power, or crashed without the OS writing a report.",
                where = "previous run $ver",
            ),
        )
    }

    private fun roots(): Roots {
        val home = File(System.getProperty("user.home"))
        val tmp = System.getProperty("java.io.tmpdir")?.let(::File)
        val cwd = System.getProperty("user.dir")?.let(::File)
        val diagnosticReports =
            if (DesktopPaths.isMac) File(home, "Library/Logs/DiagnosticReports") else null
        val werArchive =
            if (DesktopPaths.isWindows) {
                System.getenv("LOCALAPPDATA")
                    ?.let { File(it, "Microsoft/Windows/WER/ReportArchive") }
            } else {
                null
            }
        return Roots(
            diagnosticReports = diagnosticReports,
            werArchive = werArchive,
            hsErrDirs = listOfNotNull(cwd, tmp, DesktopPaths.home).distinctBy { it.absolutePath },
        )
    }

    /**
     * Parse the crash artifacts for [processNames] dated after [since] under [roots].
     *
     * [knownPids] are pids already known to belong to this app (notably the previous run,
     * from the running marker) and are the ownership anchor for attributing a `hs_err` log.
     */
    internal fun sweep(
        processNames: List<String>,
        since: Long,
        roots: Roots,
        knownPids: Set<Long>,
    ): List<Crash> {
        val me = System.getProperty("user.name")
        // Only reports named "<process>-…" and modified after the last sweep are read, oldest
        // first.
        val ipsFiles = roots.diagnosticReports
            ?.listFiles { f -> f.name.endsWith(".ips") && f.lastModified() > since &&
                processNames.any { f.name.startsWith("$it-") } }
            ?.sortedBy { it.lastModified() }
            .orEmpty()
        val ipsParsed = ipsFiles.mapNotNull { f -> runCatching { parseIps(f.readText()) }.getOrNull() }

        // Pids from .ips bodies also count as ours, so an hs_err log from a crash with no marker
        // pid is still attributed.
        val ours = knownPids + ipsParsed.mapNotNull { it.pid }
        val hsErrs = (roots.hsErrDirs
            .flatMap {
                it.listFiles { f -> f.name.startsWith("hs_err_pid") && f.name.endsWith(".log") && f.lastModified() > since }
                    ?.toList().orEmpty()
            }
            .distinctBy { it.name }
            .filter { f -> f.name.removePrefix("hs_err_pid").removeSuffix(".log").toLongOrNull() in ours }
            .filter { f -> runCatching { Files.getOwner(f.toPath()).name == me }.getOrDefault(false) }
            .sortedBy { f -> f.lastModified() })
            .mapNotNull { f ->
                runCatching { parseHsErr(f.readLines()) }.getOrNull()
                    ?.let { f.name.removePrefix("hs_err_pid").removeSuffix(".log").toLongOrNull() to it }
            }

        val usedHsErr = mutableSetOf<Long?>()
        val out = mutableListOf<Crash>()
        for (p in ipsParsed) {
            // An hs_err log is attached to the .ips report with the same pid, and usedHsErr keeps
            // that log from being reported again below.
            val jvm = hsErrs.firstOrNull { it.first != null && it.first == p.pid }
            if (jvm != null) usedHsErr += jvm.first
            val detail = buildString {
                append(p.detail)
                if (jvm != null) {
                    append("\n\nJVM fatal error log (hs_err_pid${jvm.first}):\n")
                    append(jvm.second.detail)
                }
            }
            out += Crash("native_crash", p.message, detail, "${p.process} ${p.version}".trim())
        }
        for ((pid, c) in hsErrs) if (pid !in usedHsErr) out += c.copy(where = "jvm pid $pid")

        // WER reports are read only when no .ips or hs_err crash was found.
        if (out.isEmpty()) {
            val wer = roots.werArchive
                ?.listFiles { f -> f.isDirectory && f.lastModified() > since &&
                    processNames.any { f.name.startsWith("AppCrash_$it", ignoreCase = true) } }
                ?.sortedBy { it.lastModified() }
                .orEmpty()
            for (d in wer) {
                val report = File(d, "Report.wer").takeIf { it.isFile } ?: continue
                // Report.wer is UTF-16 LE.
                runCatching { parseWer(String(report.readBytes(), Charsets.UTF_16LE)) }
                    .getOrNull()?.let { out += it }
            }
        }
        return out
    }

    /** Parsed macOS `.ips` report. */
    data class Ips(val message: String, val detail: String, val pid: Long?, val process: String, val version: String)

    /**
     * Parse a macOS `.ips` crash report: a one-line JSON header, then a JSON body. Builds a
     * readable summary with the exception, the crashed (faulting/triggered) thread's top
     * frames, and the env; the full per-thread symbolication is dropped.
     */
    internal fun parseIps(text: String): Ips {
        /**
         * A report with no newline makes substring(0, -1) throw, and the caller's runCatching
         * skips that file.
         */
        val nl = text.indexOf('\n')
        val header = json.parseToJsonElement(text.substring(0, nl)).jsonObject
        val body = json.parseToJsonElement(text.substring(nl + 1)).jsonObject
        /**
         * Yields null for a missing key and also for a non-primitive value, where jsonPrimitive
         * throws.
         */
        fun str(o: JsonObject, k: String) = runCatching { o[k]?.jsonPrimitive?.contentOrNull }.getOrNull()
        val process = str(header, "app_name") ?: str(header, "name") ?: str(body, "procName") ?: "?"
        val version = str(header, "app_version").orEmpty()
        val exc = body["exception"]?.jsonObject
        val excType = exc?.let { str(it, "type") } ?: "crash"
        val signal = exc?.let { str(it, "signal") }?.let { " ($it)" } ?: ""
        val images = (body["usedImages"] as? JsonArray)?.map { e ->
            val o = e as? JsonObject
            o?.let { str(it, "name") } ?: "?"
        }.orEmpty()
        val threads = (body["threads"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
        /**
         * Prefer the faultingThread index. Otherwise use the thread flagged triggered, whose
         * boolean true reads as the content "true".
         */
        val faulting = body["faultingThread"]?.jsonPrimitive?.intOrNull
        val thread = faulting?.let { threads.getOrNull(it) }
            ?: threads.firstOrNull { it["triggered"]?.jsonPrimitive?.contentOrNull == "true" }
        val frames = (thread?.get("frames") as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?.map { f ->
                val img = (f["imageIndex"]?.jsonPrimitive?.intOrNull)?.let(images::getOrNull) ?: "?"
                "at ${str(f, "symbol") ?: "???"} ($img)"
            }.orEmpty()
        /**
         * Prefer the first symbolicated frame, e.g. ["at ??? (libA)", "at f (libB)"] gives "f
         * (libB)".
         */
        val top = frames.firstOrNull { !it.startsWith("at ???") }
            ?.removePrefix("at ") ?: frames.firstOrNull()?.removePrefix("at ")
            ?: "unknown frame"
        val threadName = thread?.let { str(it, "queue") } ?: thread?.let { str(it, "name") }
            ?: "thread $faulting"
        val detail = buildString {
            appendLine("macOS crash report: $process $version, ${str(header, "timestamp").orEmpty()}, ${str(header, "os_version").orEmpty()}")
            appendLine("Exception: $excType$signal ${exc?.let { str(it, "subtype") }.orEmpty()}".trimEnd())
            body["termination"]?.jsonObject?.let { str(it, "indicator") }?.let { appendLine("Termination: $it") }
            appendLine("Crashed thread: $threadName")
            frames.take(MAX_FRAMES).forEach { appendLine(it) }
        }.trimEnd()
        return Ips(
            message = "native crash: $excType$signal in $top",
            detail = detail,
            pid = body["pid"]?.jsonPrimitive?.contentOrNull?.toLongOrNull(),
            process = process,
            version = version,
        )
    }

    /** Parse a JVM `hs_err_pid*.log`. */
    internal fun parseHsErr(lines: List<String>): Crash {
        // The summary comes only from the header block before the first dashed separator line.
        val header = lines.takeWhile { !it.startsWith("---------------") }
        val rawSummary = header
            .filter {
                it.startsWith("#  ") ||
                    it.startsWith("# JRE version:") || it.startsWith("# Java VM:") ||
                    it.startsWith("# C ") ||
                    it.startsWith("# J ") ||
                    it.startsWith("# V ") ||
                    it.startsWith("# j ")
            }
            .map { it.removePrefix("#").trim() }
        // Boilerplate lines about bug reporting, links and core dumps are dropped.
        val summary = rawSummary.filter {
            !(it.startsWith("If you would like") || it.startsWith("https://") ||
                it.startsWith("The crash happened") || it.startsWith("Core dump"))
        }
        val signalLine = summary.firstOrNull { Regex("^(SIG[A-Z]+|EXCEPTION_[A-Z_]+|Internal Error)").containsMatchIn(it) }
        // e.g. "SIGSEGV (0xb) at pc=0x1, pid=7, tid=8" becomes "SIGSEGV".
        val signal = signalLine?.substringBefore(" at pc")?.substringBefore(" (0x")?.trim() ?: "fatal error"
        val problematic = summary.firstOrNull { Regex("^[CJVj] +\\[").containsMatchIn(it) || Regex("^[CJVj]  ").containsMatchIn(it) }
        // Native frames are preferred and Java frames are the fallback. Each section ends at its
        // first blank line, and a missing section yields no frames.
        val frames = parseHsErrSection(lines, "Native frames:").ifEmpty { parseHsErrSection(lines, "Java frames:") }.take(MAX_FRAMES)
        val frame = problematic
            ?.replace(Regex("^[CJVj] +"), "")
            ?: frames.firstOrNull()?.removePrefix("at ")
            ?: "unknown frame"
        val detail = buildString {
            appendLine("JVM fatal error log")
            summary.forEach { appendLine(it) }
            frames.forEach { appendLine(it) }
        }.trimEnd()
        return Crash("native_crash", "native crash: $signal in $frame", detail, "jvm")
    }

    /** Parse a Windows Error Reporting `Report.wer`. */
    internal fun parseWer(text: String): Crash {
        // Lines are split only at their first '=', so values keep any later '='. Lines starting
        // with '=' are skipped, and a repeated key keeps its last value.
        val kv = text.lines().mapNotNull { l ->
            val i = l.indexOf('=')
            if (i > 0) l.substring(0, i).trim() to l.substring(i + 1).trim() else null
        }.toMap()
        // Pairs Sig[n].Name with Sig[n].Value, e.g. Sig[0].Name=Application Name and
        // Sig[0].Value=app.exe give "Application Name" to "app.exe".
        val sig = kv.keys.filter { Regex("Sig\\[\\d+]\\.Name").matches(it) }
            .associate { (kv[it] ?: "") to (kv[it.replace(".Name", ".Value")] ?: "") }
        val module = sig["Fault Module Name"] ?: "?"
        val code = sig["Exception Code"] ?: "?"
        val detail = buildString {
            appendLine("Windows Error Reporting: ${kv["AppName"] ?: kv["FriendlyEventName"].orEmpty()}")
            sig.forEach { (k, v) -> appendLine("$k: $v") }
            append("at ${module}+${sig["Exception Offset"] ?: "?"}")
        }
        return Crash("native_crash", "native crash: exception $code in $module", detail, "${sig["Application Name"].orEmpty()} ${sig["Application Version"].orEmpty()}".trim())
    }

    private fun parseHsErrSection(lines: List<String>, title: String): List<String> =
        lines.dropWhile { !it.startsWith(title) }.drop(1).takeWhile { it.isNotBlank() }.map { "at ${it.trim()}" }
}
