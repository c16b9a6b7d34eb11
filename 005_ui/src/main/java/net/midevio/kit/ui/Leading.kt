package net.midevio.kit.ui

import androidx.compose.ui.unit.TextUnit

/**
 * The line heights ([Seq1Tokens.Text.Line]) as TextUnit, for
 * call sites that pass lineHeight directly.
 */
internal object Leading {
    private val line = Seq1Tokens.Text.Line

    /**
     * Getters have no backing field, so each access reads the token again instead of a copy taken
     * at init.
     */
    val display: TextUnit get() = line.display
    val heading: TextUnit get() = line.heading
    val reading: TextUnit get() = line.reading
    val title: TextUnit get() = line.title
    val body: TextUnit get() = line.body
    val subtitle: TextUnit get() = line.subtitle
    val note: TextUnit get() = line.note
    val key: TextUnit get() = line.key
    val value: TextUnit get() = line.value
    val meta: TextUnit get() = line.meta
    val label: TextUnit get() = line.label
}
