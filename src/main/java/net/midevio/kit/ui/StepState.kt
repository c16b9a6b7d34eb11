package net.midevio.kit.ui

/** State of a step: not started, in flight, done, or failed. */
enum class StepState { Pending, Active, Done, Failed }
