package net.midevio.kit.desktop

/** One release as described by an appcast. */
data class AppcastItem(
    /** Human version, e.g. "2.2.1" (sparkle:shortVersionString). */
    val version: String,
    /** Bundle/build version (sparkle:version). */
    val bundleVersion: String,
    /** URL of the enclosure. */
    val url: String,
    /** Byte length of the enclosure, -1 if unknown. */
    val length: Long,
    /** Signature of the enclosure (sparkle:edSignature). */
    val edSignature: String,
    /** SHA-256 of the enclosure (seq1:sha256). */
    val sha256: String?,
    /** Minimum system version required (sparkle:minimumSystemVersion). */
    val minimumSystemVersion: String?,
)
