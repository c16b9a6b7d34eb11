package net.midevio.kit.ui

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import kotlin.jvm.internal.Ref

/** Suspends until the first pointer is released, recording whether the up event
 * landed (true) or the pointer was cancelled/moved outside (false). */
internal suspend fun AwaitPointerEventScope.holdUntilUp(tapped: Ref.BooleanRef) {
    // Written through the Ref because the caller's timeout wrapper returns only Unit or null.
    tapped.element = waitForUpOrCancellation() != null
}
