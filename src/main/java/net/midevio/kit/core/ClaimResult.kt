/*
 * A claim ends either Linked, wrapping a LinkResult, or Pending, carrying no data.
 */
package net.midevio.kit.core

sealed interface ClaimResult {
    data class Linked(val result: LinkResult) : ClaimResult
    data object Pending : ClaimResult
}
