package net.midevio.kit.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Camera access and barcode decoding for the scan kit.
 */
interface ScanCamera {
    /** Current camera authorisation. */
    fun access(): CameraAccess

    /** Ask for camera permission. */
    fun requestAccess(onResult: (CameraAccess) -> Unit)

    /**
     * Draw the live preview and decode. Decoded payloads are reported through
     * [onCode]; callers are expected to filter them, e.g. with [ScanGate].
     */
    @Composable
    fun Preview(
        modifier: Modifier,
        running: Boolean,
        torch: Boolean,
        onTorchChanged: (Boolean) -> Unit,
        onCode: (String) -> Unit,
        onError: (String) -> Unit,
    )
}

/** The camera authorisation a [ScanCamera] reports. */
enum class CameraAccess { GRANTED, DENIED, UNDECIDED, UNAVAILABLE }
