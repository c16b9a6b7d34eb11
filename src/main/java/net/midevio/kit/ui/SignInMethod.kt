package net.midevio.kit.ui

import androidx.compose.runtime.Composable

// `SignInMethod` — the adapter contract. A method supplies only:
//   - `note`  : the guidance line shown for the method
//   - `Panel` : its own entry UI, given the `onChange` sink it reports through
interface SignInMethod {
    /**
     * This is a plain property, not a composable, so it can be read outside composition.
     */
    val note: String

    // `onChange(reason)` is called whenever the method's state changes.
    @Composable
    fun Panel(onChange: (reason: String?) -> Unit)
}
