/*
 * One inline text span with bold, italic, code and link styling.
 */
package net.midevio.kit.core

data class MdRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val link: String? = null,
)
