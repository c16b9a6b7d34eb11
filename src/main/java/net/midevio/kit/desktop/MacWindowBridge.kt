package net.midevio.kit.desktop

import com.sun.jna.Callback
import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.awt.Dialog
import java.awt.Frame
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs

/**
 * macOS window plumbing reached through the Objective-C runtime: raw-`Pointer` `objc_msgSend` dispatch,
 * CGRect/CGPoint structs and the `dispatch` main queue, all via JNA on `libobjc` / `libSystem`.
 * Struct returns go through `objc_msgSend_stret` except on aarch64, where plain `objc_msgSend` is used.
 */
internal object MacWindowBridge {

    // NSWindowButton kinds for `standardWindowButton:`.
    const val CLOSE = 0L
    const val MINIATURIZE = 1L
    const val ZOOM = 2L

    // NSWindowStyleMask bits: native full-screen, and content view running beneath the title bar.
    private const val STYLE_FULL_SCREEN = 1L shl 14
    private const val STYLE_FULL_SIZE_CONTENT = 1L shl 15

    // NSEvent types.
    const val EVENT_LEFT_DOWN = 1L
    const val EVENT_LEFT_UP = 2L
    const val EVENT_LEFT_DRAGGED = 6L

    private val rt: ObjCRuntime by lazy { Native.load("objc", ObjCRuntime::class.java) }
    /**
     * The same library is loaded twice: once for the typed runtime interface, and once as a
     * NativeLibrary for the variadic objc_msgSend calls.
     */
    private val objc: NativeLibrary by lazy { NativeLibrary.getInstance("objc") }
    private val send: Function by lazy { objc.getFunction("objc_msgSend") }
    private val sendRect: Function by lazy {
        // On x86_64 a 32-byte CGRect comes back through a hidden result pointer, which needs
        // objc_msgSend_stret. The arm64 ABI has no stret variant and returns it through plain
        // objc_msgSend.
        if (System.getProperty("os.arch") == "aarch64") send else objc.getFunction("objc_msgSend_stret")
    }

    // Native dispatch (libSystem): run a Kotlin block on the AppKit main queue, the GCD equivalent of
    // `DispatchQueue.main.async`.
    private interface Dispatch : Library {
        fun dispatch_async_f(queue: Pointer, context: Pointer?, work: Work)
    }
    interface Work : Callback { fun invoke(context: Pointer?) }
    private val dispatch: Dispatch by lazy { Native.load("System", Dispatch::class.java) }
    /**
     * dispatch_get_main_queue() is a header macro for the address of _dispatch_main_q, so the
     * queue is read as a global symbol, not called.
     */
    private val mainQueue: Pointer by lazy { NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q") }
    /**
     * Each onMain call adds one job and dispatches once, and each callback polls one job, so jobs
     * run in FIFO order. The single drain callback lives in a field so JNA keeps it reachable
     * while native code may call it.
     */
    private val jobs = ConcurrentLinkedQueue<() -> Unit>()
    // Each dispatched callback runs one queued job; failures are swallowed so they never reach native code.
    private val drain = object : Work { override fun invoke(context: Pointer?) { val job = jobs.poll() ?: return; runCatching { job() } } }

    /** Run [job] on the AppKit main queue (dispatch_async, FIFO). */
    fun onMain(job: () -> Unit) { jobs.add(job); dispatch.dispatch_async_f(mainQueue, null, drain) }

    private fun sel(name: String) = rt.sel_registerName(name)
    private fun cls(name: String): Pointer? = rt.objc_getClass(name)

    fun ptr(target: Pointer?, selector: String, vararg args: Any?): Pointer? =
        if (target == null) null else send.invoke(Pointer::class.java, arrayOf(target, sel(selector), *args)) as Pointer?

    fun long_(target: Pointer?, selector: String, vararg args: Any?): Long =
        if (target == null) 0L else send.invoke(java.lang.Long.TYPE, arrayOf(target, sel(selector), *args)) as Long

    fun void_(target: Pointer?, selector: String, vararg args: Any?) {
        if (target != null) send.invokeVoid(arrayOf(target, sel(selector), *args))
    }

    fun rect(target: Pointer?, selector: String, vararg args: Any?): CGRect.ByValue? =
        if (target == null) null else sendRect.invoke(CGRect.ByValue::class.java, arrayOf(target, sel(selector), *args)) as CGRect.ByValue

    fun nsString(s: String): Pointer? = ptr(cls("NSString"), "stringWithUTF8String:", s)
    fun string(ns: Pointer?): String? = ptr(ns, "UTF8String")?.getString(0, "UTF-8")
    fun app(): Pointer? = ptr(cls("NSApplication"), "sharedApplication")

    // Bind an AWT window to its NSWindow by matching title and size (within 2 points) among `[NSApp windows]`,
    // skipping NSWindows already bound to another AWT window. The result is cached per AWT window until it is disposed.
    private val bound = WeakHashMap<Window, Long>()   // AWT window -> NSWindow ptr
    fun nsWindow(window: Window): Pointer? {
        synchronized(bound) { bound[window]?.let { return Pointer(it) } }
        // Only Frame and Dialog carry a title; any other Window is never bound and gets null.
        val title = (window as? Frame)?.title ?: (window as? Dialog)?.title ?: return null
        val all = ptr(app(), "windows") ?: return null
        val taken = synchronized(bound) { bound.values.toSet() }
        val found = (0 until long_(all, "count")).asSequence()
            .mapNotNull { ptr(all, "objectAtIndex:", it) }
            .filter { Pointer.nativeValue(it) !in taken && string(ptr(it, "title")) == title }
            .firstOrNull { w -> rect(w, "frame")?.let { f -> abs(f.w - window.width) <= 2 && abs(f.h - window.height) <= 2 } == true }
            ?: return null
        // The NSWindow is stored as a raw address, not a Pointer, so the taken set compares
        // windows by address.
        synchronized(bound) { bound[window] = Pointer.nativeValue(found) }
        // dispose() releases the NSWindow and a frame shown again gets a new one, so the binding goes then.
        window.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                synchronized(bound) { bound.remove(window) }
                window.removeWindowListener(this)
            }
        })
        return found
    }

    // The user's title-bar double-click preference: the `AppleActionOnDoubleClick` string, and the legacy
    // `AppleMiniaturizeOnDoubleClick` flag (null when that key is not set).
    fun doubleClickSetting(): Pair<String?, Boolean?> {
        val d = ptr(cls("NSUserDefaults"), "standardUserDefaults")
        val action = string(ptr(d, "stringForKey:", nsString("AppleActionOnDoubleClick")))
        val key = nsString("AppleMiniaturizeOnDoubleClick")
        // BOOL is one byte, so only the low byte of the returned register counts. The
        // objectForKey: check tells an unset key (null) apart from NO.
        val miniaturize = if (ptr(d, "objectForKey:", key) != null) (long_(d, "boolForKey:", key) and 0xFF) != 0L else null
        return action to miniaturize
    }

    // True while the window is in native full-screen, read from the live styleMask.
    fun isFullScreen(ns: Pointer) = (long_(ns, "styleMask") and STYLE_FULL_SCREEN) != 0L

    // Resize the traffic-light container to a row of [rowHeight] at the top of the window, then place the
    // three buttons vertically centered in that row, starting at [lead] and keeping their natural gap
    // (clamped to 0..20). Skipped in native full-screen, where macOS positions the lights itself.
    fun layoutLights(ns: Pointer, rowHeight: Double, lead: Double) {
        if (isFullScreen(ns)) return                               // full-screen owns the lights; leave them be
        val close = ptr(ns, "standardWindowButton:", CLOSE) ?: return
        // The traffic-light container is the close button's superview's superview.
        val container = ptr(ptr(close, "superview"), "superview") ?: return
        val win = rect(ns, "frame") ?: return

        val c = rect(container, "frame") ?: return
        // NS frames are bottom-left based, so the row sits at the top when y = window height minus
        // row height. For a 600-point window and a 40-point row, y = 560.
        c.h = rowHeight; c.y = win.h - rowHeight
        void_(container, "setFrame:", c)

        val buttons = listOf(CLOSE, MINIATURIZE, ZOOM).mapNotNull { ptr(ns, "standardWindowButton:", it) }
        val frames = buttons.mapNotNull { rect(it, "frame") }
        // The gap needs all three buttons. If one is missing, the container is still resized but
        // the buttons keep their place.
        if (frames.size != 3) return
        // This is the space between miniaturize and zoom. With miniaturize at x 26, width 14, and
        // zoom at x 46, the gap is 6.
        val gap = (frames[2].x - frames[1].x - frames[1].w).coerceIn(0.0, 20.0)
        var x = lead
        // Each button is centered in the row. A 16-point button in a 40-point row gets y = 12.
        // Buttons go in close, miniaturize, zoom order.
        buttons.zip(frames).forEach { (b, fr) -> void_(b, "setFrameOrigin:", CGPoint.ByValue(x, (rowHeight - fr.h) / 2)); x += fr.w + gap }
    }

    // Ensure the full-size-content style bit is set, with a transparent title bar and hidden title.
    fun ensureFullSizeContent(ns: Pointer) {
        val current = long_(ns, "styleMask")
        // OR keeps every other style bit, and the setter only runs when the bit is missing.
        if ((current and STYLE_FULL_SIZE_CONTENT) == 0L) void_(ns, "setStyleMask:", current or STYLE_FULL_SIZE_CONTENT)
        void_(ns, "setTitlebarAppearsTransparent:", 1L)   // 1 = YES
        void_(ns, "setTitleVisibility:", 1L)              // NSWindowTitleHidden
    }

    // Switch the window between the dark and light Aqua appearance.
    fun setDark(ns: Pointer, dark: Boolean) {
        val name = nsString(if (dark) "NSAppearanceNameDarkAqua" else "NSAppearanceNameAqua")
        void_(ns, "setAppearance:", ptr(cls("NSAppearance"), "appearanceNamed:", name))
    }

    // Native window drag: only if the current NSEvent is a left-mouse-down/dragged in this window.
    // leftMouseDown = 1, leftMouseDragged = 6.
    fun performDrag(ns: Pointer): Boolean {
        val ev = ptr(app(), "currentEvent") ?: return false
        val type = long_(ev, "type")
        if (type != EVENT_LEFT_DOWN && type != EVENT_LEFT_DRAGGED) return false
        val evWin = ptr(ev, "window")
        // Windows are compared by native address, not by Pointer identity.
        if (evWin == null || Pointer.nativeValue(evWin) != Pointer.nativeValue(ns)) return false
        void_(ns, "performWindowDragWithEvent:", ev)
        return true
    }

    fun zoom(ns: Pointer) = void_(ns, "performZoom:", null)
    fun miniaturize(ns: Pointer) = void_(ns, "performMiniaturize:", null)

    /**
     * Window geometry in top-left space: the window frame, the content view's bounds and the bounds of the
     * three standard traffic-light buttons, the latter two converted to window coordinates via
     * `convertRect:toView:nil` and flipped by `windowHeight - (y + h)`. Null if the window frame, the content
     * view or its converted bounds cannot be read.
     */
    fun geometry(ns: Pointer): Triple<CGRect.ByValue, CGRect.ByValue, List<CGRect.ByValue>>? {
        val win = rect(ns, "frame") ?: return null
        val content = ptr(ns, "contentView") ?: return null
        val contentRect = rect(content, "convertRect:toView:", rect(content, "bounds"), null) ?: return null
        val lights = listOf(CLOSE, MINIATURIZE, ZOOM).mapNotNull { kind ->
            val b = ptr(ns, "standardWindowButton:", kind) ?: return@mapNotNull null
            rect(b, "convertRect:toView:", rect(b, "bounds"), null)
        }
        // Flip window-relative bottom-left rects to top-left space.
        val flip = { r: CGRect.ByValue -> r.apply { y = win.h - (y + h) } }
        // flip changes each rect in place. For a 600-high window, a rect at y 0 with height 572
        // becomes y 28. Buttons that are missing are dropped, so lights may hold fewer than three
        // rects.
        return Triple(win, flip(contentRect), lights.map { flip(it) })
    }

    /**
     * Post a synthesized mouse event of [type] into [ns] at window point ([x], [yTop]), given in top-left
     * space and flipped to bottom-left NS space, through NSApp's event queue.
     * Types: mouseDown 1, mouseUp 2, mouseDragged 6.
     */
    fun postMouse(ns: Pointer, type: Long, x: Double, yTop: Double, clickCount: Long) {
        val win = rect(ns, "frame") ?: return
        // The y value is flipped back to bottom-left space. Modifiers, timestamp and event number
        // are all zero.
        val event = ptr(
            cls("NSEvent"),
            "mouseEventWithType:location:modifierFlags:timestamp:windowNumber:context:eventNumber:clickCount:pressure:",
            type, CGPoint.ByValue(x, win.h - yTop), 0L, 0.0, long_(ns, "windowNumber"), null, 0L, clickCount, 1.0f,
        ) ?: return
        // atStart NO places the event at the end of the queue.
        void_(app(), "postEvent:atStart:", event, 0.toByte())
    }

    @Structure.FieldOrder("x", "y")
    open class CGPoint(@JvmField var x: Double = 0.0, @JvmField var y: Double = 0.0) : Structure() { class ByValue(x: Double = 0.0, y: Double = 0.0) : CGPoint(x, y), Structure.ByValue }

    /**
     * Field order and doubles must match the 64-bit CGRect layout: origin x, y, then width,
     * height.
     */
    @Structure.FieldOrder("x", "y", "w", "h")
    open class CGRect : Structure() { @JvmField var x = 0.0; @JvmField var y = 0.0; @JvmField var w = 0.0; @JvmField var h = 0.0; class ByValue : CGRect(), Structure.ByValue }

    private interface ObjCRuntime : Library {
        fun objc_getClass(name: String): Pointer?
        fun sel_registerName(name: String): Pointer
    }
}
