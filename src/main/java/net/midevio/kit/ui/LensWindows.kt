/*
 * Wraps the Compose Dialog and Popup windows so that each window's content is drawn inside
 * ConsoleLens with text selection turned off. Each entry point reads consoleColours outside the
 * window and hands that palette to LensRoot. LensRoot then gives the lens and warmth values to
 * ConsoleLens.
 */
package net.midevio.kit.ui

import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

@Composable
fun LensDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    // The palette is read here, in the caller's composition, before the dialog's content lambda
    // runs.
    val palette = consoleColours
    Dialog(onDismissRequest = onDismissRequest, properties = properties) {
        LensRoot(palette, content)
    }
}

@Composable
fun LensPopup(
    alignment: Alignment = Alignment.TopStart,
    offset: IntOffset = IntOffset(0, 0),
    onDismissRequest: (() -> Unit)? = null,
    properties: PopupProperties = PopupProperties(),
    content: @Composable () -> Unit,
) {
    val palette = consoleColours
    Popup(
        alignment = alignment,
        offset = offset,
        onDismissRequest = onDismissRequest,
        properties = properties,
    ) {
        LensRoot(palette, content)
    }
}

/**
 * In this overload the position provider decides placement, taking the place of alignment and
 * offset.
 */
@Composable
fun LensPopup(
    popupPositionProvider: PopupPositionProvider,
    onDismissRequest: (() -> Unit)? = null,
    properties: PopupProperties = PopupProperties(),
    content: @Composable () -> Unit,
) {
    val palette = consoleColours
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = onDismissRequest,
        properties = properties,
    ) {
        LensRoot(palette, content)
    }
}

/** Wraps a window's content in the console lens, with text selection disabled. */
@Composable
private fun LensRoot(palette: ConsolePalette, content: @Composable () -> Unit) {
    // Lens and warmth are passed as lambdas, so ConsoleLens reads them when it invokes them rather
    // than at this call.
    ConsoleLens({ palette.lens }, Modifier, { palette.warmth }) {
        DisableSelection(content)
    }
}
