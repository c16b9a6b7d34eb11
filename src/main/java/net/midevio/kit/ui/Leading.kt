/*
 * Re-exposes each line-height token from Seq1Tokens.Text.Line as a TextUnit property, for passing
 * straight to lineHeight.
 */
package net.midevio.kit.ui

import androidx.compose.ui.unit.TextUnit

/**
 * The line heights ([Seq1Tokens.Text.Line]) as TextUnit, for
 * call sites that pass lineHeight directly.
 */
internal object Leading {
    /**
     * Every getter below reads its field from this group on each access, rather than copying the
     * values once.
     */
    private val line = Seq1Tokens.Text.Line

    val display: TextUnit get() = line.Display
    val heading: TextUnit get() = line.Heading
    val reading: TextUnit get() = line.Reading
    val title: TextUnit get() = line.Title
    val body: TextUnit get() = line.Body
    val subtitle: TextUnit get() = line.Subtitle
    val note: TextUnit get() = line.Note
    val key: TextUnit get() = line.Key
    val value: TextUnit get() = line.Value
    val meta: TextUnit get() = line.Meta
    val label: TextUnit get() = line.Label
}
