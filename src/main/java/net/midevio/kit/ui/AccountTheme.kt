package net.midevio.kit.ui

/**
 * [AccountTheme] - reconciles the appearance choice (mode and warmth) with the
 * account preference when a session is acquired.
 *
 * Rules:
 *  - a pending mode and/or a pending warmth exists -> PUT it, then clear what was pushed;
 *    a PUT failure KEEPS the pending and returns false so the caller may retry;
 *  - otherwise (nothing pushed) -> GET; an account choice is applied locally, the account
 *    warmth only when the account reports warmth support;
 *  - account None -> upload the local choice.
 *
 * Returns false when the account could not be read or a push failed.
 */
object AccountTheme {

    suspend fun sync(remote: AccountThemeRemote): Boolean {
        // Set once anything is uploaded; a successful upload ends the sync without a GET.
        var pushed = false
        val pending = ConsoleTheme.pending()
        if (pending != null) {
            // A failed PUT leaves the mode pending and skips the warmth push, so the caller can
            // retry both.
            if (!remote.put(pending)) return false
            ConsoleTheme.clearPending(pending)
            pushed = true
        }

        val pendingWarmth = ConsoleTheme.pendingWarmth()
        if (pendingWarmth != null) {
            val mode = ConsoleTheme.choice.value
            // Warmth is only pushed together with a mode. While no mode is chosen, the warmth
            // stays pending.
            if (mode != null) {
                if (!remote.putWarmth(mode, pendingWarmth.value)) return false
                ConsoleTheme.clearPendingWarmth(pendingWarmth)
                pushed = true
            }
        }
        if (pushed) return true

        // A null answer is a read failure and reports false. Answer.None is a normal result.
        when (val account = remote.get() ?: return false) {
            is AccountThemeRemote.Answer.Chosen -> {
                if (ConsoleTheme.choice.value != account.mode) ConsoleTheme.applyAccount(account.mode)
                // Without warmth support the account warmth is ignored. With support, a null
                // account warmth is applied too if it differs locally.
                if (account.warmthSupported && ConsoleTheme.warmth.value != account.warmth) {
                    ConsoleTheme.applyAccountWarmth(account.warmth)
                }
            }
            AccountThemeRemote.Answer.None -> {
                // No local choice means there is nothing to upload, and that counts as success.
                val mode = ConsoleTheme.choice.value ?: return true
                return remote.putWarmth(mode, ConsoleTheme.warmth.value)
            }
        }
        return true
    }
}
