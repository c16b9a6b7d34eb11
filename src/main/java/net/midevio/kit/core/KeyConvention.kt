package net.midevio.kit.core

/**
 * One rule in the shared keyboard convention. [mac] is the key name
 * shown on Mac keyboards, [other] is the key name everywhere else,
 * [action] is what it does, and [behaviour] is the fine print (what it
 * deliberately does NOT do, the focus rules).
 */
data class KeyConvention(
    val id: String,
    val mac: String,
    val other: String,
    val action: String,
    val behaviour: String,
) {
    /**
     * True gives the Mac key name; false gives the name used everywhere else.
     */
    fun keys(mac: Boolean): String = if (mac) this.mac else other
}
