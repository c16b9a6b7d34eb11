package net.midevio.kit.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

// One fixed dark palette; every colour not set here keeps M3's dark default.
private val scheme = darkColorScheme(
    primary = Seq1.Teal,
    onPrimary = Seq1.Stone900,
    secondary = Seq1.Display,
    onSecondary = Seq1.Stone900,
    background = Seq1.Stone900,
    onBackground = Seq1.Display,
    surface = Seq1.Stone900,
    onSurface = Seq1.Display,
    surfaceVariant = Seq1.Stone800,
    onSurfaceVariant = Seq1.display(0.4f),
    error = Seq1.Red400,
    onError = Seq1.Stone900,
    outline = Seq1.display(0.10f),
    outlineVariant = Seq1.display(0.08f),
)

/** Wraps [content] in the seq1 colour scheme and typography. */
@Composable
fun Seq1Theme(content: @Composable () -> Unit) {
    // The scheme is built once at file level, so every call hands Material the same instance; its
    // translucent onSurfaceVariant and outlines blend over whichever Stone surface lies beneath.
    MaterialTheme(colorScheme = scheme, typography = Seq1Typography, content = content)
}
