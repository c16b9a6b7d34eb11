package net.midevio.kit.desktop

import com.sun.jna.Pointer
import javax.swing.SwingUtilities

/** Bridges a Carbon hotkey handler to the Swing EDT via [onPress]/[onRelease]. */
internal class MacHotKeyEventHandler(
    private val carbon: MacHotKey.Carbon,
    private val onPress: () -> Unit,
    private val onRelease: () -> Unit,
) : MacHotKey.Handler {
    /**
     * The event kind is read here, on the callback thread, so the queued block never touches the
     * event pointer. Every path returns 0.
     */
    override fun callback(callRef: Pointer?, event: Pointer?, userData: Pointer?): Int {
        if (event == null) return 0
        val kind = carbon.GetEventKind(event)
        // The held flag is only read and written on the EDT, so presses and releases apply in the
        // order they were queued.
        SwingUtilities.invokeLater {
            when (kind) {
                // Hotkey pressed: a still-held press is released before the new one fires.
                MacHotKey.HOTKEY_PRESSED -> {
                    if (MacHotKey.held) onRelease()
                    MacHotKey.held = true
                    onPress()
                }
                // Hotkey released.
                MacHotKey.HOTKEY_RELEASED -> {
                    if (MacHotKey.held) {
                        MacHotKey.held = false
                        onRelease()
                    }
                }
                else -> {}
            }
        }
        return 0
    }
}
