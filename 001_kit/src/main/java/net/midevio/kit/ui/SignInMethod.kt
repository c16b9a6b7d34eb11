package net.midevio.kit.ui

import androidx.compose.runtime.Composable

/**
 * A sign-in method as a self-rendering panel; the sign-in screen renders only [SignInMethod.Panel]
 * and stays unaware of which kind of method it is.
 */
interface SignInMethod {
    /** The method-specific fields + its submit button(s), submitting a bearer token upward. */
    @Composable fun Panel(onSubmit: (bearerToken: String) -> Unit)

    /** One-line note for this method. */
    val note: String
}
