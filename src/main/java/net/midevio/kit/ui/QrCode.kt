package net.midevio.kit.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * A QR code of [text] on a rounded, padded face, drawn from an M-level matrix by
 * [qrMatrix]. The matrix is only rebuilt when the text changes.
 */
@Composable
fun QrCode(
    text: String,
    modifier: Modifier = Modifier,
    size: Dp = 232.dp,
) {
    val matrix = remember(text) { qrMatrix(text) }

    Box(
        modifier = modifier
            .size(size)
            .background(Seq1Tokens.Colour.Seq1.VintageFace, RoundedCornerShape(Seq1Tokens.Radius.Md))
            .padding(Seq1Tokens.Component.Qr.Pad),
        contentAlignment = Alignment.Center,
    ) {
        // The canvas takes what the padding leaves on both sides, so that padding frames the
        // symbol as its border.
        Canvas(modifier = Modifier.size(size - Seq1Tokens.Component.Qr.Pad * 2)) {
            val count = matrix.size
            // The smaller side sets the module pitch, so the whole symbol fits and stays square: a
            // 200 px canvas over 25 modules gives 8 px cells.
            val cell = minOf(this.size.width, this.size.height) / count
            for (y in 0 until count) {
                for (x in 0 until count) {
                    // Light modules are never drawn; the face background shows through them.
                    if (!matrix.get(x, y)) continue
                    drawRect(
                        color = Seq1Tokens.Colour.Seq1.VintageInk,
                        topLeft = Offset(x * cell, y * cell),
                        // A hair of overdraw closes anti-aliased seams between cells.
                        size = Size(cell + 0.5f, cell + 0.5f),
                    )
                }
            }
        }
    }
}

/** Encodes [text] at error-correction level M. */
fun qrMatrix(text: String): QrMatrix = qrMatrix(text, QrLevel.M)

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
