@file:JvmName("LinkRecordsKt")

package net.midevio.kit.core

/** Kind of the host proof record. */
const val HOST_PROOF_KIND = 27236
