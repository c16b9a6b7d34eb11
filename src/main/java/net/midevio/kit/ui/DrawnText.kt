package net.midevio.kit.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextLayoutResult

/**
 * Per-text draw cache: layout is Compose state, so replacing it triggers a redraw.
 */
internal class DrawnText {
    /** The latest laid-out text, null until laid out. */
    var layout: TextLayoutResult? by mutableStateOf(null)

    /** The cached glow bitmap and the key it was drawn for. */
    var glowKey: Any? = null
    /**
     * Unlike layout, these are plain fields, so writing them causes no recomposition or redraw.
     */
    var glowImage: ImageBitmap? = null
}
