package net.midevio.kit.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.FontHinting
import androidx.compose.ui.text.FontRasterizationSettings
import androidx.compose.ui.text.FontSmoothing
import androidx.compose.ui.text.PlatformParagraphStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.style.TextMotion
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/** JetBrains Mono NL: regular, bold, italic and bold italic faces. */
val mono = FontFamily(
    Font("jetbrainsmono_nl_regular", fontBytes("jetbrainsmono_nl_regular"), FontWeight.Normal),
    Font("jetbrainsmono_nl_bold", fontBytes("jetbrainsmono_nl_bold"), FontWeight.Bold),
    Font("jetbrainsmono_nl_italic", fontBytes("jetbrainsmono_nl_italic"), FontWeight.Normal, FontStyle.Italic),
    Font("jetbrainsmono_nl_bold_italic", fontBytes("jetbrainsmono_nl_bold_italic"), FontWeight.Bold, FontStyle.Italic),
)

/** Inter at three static weights, selected by `FontWeight`. */
val sans = FontFamily(
    Font("inter_regular", fontBytes("inter_regular"), FontWeight.Normal),
    Font("inter_medium", fontBytes("inter_medium"), FontWeight.Medium),
    Font("inter_semibold", fontBytes("inter_semibold"), FontWeight.SemiBold),
)

/** Poppins at per-weight faces plus a semibold italic. */
val poppins = FontFamily(
    Font("poppins_regular", fontBytes("poppins_regular"), FontWeight.Normal),
    Font("poppins_medium", fontBytes("poppins_medium"), FontWeight.Medium),
    Font("poppins_semibold", fontBytes("poppins_semibold"), FontWeight.SemiBold),
    Font("poppins_semibold_italic", fontBytes("poppins_semibold_italic"), FontWeight.SemiBold, FontStyle.Italic),
)

/** The bundled Poppins mark variant, with the same weights as [poppins]. */
val poppinsMark = FontFamily(
    Font("poppins_mark_regular", fontBytes("poppins_mark_regular"), FontWeight.Normal),
    Font("poppins_mark_medium", fontBytes("poppins_mark_medium"), FontWeight.Medium),
    Font("poppins_mark_semibold", fontBytes("poppins_mark_semibold"), FontWeight.SemiBold),
    Font("poppins_mark_semibold_italic", fontBytes("poppins_mark_semibold_italic"), FontWeight.SemiBold, FontStyle.Italic),
)

/** Anti-aliased, unhinted rasterization with subpixel positioning, shared by every Text. */
@OptIn(ExperimentalTextApi::class)
val UniformTextRaster: PlatformTextStyle? = PlatformTextStyle(
    null,
    PlatformParagraphStyle(
        FontRasterizationSettings(
            FontSmoothing.AntiAlias,
            FontHinting.None,
            true,
            false,
        )
    ),
)

/** Text motion applied to every Text; none on this target. */
var UniformTextMotion: TextMotion? = null
    private set

/** On this target the style is used as is. */
@Composable
fun skiaLines(merged: TextStyle, style: TextStyle, explicitLines: Boolean = true): TextStyle = style

/** On this target the modifier is returned unchanged. */
@Composable
fun Modifier.skiaTextWidth(
    text: String,
    style: TextStyle,
    lineWidth: Boolean = true,
    explicitLines: Boolean = true,
    lineBox: Boolean = lineWidth,
): Modifier = this

/** Whether the first glyph is aligned; off on this target. */
var alignsFirstGlyph = false
    private set

/** Builds an image from ARGB pixels, written out as BGRA bytes (unpremultiplied). */
fun argbImageBitmap(argb: IntArray, width: Int, height: Int): ImageBitmap {
    // The array must hold width × height pixels, row by row, at four bytes each.
    val bytes = ByteArray(argb.size * 4)
    for (i in argb.indices) {
        val c = argb[i]
        // The low byte comes first. 0x80FF2010 becomes 0x10, 0x20, 0xFF, 0x80, which is blue,
        // green, red, alpha, matching BGRA_8888.
        bytes[4 * i] = c.toByte()
        bytes[4 * i + 1] = (c shr 8).toByte()
        bytes[4 * i + 2] = (c shr 16).toByte()
        // Alpha is the top byte. After toByte, using ushr rather than shr gives the same result.
        bytes[4 * i + 3] = (c ushr 24).toByte()
    }
    val bitmap = Bitmap()
    // With UNPREMUL the colour channels are kept as given, not scaled by alpha.
    bitmap.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    // installPixels lays the bytes out using the image info allocated on the line before, so the
    // allocation must come first.
    bitmap.installPixels(bytes)
    return bitmap.asComposeImageBitmap()
}

/**
 * Fonts load from the classpath at font/<name>.ttf. The class's own loader is tried before the
 * thread's loader. A missing file fails here, while the font families above are being initialised.
 * The stream is closed after reading.
 */
private fun fontBytes(name: String): ByteArray =
    (FontAnchor::class.java.classLoader ?: Thread.currentThread().contextClassLoader)
        .getResourceAsStream("font/$name.ttf")!!.use { it.readBytes() }
