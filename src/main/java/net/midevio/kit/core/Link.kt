/*
 * Defines a single shared top-level constant, the host proof kind.
 */
package net.midevio.kit.core

const val HOST_PROOF_KIND = 27236
