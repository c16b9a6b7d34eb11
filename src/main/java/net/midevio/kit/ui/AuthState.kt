package net.midevio.kit.ui

/** Sign-in state; [SignedIn] carries the signed-in public key. */
sealed interface AuthState {
    data object SignedOut : AuthState
    /**
     * Equality and hashing compare pubkey only.
     */
    data class SignedIn(val pubkey: String) : AuthState
}
