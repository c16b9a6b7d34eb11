/*
 * Converts byte arrays to and from lowercase hex, two digits per byte.
 */
package net.midevio.kit.core

/**
 * Masking with 0xff maps negative bytes to 0..255, so -1 becomes "ff".
 */
internal fun ByteArray.toHex(): String = joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

internal fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "odd hex length" }
    // A non-hex pair makes toInt(16) throw NumberFormatException.
    return ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
