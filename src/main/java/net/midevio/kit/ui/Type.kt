package net.midevio.kit.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** A mono text style at [size] sp, [weight], letter-spaced by [letterSpacing]. */
fun mono(size: Int, weight: FontWeight = FontWeight.Normal, letterSpacing: TextUnit = TextUnit.Unspecified): TextStyle =
    TextStyle(fontFamily = mono, fontWeight = weight, fontSize = size.sp, letterSpacing = letterSpacing)

/** The text styles of the [LineRole]s, from the role sizes and line heights of [Seq1Tokens]. */
object Type {
    private val role = Seq1Tokens.Text.Role
    val title = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = role.Title, lineHeight = Leading.title)
    val subtitle = TextStyle(fontFamily = sans, fontWeight = FontWeight.Medium, fontSize = role.Subtitle, lineHeight = Leading.subtitle)
    val body = TextStyle(fontFamily = sans, fontSize = role.Body, lineHeight = Leading.body)
    val meta = TextStyle(fontFamily = mono, fontSize = role.Meta, lineHeight = Leading.meta)
    val label = TextStyle(fontFamily = mono, fontWeight = FontWeight.Medium, fontSize = role.Label, lineHeight = Leading.label, letterSpacing = Track.widest)
    val value = TextStyle(fontFamily = mono, fontSize = role.Value, lineHeight = Leading.value)
}

/** Material's type scale in the kit's faces: Poppins for display and headlines, Inter for titles and body, mono for labels. */
val seq1Typography: Typography = Typography().run {
    Typography(
        displayLarge = displayLarge.copy(fontFamily = poppins),
        displayMedium = displayMedium.copy(fontFamily = poppins),
        displaySmall = displaySmall.copy(fontFamily = poppins),
        headlineLarge = headlineLarge.copy(fontFamily = poppins),
        headlineMedium = headlineMedium.copy(fontFamily = poppins),
        headlineSmall = headlineSmall.copy(fontFamily = poppins),
        titleLarge = titleLarge.copy(fontFamily = sans),
        titleMedium = titleMedium.copy(fontFamily = sans),
        titleSmall = titleSmall.copy(fontFamily = sans),
        bodyLarge = bodyLarge.copy(fontFamily = sans),
        bodyMedium = bodyMedium.copy(fontFamily = sans),
        bodySmall = bodySmall.copy(fontFamily = sans),
        labelLarge = labelLarge.copy(fontFamily = mono),
        labelMedium = labelMedium.copy(fontFamily = mono),
        labelSmall = labelSmall.copy(fontFamily = mono),
    )
}
