package net.midevio.kit.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.awt.Rectangle
import java.awt.Robot
import java.awt.event.InputEvent
import java.io.File
import javax.accessibility.AccessibleContext
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import net.midevio.kit.ui.E2eReadOnly

/**
 * E2E flow runner for a real window: finds nodes through AWT accessibility, drives input with
 * `java.awt.Robot`, and writes screenshots and tree dumps.
 *
 * Steps (one per line, blank/#-comment skipped):
 *   mark "text" key      record the node's top y for same-top assertions
 *   expect-same-top "text" key   fail when that node's top y moved since `mark`
 *   offline              Android-only; logged and ignored on desktop
 *   wait "text" [secs]   poll until a node whose name/description contains text shows (default 10s)
 *   expect "text"        assert now
 *   expect-not "text"    assert now that no node matches
 *   tap "text"           find the node and click it
 *   hold "text" [ms]     mouse-down, wait, mouse-up; default 700ms
 *   type "text"          key presses through Robot (for focused inputs)
 *   key NAME             a KeyEvent VK_NAME press (ENTER, TAB, ESCAPE, ...)
 *   sleep N              idle N seconds (default 1)
 *   fullscreen on|off    toggle fullscreen, wait for it to settle
 *   size WxH             place at the primary display origin and size it (waits to settle)
 *   dump LABEL           full a11y node dump (+states) to dump-NN-LABEL.txt
 *   shot LABEL           screenshot
 *
 * Anything else goes to [appStep].
 *
 * Failures are reported through `onFail`. A failing `expect...` step lets the run go on; any
 * other failing step dumps and captures the screen and ends the run.
 */
class E2eFlow(
  private val scope: FrameWindowScope,
  private val state: WindowState,
  private val dir: File,
  private val log: (String) -> Unit,
  onFail: (String) -> Unit,
  private val capture: (String) -> Unit,
  /** Steps the runner does not know; return null to fail them as unknown. Receives the raw
   *  token list. */
  private val appStep: suspend (List<String>) -> Boolean? = { null },
  /** Named keys (upper-cased) offered to the app first; return false to fall back to a Robot
   *  key press. */
  private val appKey: suspend (String) -> Boolean = { false },
) {
  // Every reported failure bumps the counter, which run compares before and after a step to catch
  // a false result that reported nothing.
  private val fail: (String) -> Unit = { failures++; onFail(it) }
  private val robot = Robot()
  private var dumps = 0
  // Starts at the current count, so blocks that happened before this flow cannot satisfy its first
  // expect-blocked.
  private var blockedSeen = E2eReadOnly.blockedCount
  /** Named `mark`s: key -> top y (px), for the `expect-same-top` layout assertions. */
  private val marks = HashMap<String, Int>()

  suspend fun run(file: File) {
    val steps = file.readLines()
      .map { it.trim() }
      .filter { it.isNotEmpty() && !it.startsWith("#") }
    for ((i, line) in steps.withIndex()) {
      val args = tokenize(line)
      // A step that returns false without reporting a failure of its own still counts as
      // failed, so it can never pass silently.
      val before = failures
      val ok = try {
        step(args)
      } catch (e: Throwable) {
        fail("step ${i + 1} `$line`: ${e.message}")
        false
      }
      if (!ok && failures == before) fail("step ${i + 1} `$line` returned false")
      log("${if (ok) "ok  " else "FAIL"} ${i + 1} $line")
      // Every verb beginning with "expect" (expect, expect-not, expect-same-top, expect-blocked)
      // lets the run continue after a failure; any other failing verb ends it.
      if (!ok && !args.firstOrNull().orEmpty().startsWith("expect")) {
        // stop at the failure so the state is still on screen, dumped, and shot
        dump("fail-step${i + 1}"); capture("fail-step${i + 1}"); return
      }
    }
  }

  private var failures = 0

  private suspend fun step(args: List<String>): Boolean {
    val arg = args.getOrNull(1)
    when (args.first()) {
      "expect" -> if (find(arg!!) == null) { fail("expected \"$arg\" on screen"); return false }
      "expect-not" -> if (find(arg!!) != null) { fail("did not expect \"$arg\" on screen"); return false }
      "expect-same-top" -> {
        val key = args.getOrNull(2)
          ?: error("expect-same-top needs a key: expect-same-top \"text\" key")
        val was = marks[key] ?: run { fail("expect-same-top: no mark \"$key\" (mark first)"); return false }
        val bounds = find(arg!!)?.bounds
        if (bounds == null) { fail("expect-same-top: no node with bounds for \"$arg\""); return false }
        val now = bounds.y
        // Exact pixel equality with no tolerance; a one-pixel shift fails.
        if (now != was) { fail("\"$arg\" top moved $was -> $now px (layout jump)"); return false }
      }
      // mark + expect-same-top bracket an async mutation: `mark` records the node's current
      // top, `expect-same-top` fails if it later moved.
      "mark" -> {
        val key = args.getOrNull(2)
          ?: error("mark needs a key: mark \"text\" key")
        marks[key] = find(arg!!)?.bounds?.y
          ?: run { fail("mark: no node with bounds for \"$arg\""); return false }
      }
      "expect-blocked" -> {
        // passes when a write was blocked since the last check
        val now = E2eReadOnly.blockedCount
        // Strictly greater, so each block satisfies at most one expect-blocked.
        val ok = now > blockedSeen
        blockedSeen = now
        if (!ok) { fail("no write was blocked"); return false }
      }
      "wait" -> return waitFor(arg!!, args.getOrNull(2)?.toDouble() ?: 10.0)
      "tap" -> return click(arg!!, holdMs = 0)
      "hold" -> return click(arg!!, holdMs = args.getOrNull(2)?.toLong() ?: 700)
      "key" -> return key(arg!!)
      "offline" ->
        // Android-only; on desktop the step is logged and ignored.
        log("note: offline is Android-only in flows (desktop offline starts: scripts/e2e-coldstart.sh), step ignored")
      "type" -> arg!!.forEach { type(it) }
      "fullscreen" -> {
        state.placement = if (arg == "off") WindowPlacement.Floating else WindowPlacement.Fullscreen
        delay(2500)
      }
      // Place the window at the display origin first, then size it.
      "size" -> {
        // "1280x800" gives w=1280 and h=800; a missing "x" or a non-number throws, which run
        // reports and stops on.
        val (w, h) = arg!!.split("x").map { it.toInt() }
        state.placement = WindowPlacement.Floating
        state.position = androidx.compose.ui.window.WindowPosition(0.dp, 0.dp)
        scope.window.setLocation(0, 0)
        state.size = androidx.compose.ui.unit.DpSize(w.dp, h.dp)
        delay(1500)
      }
      "dump" -> { dump(arg ?: "screen"); return true }
      "shot" -> { capture(arg ?: "shot"); return true }
      "sleep" -> delay((arg ?: "1").toDouble().let { (it * 1000).toLong() })
      "hide-keyboard" -> return true  // no-op on desktop
      else -> {
        // An app step is authoritative: if it handles the verb, its pass/fail is the result
        // (its fail reports already counted). Otherwise it did not claim the verb.
        return appStep(args) ?: error("unknown step `${args.first()}` (docs/e2e-flow.md)")
      }
    }
    return true
  }

  /** The window's meaningful accessible nodes in tree order: depth, role, name, description,
   *  states, screen bounds, and a live reference to the node's [AccessibleContext]. */
  fun nodes(): List<Node> = ArrayList<Node>().also { walkNodes(it, scope.window.accessibleContext, 0) }

  /** One accessible node and everything needed to find, act on, or report it. [bounds] is in
   *  screen coordinates (null when the component has none); [ctx] is the live node for
   *  semantic actions (see [click], [coveredByOtherAction]) and may be null. */
  data class Node(
    val depth: Int,
    val role: String,
    val name: String?,
    val desc: String?,
    val states: String,
    val bounds: Rectangle?,
    val ctx: AccessibleContext? = null,
  ) {
    /** Name + description joined, the description only when it differs from the name. */
    val label: String get() = listOfNotNull(name, desc.takeIf { it != name }).joinToString(" ")

    fun line(): String = buildString {
      append("  ".repeat(depth)).append(role)
      if (name != null) append(" \"").append(name).append('"')
      if (desc != null && desc != name) append(" desc=\"").append(desc).append('"')
      if (states.isNotEmpty()) append(" [").append(states).append(']')
      if (bounds != null) append(" @").append(bounds.x).append(',').append(bounds.y)
        .append(' ').append(bounds.width).append('x').append(bounds.height)
    }
  }

  fun dump(name: String) {
    val n = nodes()
    val text = n.joinToString("\n") { it.line() }
    // The pre-increment numbers dumps from 01 in run order, e.g. the third `dump login` writes
    // dump-03-login.txt.
    val f = File(dir, "dump-%02d-%s.txt".format(++dumps, name))
    f.writeText("# ${scope.window.width}x${scope.window.height} ${state.placement}, ${n.size} nodes\n$text\n")
    // Machine-readable twin of the text dump: the same nodes as a JSON array. States stay
    // strings on the text lines; here they become arrays.
    val json = buildJsonArray {
      for (node in n) add(buildJsonObject {
        put("depth", JsonPrimitive(node.depth))
        put("role", JsonPrimitive(node.role))
        // A null name or description goes out as JSON null, not as an empty string.
        put("text", JsonPrimitive(node.name))
        put("desc", JsonPrimitive(node.desc))
        // "focusable,focused" becomes ["focusable","focused"]; an empty state string becomes []
        // rather than [""].
        put("states", JsonArray(node.states.split(",").filter { it.isNotEmpty() }.map(::JsonPrimitive)))
        // A node without bounds gets an empty array, not four zeros.
        put("bounds", JsonArray((node.bounds?.let { listOf(it.x, it.y, it.width, it.height) } ?: emptyList()).map(::JsonPrimitive)))
      })
    }
    // Same base name as the text dump, so dump-03-login.txt pairs with dump-03-login.json.
    File(dir, f.name.removeSuffix(".txt") + ".json").writeText(json.toString())
    log("dump ${f.name} (${n.size} nodes)")
  }

  private fun find(text: String): Node? {
    // Nodes without bounds count as shown (the defaults of 1 pass); only zero-width or zero-height
    // nodes are dropped.
    val shown = nodes().filter { (it.bounds?.width ?: 1) > 0 && (it.bounds?.height ?: 1) > 0 }
    // A whole-label match wins over a substring match, so "Save" picks the node labelled "Save"
    // before "Save as".
    return shown.firstOrNull { it.label.trim().equals(text, ignoreCase = true) }
      ?: shown.firstOrNull { it.label.contains(text, ignoreCase = true) }
  }

  private suspend fun waitFor(text: String, secs: Double): Boolean {
    // With 2.5 secs the deadline is 2500 ms away, about ten polls at 250 ms; zero or negative secs
    // fails without a single check.
    val until = System.currentTimeMillis() + (secs * 1000).toLong()
    while (System.currentTimeMillis() < until) {
      if (find(text) != null) return true
      delay(250)
    }
    fail("\"$text\" did not appear within ${secs}s")
    return false
  }

  private suspend fun click(text: String, holdMs: Long): Boolean {
    val node = find(text) ?: run { fail("no node for \"$text\""); return false }
    // When a smaller actionable node covers this one's centre, fire the node's own
    // accessibility action instead of a mouse click; `hold` always takes the mouse path.
    node.ctx?.accessibleAction?.let { a ->
      if (holdMs == 0L && a.accessibleActionCount > 0 && coveredByOtherAction(node)) { a.doAccessibleAction(0); delay(1000); return true }
    }
    // Until the node is clear, scroll toward it with the mouse wheel: a plain wheel when its
    // centre lies within the window's columns, otherwise shift+wheel along its row.
    var target = node
    var scrolls = 0
    while (true) {
      val why = notClear(target) ?: break
      // The check runs before the increment, so the 7th unclear result fails, after exactly 6
      // scrolls.
      if (scrolls++ >= CLEAR_SCROLLS) { fail("\"$text\" $why after $CLEAR_SCROLLS scrolls: a user could not tap it"); return false }
      val b = target.bounds ?: break
      val w = scope.window
      val org = w.locationOnScreen
      val cx = b.x + b.width / 2
      // Horizontal when the centre x lies outside the window's columns; the direction then comes
      // from comparing it with the window's middle.
      val horizontal = cx < org.x || cx >= org.x + w.width
      if (horizontal) {
        val ref = org.x + w.width / 2
        // Clamped one pixel inside the window so the shift+wheel lands on the window even when the
        // row is off-screen.
        val rowY = (b.y + b.height / 2).coerceIn(org.y + 1, org.y + w.height - 1)
        robot.mouseMove(ref, rowY)
        robot.keyPress(java.awt.event.KeyEvent.VK_SHIFT)
        // Positive wheel amounts scroll toward content to the right or below, negative toward the
        // left or above.
        robot.mouseWheel(if (cx > ref) 2 else -2)
        robot.keyRelease(java.awt.event.KeyEvent.VK_SHIFT)
      } else {
        robot.mouseMove(cx, org.y + w.height / 3)
        robot.mouseWheel(if (b.y + b.height / 2 > org.y + w.height / 2) 2 else -2)
      }
      delay(600)
      // nodes are rebuilt on scroll; find the target again by its label
      target = find(text) ?: run { fail("\"$text\" went away while scrolling it clear"); return false }
    }
    // Reached with null bounds only when the loop broke on a boundless target.
    val b = target.bounds ?: run { fail("\"$text\" has no bounds"); return false }
    robot.mouseMove(b.x + b.width / 2, b.y + b.height / 2)
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
    // A tap still holds for 60 ms so the press and release are seen as separate events.
    delay(if (holdMs > 0) holdMs else 60)
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
    delay(1000)
    return true
  }

  /** Why [node] cannot be clicked, or null when it is clear: its centre is off the window, or
   *  an actionable node that comes after the node's own subtree in the flat tree covers that
   *  centre. */
  private fun notClear(node: Node): String? {
    val b = node.bounds ?: return null
    val cx = b.x + b.width / 2
    val cy = b.y + b.height / 2
    val w = scope.window
    // compare in screen coordinates, as the robot does
    val win = Rectangle(w.locationOnScreen, w.size)
    if (!win.contains(cx, cy)) return "is off the window (centre $cx,$cy, window ${win.width}x${win.height})"
    val all = nodes()
    // Matched by context identity, not by label; when the node is no longer in the tree it is
    // treated as clear.
    val i = all.indexOfFirst { it.ctx === node.ctx }
    if (i < 0) return null
    var j = i + 1
    // Skips the node's own descendants (the following nodes that sit deeper), so its children
    // never count as covering it.
    while (j < all.size && all[j].depth > node.depth) j++
    // Only nodes with an action count as covering.
    val over = all.drop(j).firstOrNull { it.bounds?.contains(cx, cy) == true && (it.ctx?.accessibleAction?.accessibleActionCount ?: 0) > 0 }
      ?: return null
    return "is under \"${over.label.take(40)}\""
  }

  /** True when another, smaller node with an action covers [node]'s centre. */
  private fun coveredByOtherAction(node: Node): Boolean {
    val b = node.bounds ?: return false
    val cx = b.x + b.width / 2
    val cy = b.y + b.height / 2
    return nodes().any { o ->
      o.ctx != null && o.ctx !== node.ctx && o.bounds?.contains(cx, cy) == true &&
        ((o.bounds?.let { it.width * it.height } ?: Int.MAX_VALUE) < b.width * b.height) &&
        (o.ctx.accessibleAction?.accessibleActionCount ?: 0) > 0
    }
  }

  private suspend fun key(name: String): Boolean {
    // `key NAME` goes to [appKey] first, then falls back to a Robot press of KeyEvent.VK_NAME.
    if (!appKey(name.uppercase())) {
      val code = try {
        // "enter" resolves to KeyEvent.VK_ENTER by reflection; a name with no such field throws
        // and is reported as an unknown key.
        java.awt.event.KeyEvent::class.java.getField("VK_${name.uppercase()}").getInt(null)
      } catch (e: Throwable) { fail("unknown key $name"); return false }
      robot.keyPress(code); robot.keyRelease(code)
    }
    // The pause follows both paths, whether the app or the robot handled the key.
    delay(800)
    return true
  }

  private fun type(c: Char) {
    // Shifted punctuation is typed as shift plus its unshifted partner on the same key
    // (: = shift-;, ? = shift-/). Derived from the pair instead of listed, so a new pair is
    // one char in each string below.
    val base = UNSHIFTED.getOrElse(SHIFTED.indexOf(c)) { c }
    // Lower-cased so 'A' resolves to the same key as 'a'; the shift comes from isUpperCase below.
    val code = java.awt.event.KeyEvent.getExtendedKeyCodeForChar(base.lowercaseChar().code)
    // Characters without a plain key code are skipped silently rather than failed.
    if (code != 0 && code <= 0xFFFF) {
      val shift = c.isUpperCase() || SHIFTED.indexOf(c) >= 0
      if (shift) robot.keyPress(java.awt.event.KeyEvent.VK_SHIFT)
      robot.keyPress(code); robot.keyRelease(code)
      if (shift) robot.keyRelease(java.awt.event.KeyEvent.VK_SHIFT)
    }
  }

  private fun walkNodes(out: ArrayList<Node>, ctx: AccessibleContext, depth: Int) {
    val role = ctx.accessibleRole?.toDisplayString() ?: "?"
    val name = ctx.accessibleName?.takeIf { it.isNotBlank() }
    val desc = ctx.accessibleDescription?.takeIf { it.isNotBlank() }
    val states = ctx.accessibleStateSet?.toArray()
      ?.map { it.toDisplayString() }
      ?.filter { it in INTERESTING_STATES }
      ?.joinToString(",").orEmpty()
    val comp = ctx.accessibleComponent
    // getLocationOnScreen can throw; such nodes simply carry no bounds.
    val bounds = runCatching {
      // Any null along the way, or a throw from locationOnScreen, leaves the node without bounds
      // instead of aborting the walk.
      if (comp == null) return@runCatching null
      val p = comp.locationOnScreen ?: return@runCatching null
      val sz = comp.size ?: return@runCatching null
      Rectangle(p.x, p.y, sz.width, sz.height)
    }.getOrNull()
    // A node with no text is still kept when it is focusable, so unlabeled inputs stay reachable
    // in dumps.
    val meaningful = name != null || desc != null || "focusable" in states
    // Only meaningful nodes are kept, and their children sit one level deeper; other nodes
    // are walked through at the same depth.
    val d = if (meaningful) {
      out += Node(depth, role, name, desc, states, bounds, ctx)
      depth + 1
    } else depth
    for (i in 0 until ctx.accessibleChildrenCount) {
      ctx.getAccessibleChild(i)?.accessibleContext?.let { walkNodes(out, it, d) }
    }
  }

  companion object {
    /** AWT keyboards type shift variants via the PUNCTUATION on the same key as their unshifted
     *  partner: `?` is shift-`/`, `:` is shift-`;`, and so on. The pairs are aligned by index
     *  (SHIFTED[i] is UNSHIFTED[i] + shift), so [type] looks a typed char up here. */
    private const val SHIFTED = "!@#\$%^&*()_+{}|:\"<>?~"
    private const val UNSHIFTED = "1234567890-=[]\\;',./`"

    private val INTERESTING_STATES = setOf(
      "focusable", "focused", "selected", "checked", "editable", "expanded", "collapsed",
    )

    /** Quote-aware whitespace split: `type "has spaces"` is one argument, and a blank `""`
     *  stays a visible, empty token. */
    fun tokenize(line: String): List<String> {
      val out = ArrayList<String>()
      val cur = StringBuilder()
      var quoted = false
      var any = false
      for (c in line) when {
        // A quote toggles quoting and marks the token as started, so `""` yields an empty token
        // and a"b c"d yields `ab cd`.
        c == '"' -> { quoted = !quoted; any = true }
        // Only an unquoted whitespace char ends a token; runs of spaces produce no empty tokens
        // because `any` is false.
        c.isWhitespace() && !quoted -> { if (any) out += cur.toString(); cur.clear(); any = false }
        else -> { cur.append(c); any = true }
      }
      if (any) out += cur.toString()
      return out
    }

    /** Most wheel scrolls a click makes to bring its node clear. */
    private const val CLEAR_SCROLLS = 6
  }
}
