package net.midevio.kit.desktop

import java.awt.event.MouseEvent

/**
 * The gestures a unified title bar hands on to its window: a drag or a double-click.
 */
interface WindowDragActions {
    /**
     * Move the window. [press] is the AWT event that started it. AWT never delivers the
     * matching RELEASE once the drag has been handed off to the OS, so implementations
     * re-dispatch it - see [UnifiedChrome.drag].
     */
    fun drag(press: MouseEvent?)

    /** The title bar's double-click - zoom or minimise, whatever the platform owes it. */
    fun doubleClick()
}
