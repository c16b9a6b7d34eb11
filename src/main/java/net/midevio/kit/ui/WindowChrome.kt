package net.midevio.kit.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The host window's own chrome, as far as content needs it: the area that drags the window. */
interface WindowChrome {
    fun dragArea(): Modifier

    companion object {
        /** The OS draws the title bar: nothing in the content drags the window. */
        val None: WindowChrome = object : WindowChrome {
            override fun dragArea(): Modifier = Modifier
        }
    }
}

val LocalWindowChrome = staticCompositionLocalOf { WindowChrome.None }

/** The room the title bar's controls take at the leading edge of the content. */
data class TitleBarInsets(val leading: Dp)

val LocalTitleBarInsets = staticCompositionLocalOf { TitleBarInsets(0.dp) }
