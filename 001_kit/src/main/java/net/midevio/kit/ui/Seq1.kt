package net.midevio.kit.ui

import androidx.compose.ui.graphics.Color

/**
 * seq1 brand colours.
 *
 * The identity colour is stone greys + a warm display white + one teal.
 */
object Seq1 {
    // Surfaces
    val Stone900 = Color(0xFF1C1917)
    /**
     * The theme's surfaceVariant, one step above the Stone900 background and surface.
     */
    val Stone800 = Color(0xFF292524)
    val Stone700 = Color(0xFF44403C)
    val Stone950 = Color(0xFF0C0A09)
    val LockBg = Color(0xFF1A1015)

    // Warm display white
    val Display = Color(0xFFF0E6C8)

    // Brand teal
    val Teal = Color(0xFF40E0D0)
    val WaveTeal = Color(0xFF2DD4BF)

    /**
     * Keeps the Display hue and replaces only alpha, from 0 (transparent) to 1 (opaque); the theme
     * uses 0.4 for muted text and 0.08–0.10 for outlines.
     */
    fun display(a: Float) = Display.copy(alpha = a)

    /**
     * Tints only Teal; WaveTeal has no alpha helper and needs copy(alpha = …) directly.
     */
    fun teal(a: Float) = Teal.copy(alpha = a)

    // ── Accent palette ──────────────────────────
    val Amber500 = Color(0xFFF59E0B)
    val Amber400 = Color(0xFFFBBF24)
    val Amber300 = Color(0xFFFCD34D)
    val Violet500 = Color(0xFF8B5CF6)
    val Violet400 = Color(0xFFA78BFA)
    val Pink400 = Color(0xFFF472B6)
    val Orange400 = Color(0xFFFB923C)
    val Blue500 = Color(0xFF3B82F6)
    val Indigo400 = Color(0xFF818CF8)
    val Red500 = Color(0xFFEF4444)
    val Red400 = Color(0xFFF87171)
    val Red300 = Color(0xFFFCA5A5)
    val Green400 = Color(0xFF4ADE80)

    // ── Model identity marks ────────────
    // Which model a session runs — Haiku / Sonnet / Opus / Fable.
    val Haiku = Color(0xFF6EE7B7)
    val Sonnet = Color(0xFF7DD3FC)
    val Opus = Color(0xFFC4B5FD)
    val Fable = Color(0xFFFDA4AF)

    /**
     * Lookup is case-insensitive on the exact model id. Unknown / null → no colour.
     * Suffixed variants (e.g. "sonnet[1m]") don't match.
     */
    fun modelColour(model: String?): Color? = when (model?.lowercase()) {
        "haiku" -> Haiku
        "sonnet" -> Sonnet
        "opus" -> Opus
        "fable" -> Fable
        else -> null
    }

    /**
     * Sits apart from the accent block; modelColour never returns it.
     */
    val Green300 = Color(0xFF86EFAC)

    // ── Terminal / agent attach palette ───────────────
    val TermBg         = Color(0xFF1E1E2E)   // session stream background
    val TermText       = Color(0xFFE8DCC4)   // terminal content text
    val TermKeyBar     = Color(0xFF1C1C2E)   // quick-key toolbar chip background
    val TermComposer   = Color(0xFF1A1A2E)   // command-line composer pill
    val Lilac          = Color(0xFFCBA6F7)   // agent-row glyph
    val TermError      = Color(0xFFF38BA8)   // terminal error text
}
