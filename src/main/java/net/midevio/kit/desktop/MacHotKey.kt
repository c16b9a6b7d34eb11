package net.midevio.kit.desktop

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference
import kotlin.jvm.JvmField

/**
 * System-wide global hotkey via the macOS Carbon Event Manager — JNA, no
 * bundled native.
 *
 * Hotkey pressed and released events are delivered as a press/release pair
 * over a single registered hotkey. Off macOS it is a clean no-op.
 */
object MacHotKey {
    /** The kVK_ANSI_L virtual key code. */
    const val KEY_L: Int = 37

    /** Carbon optionKey modifier mask bit. */
    const val OPTION: Int = 0x800 // 2_048

    /** Carbon controlKey modifier mask bit. */
    const val CONTROL: Int = 0x1000 // 4_096

    /**
     * Register the global hotkey. [onPress] fires on the hotkey's press;
     * [onRelease] on its release, both on the Swing event thread. Defaults to
     * Control+Option+L. A second call is a no-op once registered. Off macOS it
     * is a no-op. Returns the registration result as text; any failure is
     * reported as `error: ...` rather than thrown.
     */
    fun register(
        onPress: () -> Unit,
        onRelease: () -> Unit,
        keyCode: Int = KEY_L,
        modifiers: Int = CONTROL or OPTION, // Control+Option
    ): String = runCatching {
        // The platform check comes before Native.load, so the Carbon library is only loaded on
        // macOS.
        if (!DesktopPaths.isMac) return@runCatching "skipped (not macOS)"
        // hotKeyRef is set only after a successful registration, so a failed attempt does not
        // block a later call.
        if (hotKeyRef != null) return@runCatching "already registered"

        val c = Native.load("Carbon", Carbon::class.java)
        // Kept so unregister can reach UnregisterEventHotKey.
        carbon = c
        val eventTypes = 2 // pressed + released
        // A handler left by an earlier call (unregistered, or its hotkey refused) is removed first,
        // so no installed handler outlives the reference that keeps its callback alive.
        handlerRef?.let { c.RemoveEventHandler(it) }
        handlerRef = null
        val handler = MacHotKeyEventHandler(c, onPress, onRelease)
        this@MacHotKey.handler = handler

        // toArray allocates the specs as one contiguous native block, which is the list form
        // InstallEventHandler reads.
        val specs =
            EventTypeSpec().toArray(eventTypes) as Array<EventTypeSpec>
        specs[0].eventClass = CLASS_KEYBOARD
        specs[0].eventKind = HOTKEY_PRESSED
        specs[1].eventClass = CLASS_KEYBOARD
        specs[1].eventKind = HOTKEY_RELEASED
        // Field values set after toArray stay in the Java objects until write() copies them to
        // native memory.
        specs.forEach { it.write() }

        val installed = PointerByReference()
        val installStatus = c.InstallEventHandler(
            c.GetEventDispatcherTarget(), handler, eventTypes, specs, null, installed,
        )
        if (installStatus == 0) handlerRef = installed.value

        // ByValue because RegisterEventHotKey takes the hotkey id struct by value.
        val hotKeyId = EventHotKeyID.ByValue().apply {
            signature = 0x53455131 // 'SEQ1' as a UInt32
            id = 1
        }
        val ref = PointerByReference()
        val regStatus = c.RegisterEventHotKey(
            keyCode, modifiers, hotKeyId, c.GetEventDispatcherTarget(), 0, ref,
        )
        // A non-zero status leaves hotKeyRef null, so unregister stays a no-op. The status is
        // returned as text rather than thrown.
        if (regStatus == 0) hotKeyRef = ref.value
        "install=$installStatus register=$regStatus"
    }.getOrElse { "error: $it" }

    /**
     * Release the registered global hotkey. Idempotent — a second call is a
     * no-op (registration already cleared). Off macOS (no registration was
     * ever made) it is a no-op.
     */
    fun unregister() {
        val ref = hotKeyRef ?: return
        runCatching { carbon?.UnregisterEventHotKey(ref) }
        // Cleared even if the native call throws, so a second unregister returns early.
        hotKeyRef = null
    }

    // ── JNA bridge (Carbon Event Manager) ─────────────────────────────────────

    internal interface Carbon : Library {
        fun GetEventDispatcherTarget(): Pointer
        fun InstallEventHandler(
            target: Pointer,
            handler: Handler,
            numTypes: Int,
            list: Array<EventTypeSpec>,
            userData: Pointer?,
            outRef: PointerByReference?,
        ): Int

        fun RegisterEventHotKey(
            keyCode: Int,
            modifiers: Int,
            id: EventHotKeyID.ByValue,
            target: Pointer,
            options: Int,
            out: PointerByReference,
        ): Int

        // Given a keyboard-class EventRef, returns the specific kind
        // (hotkey pressed vs released).
        fun GetEventKind(event: Pointer): Int

        fun UnregisterEventHotKey(ref: Pointer): Int

        fun RemoveEventHandler(ref: Pointer): Int
    }

    interface Handler : Callback {
        fun callback(callRef: Pointer?, event: Pointer?, userData: Pointer?): Int
    }

    /**
     * Field order sets the native layout: two 32-bit ints in this sequence.
     */
    @Structure.FieldOrder("eventClass", "eventKind")
    open class EventTypeSpec : Structure() {
        @JvmField
        var eventClass: Int = 0
        @JvmField
        var eventKind: Int = 0
    }

    @Structure.FieldOrder("signature", "id")
    open class EventHotKeyID : Structure() {
        @JvmField
        var signature: Int = 0
        @JvmField
        var id: Int = 0

        class ByValue : EventHotKeyID(), Structure.ByValue
    }

    private var carbon: Carbon? = null

    // Held on a property so the JNA callback can't be GC'd while the event
    // handler is still registered.
    private var handler: Handler? = null

    // The installed event handler, kept so a later register can remove it.
    private var handlerRef: Pointer? = null

    // Carbon registration handle, kept so the hotkey can be unregistered.
    private var hotKeyRef: Pointer? = null

    // Whether the hotkey is currently held; read and written on the Swing
    // event thread.
    @Volatile
    internal var held: Boolean = false

    private const val CLASS_KEYBOARD =
        0x6b657962 // 'keyb' as a UInt32
    internal const val HOTKEY_PRESSED = 5
    internal const val HOTKEY_RELEASED = 6
}
