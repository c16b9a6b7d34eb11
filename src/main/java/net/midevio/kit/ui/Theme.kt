/*
 * Wraps content in a dark Material 3 theme whose colour scheme is built from Seq1 tokens and whose
 * typography is seq1Typography.
 */
package net.midevio.kit.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Shorthand for the generated colour tokens. */
internal val T = Seq1Tokens.Colour.Seq1

/**
 * Muted roles take Seq1.display at reduced alpha: 0.4 for onSurfaceVariant, and 0.1 and 0.08 for
 * the two outlines.
 */
private val scheme = darkColorScheme(
    primary = Seq1.teal, onPrimary = Seq1.stone900,
    secondary = Seq1.display, onSecondary = Seq1.stone900,
    background = Seq1.stone900, onBackground = Seq1.display,
    surface = Seq1.stone900, onSurface = Seq1.display,
    surfaceVariant = Seq1.stone800, onSurfaceVariant = Seq1.display(0.4f),
    error = Seq1.red400, onError = Seq1.stone900,
    outline = Seq1.display(0.1f), outlineVariant = Seq1.display(0.08f),
)

@Composable
fun Seq1Theme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = scheme, typography = seq1Typography, content = content)
