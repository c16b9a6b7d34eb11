package net.midevio.kit.core

object KeyConventions {

    /**
     * Const values are inlined into callers at compile time, so callers see a change only after
     * rebuilding.
     */
    const val VERSION = 2

    /** Hold to dictate, release to stop. A chord is
     *  never text, so it works with a field focused. */
    val DICTATE_HOLD = KeyConvention(
        "dictate-hold",
        "⌘D (hold)", "Ctrl+D (hold)",
        "Dictate · in the message box too",
        "Key down starts dictating where the user is working, key up " +
            "(or letting go of Cmd/Ctrl) stops it. A chord never types, " +
            "so it works with a text field focused. Bare D is never a shortcut.",
    )

    /** Bare K from anywhere outside a text field. */
    val SHORTCUTS_SHEET = KeyConvention(
        "shortcuts-sheet", "K", "K",
        "Search the shortcuts",
        "Bare K outside a text field opens the shortcuts sheet and it " +
            "stays open, with its search box focused: typing dims every " +
            "row that does not match (ShortcutSearch); K again outside " +
            "the box, or Esc, closes it.",
    )

    /** Left / Right move the pane selection from anywhere outside a text field. */
    val PANES = KeyConvention(
        "panes", "← / →", "← / →",
        "Move between panes",
        "Outside a text field (or in an empty message box) Left / Right " +
            "move the keyboard to the previous / next pane.",
    )

    /** Cmd/Ctrl + 1 | 2 | 3: put the keyboard in pane N (from any focus). */
    val PANE_FOCUS = KeyConvention(
        "pane-focus", "⌘1 / 2 / 3", "Ctrl+1 / 2 / 3",
        "Focus a pane",
        "Cmd/Ctrl + 1, 2, 3 put the keyboard in that pane, from any focus.",
    )

    /** Up / Down in a chat pane: move between the message box and the conversation. */
    val CHAT_LEAVE_INPUT = KeyConvention(
        "chat-leave-input", "↑ in the message box", "↑ in the message box",
        "To the messages",
        "Up with the caret on the message box's first line leaves the " +
            "box for the conversation (the pane stays the chat). Up never " +
            "scrolls from inside the box.",
    )

    /**
     * Up / Down outside the box in a chat pane; Down with the newest message on screen goes back
     * to the box.
     */
    val CHAT_SCROLL = KeyConvention(
        "chat-scroll", "↑ / ↓ in the messages", "↑ / ↓ in the messages",
        "Scroll · ↓ at the newest = type",
        "Outside the box in a chat pane Up / Down scroll the " +
            "conversation (Up = older); Down with the newest message on " +
            "screen goes back into the message box.",
    )

    val CHAT_RETURN = KeyConvention(
        "chat-return", "Return in a chat", "Return in a chat",
        "Type a message",
        "Return in a chat pane outside the box puts the caret in the " +
            "message box.",
    )

    /** Esc's ladder in a pane. */
    val ESCAPE = KeyConvention(
        "escape", "Esc", "Esc",
        "Leave a field · close · clear",
        "Esc, in order: leaves the text field; else closes what is open " +
            "(sheet, menu, overlay); else the app's own clear (Studio: " +
            "the selected device, Sessions: back to one pane).",
    )

    /** The full set, in order. */
    val ALL: List<KeyConvention> = listOf(
        DICTATE_HOLD,
        CHAT_LEAVE_INPUT, CHAT_SCROLL, CHAT_RETURN,
        PANES, PANE_FOCUS,
        ESCAPE, SHORTCUTS_SHEET,
    )

    /**
     * Throws NoSuchElementException for an unknown id; if ids ever repeat, the first in ALL wins.
     */
    fun byId(id: String): KeyConvention = ALL.first { it.id == id }

    /**
     * Identity of the whole convention: a hash over every id, every key,
     * the action and the behaviour of every rule.
     */
    fun fingerprint(): String {
        // Any edit to a rule's text, or to the order of ALL or of the fields, changes the result.
        var h = 1125899906842597L
        // Long arithmetic wraps on overflow without error; each UTF-16 code unit is mixed in on
        // its own.
        fun mix(s: String) { s.forEach { h = 31 * h + it.code } }
        for (c in ALL) {
            for (f in arrayOf(c.id, c.mac, c.other, c.action, c.behaviour)) {
                mix(f)
                mix("\u0000") // field separator, so ("ab"+"c") != ("a"+"bc")
            }
        }
        // Unsigned hex with no zero padding, so the string can be shorter than 16 digits.
        return java.lang.Long.toHexString(h)
    }
}
