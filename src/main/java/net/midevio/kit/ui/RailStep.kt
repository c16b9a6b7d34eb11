package net.midevio.kit.ui

/**
 * One step of a rail: its [title] and [state], with optional [result] text and a
 * [resultTag] that goes with it.
 */
data class RailStep(
    val title: String,
    val state: StepState,
    val result: String = "",
    val resultTag: String = "",
)
