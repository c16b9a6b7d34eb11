package net.midevio.kit.ui

/** The console's appearance: day, night or the blue-light night. [wire] is the stored and test-tag value. */
enum class ThemeMode(val wire: String, val label: String) {
    DAY("day", "Day"),
    NIGHT("night", "Night"),
    BLUE("blue", "Blue light");

    companion object {
        /** The mode stored as [wire], or null when unset or unknown. */
        fun fromWire(wire: String?): ThemeMode? = entries.firstOrNull { it.wire == wire }
    }
}
