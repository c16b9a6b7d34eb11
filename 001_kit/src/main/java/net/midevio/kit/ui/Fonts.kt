package net.midevio.kit.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/** JetBrains Mono (NL). */
val Mono: FontFamily = FontFamily(
    Font("jetbrainsmono_nl_regular", fontBytes("jetbrainsmono_nl_regular"), FontWeight.Normal),
    Font("jetbrainsmono_nl_bold", fontBytes("jetbrainsmono_nl_bold"), FontWeight.Bold),
    Font(
        "jetbrainsmono_nl_italic",
        fontBytes("jetbrainsmono_nl_italic"),
        FontWeight.Normal,
        FontStyle.Italic,
    ),
    Font(
        "jetbrainsmono_nl_bold_italic",
        fontBytes("jetbrainsmono_nl_bold_italic"),
        FontWeight.Bold,
        FontStyle.Italic,
    ),
)

/** Poppins. */
val Poppins: FontFamily = FontFamily(
    Font("poppins_regular", fontBytes("poppins_regular"), FontWeight.Normal),
    Font("poppins_medium", fontBytes("poppins_medium"), FontWeight.Medium),
    Font("poppins_semibold", fontBytes("poppins_semibold"), FontWeight.SemiBold),
    Font(
        "poppins_semibold_italic",
        fontBytes("poppins_semibold_italic"),
        FontWeight.SemiBold,
        FontStyle.Italic,
    ),
)

/** Читает ttf из classpath. */
private fun fontBytes(name: String): ByteArray {
    // classLoader is null for bootstrap-loaded classes, so the thread context loader is used then.
    val cl = FontAnchor::class.java.classLoader ?: Thread.currentThread().contextClassLoader
    // Reads font/<name>.ttf; a missing file throws NullPointerException on first access to these
    // top-level families, and use closes the stream.
    return cl.getResourceAsStream("font/$name.ttf")!!.use { it.readBytes() }
}
