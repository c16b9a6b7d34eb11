package net.midevio.kit.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** One line of a stack: its text and role, optional colour and style overrides, a line cap that defaults to the
 *  role's, a `reserve` flag, and a tag. */
data class StackLine(
    val text: String,
    val role: LineRole,
    val colour: Color = Color.Unspecified,
    val style: TextStyle? = null,
    val maxLines: Int = role.maxLines,
    val reserve: Boolean = false,
    /** Free-form tag for the line; empty by default. */
    val tag: String = "",
)
