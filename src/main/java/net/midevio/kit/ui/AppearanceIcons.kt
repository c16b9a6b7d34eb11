/*
 * Builds the theme switcher's glyphs as vector images from path-data strings, each created lazily
 * on first access and then reused from this object. fill turns one path string into a single
 * black-filled path, while stroke turns each given string into its own round-capped stroked path.
 * The filled glasses variant joins the frame string with the tint string, so both render as one
 * filled path. of maps a ThemeMode to its glyph, and only the blue mode depends on selection.
 */
package net.midevio.kit.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * [AppearanceIcons] - the glyphs of the theme switcher, built once (lazy) and shared.
 * Sun and moon are stroked paths; the glasses are filled paths, with the filled variant
 * adding the lens tint to the frame.
 */
object AppearanceIcons {

    private const val GLASSES_FRAME = "M1.2 8.5Q1.2 7.5 2.2 7.5H10.6Q11.6 7.5 11.4 8.5L10.95 13.5Q10.7 16 8.2 16H5Q2.6 16 2.25 13.5Z M22.8 8.5L21.75 13.5Q21.4 16 19 16H15.8Q13.3 16 13.05 13.5L12.6 8.5Q12.4 7.5 13.4 7.5H21.8Q22.8 7.5 22.8 8.5Z M11 8H13V10.4Q12 9.3 11 10.4Z M0.4 7.8H1.6V9.2H0.4Z M22.4 7.8H23.6V9.2H22.4Z M2.9 9.5L3.4 13.2Q3.6 14.75 5.2 14.75H8Q9.6 14.75 9.8 13.2L10.1 9.5Z M21.1 9.5H13.9L14.2 13.2Q14.4 14.75 16 14.75H18.8Q20.4 14.75 20.6 13.2Z M2.97 8.5A.42 .42 0 1 0 2.13 8.5A.42 .42 0 1 0 2.97 8.5Z M4.12 8.5A.42 .42 0 1 0 3.28 8.5A.42 .42 0 1 0 4.12 8.5Z M21.87 8.5A.42 .42 0 1 0 21.03 8.5A.42 .42 0 1 0 21.87 8.5Z M20.72 8.5A.42 .42 0 1 0 19.88 8.5A.42 .42 0 1 0 20.72 8.5Z"

    private const val GLASSES_TINT = "M3.75 10.3H9.25L9 13.1Q8.85 13.95 7.9 13.95H5.3Q4.35 13.95 4.2 13.1Z M20.25 10.3L19.8 13.1Q19.65 13.95 18.7 13.95H16.1Q15.15 13.95 15 13.1L14.75 10.3Z M4.9 13.4L6.3 13.4L8.3 10.8L6.9 10.8Z M15.9 13.4L17.3 13.4L19.3 10.8L17.9 10.8Z"

    /**
     * The whole string becomes one path, so every subpath in it shares the same fill.
     */
    private fun fill(name: String, d: String): ImageVector {
        // The 24 by 24 viewport matches the 24 dp size, so path coordinates map one to one onto
        // dp.
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        b.addPath(pathData = addPathNodes(d), fill = SolidColor(Color.Black))
        return b.build()
    }

    private fun stroke(name: String, vararg paths: String): ImageVector {
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        for (p in paths) {
            // Each string is added as a separate path with identical stroke settings, so no path
            // joins to another.
            b.addPath(
                pathData = addPathNodes(p),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }

    /** The glasses frame only. */
    val glassesOutline: ImageVector by lazy {
        fill(
            "BlueLightGlasses",
            GLASSES_FRAME,
        )
    }

    /** The glasses frame plus the lens tint, as one filled path. */
    val glassesFilled: ImageVector by lazy {
        // The space separator lets both strings parse as one node list, with the frame nodes
        // before the tint nodes.
        fill(
            "BlueLightGlassesFilled",
            "$GLASSES_FRAME $GLASSES_TINT",
        )
    }

    val sun: ImageVector by lazy {
        stroke(
            "AppearanceSun",
            "M12 8a4 4 0 1 0 0 8a4 4 0 1 0 0-8z",
            "M12 2v2", "M12 20v2",
            "m4.93 4.93 1.41 1.41", "m17.66 17.66 1.41 1.41",
            "M2 12h2", "M20 12h2",
            "m6.34 17.66-1.41 1.41", "m19.07 4.93-1.41 1.41",
        )
    }

    val moon: ImageVector by lazy {
        stroke("AppearanceMoon", "M12 3a6 6 0 0 0 9 9 9 9 0 1 1-9-9Z")
    }

    /** The glyph for [mode]; the blue mode shows the filled glasses when [selected]. */
    fun of(mode: ThemeMode, selected: Boolean): ImageVector = when (mode) {
        // This when is an expression over the enum, so it must be exhaustive and a new ThemeMode
        // value will not compile until it gets a branch here.
        ThemeMode.DAY -> sun
        ThemeMode.NIGHT -> moon
        // Only this mode changes glyph with selection; the sun and moon look the same whether
        // selected or not.
        ThemeMode.BLUE -> if (selected) glassesFilled else glassesOutline
    }
}
