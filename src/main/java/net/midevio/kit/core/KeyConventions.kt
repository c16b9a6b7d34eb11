package net.midevio.kit.core

/**
 * Keyboard conventions: each action with its Mac chord ([KeyConvention.mac]),
 * its chord on other platforms ([KeyConvention.other]) and what it does.
 * Cmd is the Mac modifier, Ctrl the one elsewhere.
 *
 * A *held* chord is the convention for transient commands, not a bare key: a
 * chord never prints a character, so voice works with a text field in focus.
 *
 * Any change to a wording changes [fingerprint]; [VERSION] names the set.
 */
object KeyConventions {

    /**
     * Names the set as a whole and is not derived from the wordings, so only [fingerprint] moves
     * when a single wording changes.
     */
    const val VERSION: Int = 2

    val DICTATE_HOLD: KeyConvention = KeyConvention(
        id = "dictate-hold",
        mac = "⌘D (hold)",
        other = "Ctrl+D (hold)",
        action = "Dictate · in the message box too",
        behaviour =
            "Key down starts dictating where the user is working, key up (or letting go of " +
                "Cmd/Ctrl) stops it. A chord never types, so it works with a text field focused. " +
                "Bare D is never a shortcut.",
    )

    val SHORTCUTS_SHEET: KeyConvention = KeyConvention(
        id = "shortcuts-sheet",
        mac = "K",
        other = "K",
        action = "Search the shortcuts",
        behaviour =
            "Bare K outside a text field opens the shortcuts sheet and it stays open, with " +
                "its search box focused: typing dims every row that does not match " +
                "(ShortcutSearch); K again outside the box, or Esc, closes it.",
    )

    val PANES: KeyConvention = KeyConvention(
        id = "panes",
        mac = "← / →",
        other = "← / →",
        action = "Move between panes",
        behaviour = "Outside a text field (or in an empty message box) Left / Right move the " +
            "keyboard to the previous / next pane.",
    )

    val PANE_FOCUS: KeyConvention = KeyConvention(
        id = "pane-focus",
        mac = "⌘1 / 2 / 3",
        other = "Ctrl+1 / 2 / 3",
        action = "Focus a pane",
        behaviour = "Cmd/Ctrl + 1, 2, 3 put the keyboard in that pane, from any focus.",
    )

    val CHAT_LEAVE_INPUT: KeyConvention = KeyConvention(
        id = "chat-leave-input",
        mac = "↑ in the message box",
        other = "↑ in the message box",
        action = "To the messages",
        behaviour = "Up with the caret on the message box's first line leaves the box for " +
            "the conversation (the pane stays the chat). Up never scrolls from inside the box.",
    )

    val CHAT_SCROLL: KeyConvention = KeyConvention(
        id = "chat-scroll",
        mac = "↑ / ↓ in the messages",
        other = "↑ / ↓ in the messages",
        action = "Scroll · ↓ at the newest = type",
        behaviour = "Outside the box in a chat pane Up / Down scroll the conversation (Up = " +
            "older); Down with the newest message on screen goes back into the message box.",
    )

    val CHAT_RETURN: KeyConvention = KeyConvention(
        id = "chat-return",
        mac = "Return in a chat",
        other = "Return in a chat",
        action = "Type a message",
        behaviour =
            "Return in a chat pane outside the box puts the caret in the message box.",
    )

    val ESCAPE: KeyConvention = KeyConvention(
        id = "escape",
        mac = "Esc",
        other = "Esc",
        action = "Leave a field · close · clear",
        behaviour = "Esc, in order: leaves the text field; else closes what is open (sheet, " +
            "menu, overlay); else the app's own clear (Studio: the selected device, Sessions: " +
            "back to one pane).",
    )

    /**
     * Order matters: [fingerprint] feeds these in this sequence, so reordering changes the print
     * even with every wording untouched.
     */
    val ALL: List<KeyConvention> = listOf(
        DICTATE_HOLD, CHAT_LEAVE_INPUT, CHAT_SCROLL, CHAT_RETURN,
        PANES, PANE_FOCUS, ESCAPE, SHORTCUTS_SHEET,
    )

    /**
     * Throws NoSuchElementException for an unknown id; if two entries ever shared an id, the
     * earlier one in [ALL] would win.
     */
    fun byId(id: String): KeyConvention = ALL.first { it.id == id }

    /**
     * A 31-based polynomial hash over every field of [ALL] in order, printed as
     * unsigned hex — a fast trip-wire, not a cryptographic guarantee: any edit
     * to a wording changes it.
     */
    fun fingerprint(): String {
        // Long arithmetic wraps silently on overflow, so the hash always stays within 64 bits;
        // changing this seed changes every print.
        var h = 1125899906842597L
        // ch.code is one UTF-16 unit, so a symbol such as ⌘ feeds a single step.
        fun feed(s: String) = s.forEach { ch ->
            h = 31 * h + ch.code
        }
        // Five fields per convention, each followed by a separator: without it, "ab" + "c" and "a"
        // + "bc" would hash alike.
        for (c in ALL) listOf(c.id, c.mac, c.other, c.action, c.behaviour).forEach { field ->
            feed(field)
            feed("\u0000") // field separator, so regrouping changes the print
        }
        // toULong keeps the bits, so a negative h prints as plain hex, not with a minus; leading
        // zeros are dropped, so the print can be shorter than 16 digits.
        return h.toULong().toString(16)
    }
}
