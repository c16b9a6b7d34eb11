package net.midevio.kit.ui

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

fun qrMatrix(text: String, level: QrLevel): QrMatrix {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to
            if (level == QrLevel.H) ErrorCorrectionLevel.H else ErrorCorrectionLevel.M,
        // No quiet zone here: Compose draws the face's own padding as the border.
        EncodeHintType.MARGIN to 0,
    )
    // With width and height 0, the bit matrix comes back at one bit per module.
    val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
    val size = bits.width
    // Row-major fill: at size 21, cell 44 is x 2, y 2.
    val grid = BooleanArray(size * size) { cell -> bits.get(cell % size, cell / size) }
    return QrMatrix(size, grid)
}
