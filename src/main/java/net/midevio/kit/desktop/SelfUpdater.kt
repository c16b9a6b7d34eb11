/*
 * Exposes update state as a StateFlow, a suspending check, and restart through a caller-supplied
 * exit callback.
 */
package net.midevio.kit.desktop

import kotlinx.coroutines.flow.StateFlow

interface SelfUpdater {
    val state: StateFlow<MacUpdater.State>
    suspend fun checkNow()
    fun restartNow(exit: () -> Unit)
    fun applyStagedForTest()
}
