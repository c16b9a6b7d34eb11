package net.midevio.kit.ui

import androidx.compose.ui.text.TextLayoutResult

/** The laid-out wordmark texts, their positions, overall size and inks. */
class WordmarkLayout(
    val seq1: TextLayoutResult,
    val sessions: TextLayoutResult,
    val seq1X: Float,
    val sessionsX: Float,
    val width: Float,
    val height: Float,
    val seq1Ink: Ink,
    val sessionsInk: Ink,
)
