/*
 * Holds the kit's UI design values as immutable constants in one nested object tree. The tree
 * covers colour palettes, per-palette float levels, font file names, type sizes and line heights,
 * spacing, radii, strokes, component sizes, motion timings and easings, and a colour lens. Nothing
 * here computes at run time except two things: the byKey maps, each built once from the values
 * above it, and the Lens matrix getter, which builds a new array on every read. Callers read
 * values directly, as in Seq1Tokens.Space.S4, or look one up by string through a palette's byKey,
 * which returns null for an unknown key. Each nested object compiles to its own JVM class, so its
 * values are set up the first time that object is touched, not when Seq1Tokens loads.
 */
package net.midevio.kit.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Seq-1 design tokens for Kotlin.
 */
object Seq1Tokens {
    /** Token schema version. */
    const val VERSION: Int = 1

    /** SHA-256 of the token source. */
    const val SOURCE_SHA256: String = "a976953e87f0bcc6c63006880b744ddb2e7066d90ca5347d6800e1a123a67f48"

    /**
     * Every colour below is a Compose Color built from a 0xAARRGGBB literal, so the top byte is
     * alpha and 0xFF means fully opaque. Each palette object pairs its named properties with a
     * byKey map from a lower snake_case string to the same Color, so a colour can be chosen from a
     * string.
     */
    object Colour {
        /**
         * Seq1 is a flat palette of 38 colours with 38 byKey entries, one per property. No other
         * palette here shares its key set.
         */
        object Seq1 {
            val Stone900 = Color(0xFF1C1917)
            val Stone800 = Color(0xFF292524)
            val Stone700 = Color(0xFF44403C)
            /**
             * Stone950 comes after Stone700 here and in byKey, so iterating the map does not visit
             * the stones in numeric order.
             */
            val Stone950 = Color(0xFF0C0A09)
            val LockBg = Color(0xFF1A1015)
            val Display = Color(0xFFF0E6C8)
            val Teal = Color(0xFF40E0D0)
            val WaveTeal = Color(0xFF2DD4BF)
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
            val Green300 = Color(0xFF86EFAC)
            /**
             * Haiku, Sonnet, Opus and Fable hold the same ARGB values as Studio.Night's ModelHaiku
             * to ModelFable. They are separate literals, so editing one set leaves the other
             * unchanged.
             */
            val Haiku = Color(0xFF6EE7B7)
            val Sonnet = Color(0xFF7DD3FC)
            val Opus = Color(0xFFC4B5FD)
            val Fable = Color(0xFFFDA4AF)
            val TermBg = Color(0xFF1E1E2E)
            val TermText = Color(0xFFE8DCC4)
            val TermKeyBar = Color(0xFF1C1C2E)
            val TermComposer = Color(0xFF1A1A2E)
            val Lilac = Color(0xFFCBA6F7)
            val TermError = Color(0xFFF38BA8)
            val VintageFace = Color(0xFFE8E3C7)
            val VintageInk = Color(0xFF1A1A1A)
            val SessionsMuted = Color(0xFFA89885)
            /**
             * WordmarkGlow uses Display's RGB with alpha byte 0x99 (153 of 255, about 60%).
             * HeaderGlow uses 0x66 (102 of 255, 40%) over the same RGB, so the two differ only in
             * opacity.
             */
            val WordmarkGlow = Color(0x99F0E6C8)
            val HeaderGlow = Color(0x66F0E6C8)
            val LockFail = Color(0xFF4287F5)
            /**
             * mapOf keeps entries in the order written, so iterating walks the colours top to
             * bottom. A get on an unlisted key returns null rather than a fallback, and a key
             * written twice would keep only its last value. Object properties initialise in
             * declaration order, so this map must stay below every value it names.
             */
            val byKey = mapOf(
                "stone900" to Stone900,
                "stone800" to Stone800,
                "stone700" to Stone700,
                "stone950" to Stone950,
                "lock_bg" to LockBg,
                "display" to Display,
                "teal" to Teal,
                "wave_teal" to WaveTeal,
                "amber500" to Amber500,
                "amber400" to Amber400,
                "amber300" to Amber300,
                "violet500" to Violet500,
                "violet400" to Violet400,
                "pink400" to Pink400,
                "orange400" to Orange400,
                "blue500" to Blue500,
                "indigo400" to Indigo400,
                "red500" to Red500,
                "red400" to Red400,
                "red300" to Red300,
                "green400" to Green400,
                "green300" to Green300,
                "haiku" to Haiku,
                "sonnet" to Sonnet,
                "opus" to Opus,
                "fable" to Fable,
                "term_bg" to TermBg,
                "term_text" to TermText,
                "term_key_bar" to TermKeyBar,
                "term_composer" to TermComposer,
                "lilac" to Lilac,
                "term_error" to TermError,
                "vintage_face" to VintageFace,
                "vintage_ink" to VintageInk,
                "sessions_muted" to SessionsMuted,
                "wordmark_glow" to WordmarkGlow,
                "header_glow" to HeaderGlow,
                "lock_fail" to LockFail,
            )
        }
        /**
         * Studio holds four palettes: Night, Bluelight, Day and BluelightSource. All four declare
         * the same 56 property names in the same order and expose them under the same 56 byKey
         * strings, so a key valid for one palette reads the matching colour from any other. Adding
         * a colour to only some palettes breaks that match, and a lookup on a palette that lacks
         * the key returns null.
         */
        object Studio {
            /**
             * In Night, Accent and AccentText are the same colour. Day splits them into a fill
             * (0xFF0091A3) and a darker text colour (0xFF00707D), so using Accent for text looks
             * right here but not in Day.
             */
            object Night {
                val Page = Color(0xFF0F1012)
                val Page2 = Color(0xFF0B0C0D)
                val Panel = Color(0xFF16181B)
                val Panel2 = Color(0xFF1B1D21)
                val Well = Color(0xFF0E0F11)
                /**
                 * Ink's literal is repeated, not referenced, in Border, TextMuted, TextMuted2,
                 * TextDim and Waveform below, and every Studio palette does the same with its own
                 * Ink. Changing Ink therefore means editing those five as well.
                 */
                val Ink = Color(0xFFECE8DE)
                val Accent = Color(0xFF40E0D0)
                val AccentText = Color(0xFF40E0D0)
                val AmberText = Color(0xFFFBBF24)
                val AccentInk = Color(0xFF0B0D10)
                val Red = Color(0xFFF87171)
                val Amber = Color(0xFFFBBF24)
                val Green = Color(0xFF4ADE80)
                val Rim0 = Color(0xFF5C626A)
                val Rim1 = Color(0xFF363A40)
                val Rim2 = Color(0xFF202226)
                val Rim3 = Color(0xFF2C3035)
                val Rim4 = Color(0xFF4A5058)
                val RimSoft1 = Color(0xFF2A2D32)
                val RimSoft2 = Color(0xFF3A3E44)
                val Cap0 = Color(0xFF25282C)
                val Cap1 = Color(0xFF1C1E22)
                val Cap2 = Color(0xFF17191C)
                val HairEdge = Color(0xFF3A3F45)
                val HairMid = Color(0xFF6A717A)
                val Shadow = Color(0xFF000000)
                /**
                 * Alpha byte 0x8C is 140 of 255, about 55%, so what lies beneath stays partly
                 * visible. Bluelight and BluelightSource use the same alpha, while Day uses 0x99.
                 */
                val Scrim = Color(0x8C050607)
                val ToastBg = Color(0xFF1E2024)
                val ToastInk = Color(0xFFECE8DE)
                val StatusContacting = Color(0xFFFCD34D)
                val StatusConnected = Color(0xFF86EFAC)
                val StatusError = Color(0xFFFCA5A5)
                /**
                 * Alpha byte 0xF2 is 242 of 255, about 95%. Day's BannerFill is fully opaque
                 * instead.
                 */
                val BannerFill = Color(0xF2140A02)
                val BannerText = Color(0xFFFBBF24)
                /**
                 * copy(alpha = 0.09f) keeps Ink's RGB and replaces only its alpha, giving a 9%
                 * tint of the ink. TextMuted, TextMuted2, TextDim and Waveform follow the same
                 * pattern at 0.60, 0.55, 0.40 and 0.38, so their strength falls in that order.
                 */
                val Border = Color(0xFFECE8DE).copy(alpha = 0.09f)
                val SurfaceRaised = Color(0xFF22252A)
                val TextMuted = Color(0xFFECE8DE).copy(alpha = 0.60f)
                val TextMuted2 = Color(0xFFECE8DE).copy(alpha = 0.55f)
                val TextDim = Color(0xFFECE8DE).copy(alpha = 0.40f)
                val AmberIcon = Color(0xFFFBBF24)
                val Orange = Color(0xFFF97316)
                val RockerRed = Color(0xFF8A2020)
                val RockerOff = Color(0xFF333333)
                val MidiIn = Color(0xFF50DC64)
                val MidiOut = Color(0xFFDC5050)
                val MidiBoth = Color(0xFFDC9050)
                val LampIdle = Color(0xFF444444)
                val LampOff = Color(0xFF2E2B2C)
                val Notes = Color(0xFFC4D2FF)
                val Waveform = Color(0xFFECE8DE).copy(alpha = 0.38f)
                val ClipBase = Color(0xFF16181B)
                val ClipEdgeBase = Color(0xFF2A2D31)
                val ModelHaiku = Color(0xFF6EE7B7)
                val ModelSonnet = Color(0xFF7DD3FC)
                val ModelOpus = Color(0xFFC4B5FD)
                val ModelFable = Color(0xFFFDA4AF)
                /**
                 * This key list must stay identical across Night, Bluelight, Day and
                 * BluelightSource. When adding a colour, add its key to all four maps.
                 */
                val byKey = mapOf(
                    "page" to Page,
                    "page2" to Page2,
                    "panel" to Panel,
                    "panel2" to Panel2,
                    "well" to Well,
                    "ink" to Ink,
                    "accent" to Accent,
                    "accent_text" to AccentText,
                    "amber_text" to AmberText,
                    "accent_ink" to AccentInk,
                    "red" to Red,
                    "amber" to Amber,
                    "green" to Green,
                    "rim0" to Rim0,
                    "rim1" to Rim1,
                    "rim2" to Rim2,
                    "rim3" to Rim3,
                    "rim4" to Rim4,
                    "rim_soft1" to RimSoft1,
                    "rim_soft2" to RimSoft2,
                    "cap0" to Cap0,
                    "cap1" to Cap1,
                    "cap2" to Cap2,
                    "hair_edge" to HairEdge,
                    "hair_mid" to HairMid,
                    "shadow" to Shadow,
                    "scrim" to Scrim,
                    "toast_bg" to ToastBg,
                    "toast_ink" to ToastInk,
                    "status_contacting" to StatusContacting,
                    "status_connected" to StatusConnected,
                    "status_error" to StatusError,
                    "banner_fill" to BannerFill,
                    "banner_text" to BannerText,
                    "border" to Border,
                    "surface_raised" to SurfaceRaised,
                    "text_muted" to TextMuted,
                    "text_muted2" to TextMuted2,
                    "text_dim" to TextDim,
                    "amber_icon" to AmberIcon,
                    "orange" to Orange,
                    "rocker_red" to RockerRed,
                    "rocker_off" to RockerOff,
                    "midi_in" to MidiIn,
                    "midi_out" to MidiOut,
                    "midi_both" to MidiBoth,
                    "lamp_idle" to LampIdle,
                    "lamp_off" to LampOff,
                    "notes" to Notes,
                    "waveform" to Waveform,
                    "clip_base" to ClipBase,
                    "clip_edge_base" to ClipEdgeBase,
                    "model_haiku" to ModelHaiku,
                    "model_sonnet" to ModelSonnet,
                    "model_opus" to ModelOpus,
                    "model_fable" to ModelFable,
                )
            }
            /**
             * Every Bluelight colour has a blue byte of 0x00, including Shadow and the partly
             * transparent Scrim and BannerFill. New entries keep the pattern only if their low
             * byte is 00. Lens.Bluelight.Blue below is also 0.0f.
             */
            object Bluelight {
                val Page = Color(0xFF100500)
                val Page2 = Color(0xFF0C0400)
                val Panel = Color(0xFF170700)
                val Panel2 = Color(0xFF1C0900)
                val Well = Color(0xFF0F0400)
                /**
                 * As in Night, this Ink literal (0xFFE94600) is repeated in Border, TextMuted,
                 * TextMuted2, TextDim and Waveform.
                 */
                val Ink = Color(0xFFE94600)
                val Accent = Color(0xFF973C00)
                val AccentText = Color(0xFFE44800)
                val AmberText = Color(0xFFE54200)
                val AccentInk = Color(0xFF0C0400)
                val Red = Color(0xFFAE2800)
                val Amber = Color(0xFFD23A00)
                val Green = Color(0xFF973B00)
                val Rim0 = Color(0xFF601D00)
                val Rim1 = Color(0xFF391100)
                val Rim2 = Color(0xFF210A00)
                val Rim3 = Color(0xFF2E0E00)
                val Rim4 = Color(0xFF4E1800)
                val RimSoft1 = Color(0xFF2C0D00)
                val RimSoft2 = Color(0xFF3D1300)
                val Cap0 = Color(0xFF270C00)
                val Cap1 = Color(0xFF1D0900)
                val Cap2 = Color(0xFF180700)
                val HairEdge = Color(0xFF3D1300)
                val HairMid = Color(0xFF6E2200)
                val Shadow = Color(0xFF000000)
                val Scrim = Color(0x8C060200)
                val ToastBg = Color(0xFF1F0A00)
                val ToastInk = Color(0xFFE94600)
                val StatusContacting = Color(0xFFE54200)
                val StatusConnected = Color(0xFFE34800)
                val StatusError = Color(0xFFE64100)
                val BannerFill = Color(0xF20E0300)
                val BannerText = Color(0xFFE54200)
                val Border = Color(0xFFE94600).copy(alpha = 0.09f)
                val SurfaceRaised = Color(0xFF240B00)
                val TextMuted = Color(0xFFE94600).copy(alpha = 0.60f)
                val TextMuted2 = Color(0xFFE94600).copy(alpha = 0.55f)
                val TextDim = Color(0xFFE94600).copy(alpha = 0.40f)
                val AmberIcon = Color(0xFFE54200)
                val Orange = Color(0xFFAA2700)
                val RockerRed = Color(0xFF500E00)
                val RockerOff = Color(0xFF330F00)
                val MidiIn = Color(0xFF973A00)
                val MidiOut = Color(0xFF8F1E00)
                val MidiBoth = Color(0xFFAF2E00)
                val LampIdle = Color(0xFF441400)
                val LampOff = Color(0xFF2C0D00)
                val Notes = Color(0xFFE54500)
                val Waveform = Color(0xFFE94600).copy(alpha = 0.38f)
                val ClipBase = Color(0xFF170700)
                val ClipEdgeBase = Color(0xFF2C0D00)
                val ModelHaiku = Color(0xFFE44800)
                val ModelSonnet = Color(0xFFE44700)
                val ModelOpus = Color(0xFFE44400)
                val ModelFable = Color(0xFFE64100)
                /**
                 * Same 56 keys in the same order as Night's map.
                 */
                val byKey = mapOf(
                    "page" to Page,
                    "page2" to Page2,
                    "panel" to Panel,
                    "panel2" to Panel2,
                    "well" to Well,
                    "ink" to Ink,
                    "accent" to Accent,
                    "accent_text" to AccentText,
                    "amber_text" to AmberText,
                    "accent_ink" to AccentInk,
                    "red" to Red,
                    "amber" to Amber,
                    "green" to Green,
                    "rim0" to Rim0,
                    "rim1" to Rim1,
                    "rim2" to Rim2,
                    "rim3" to Rim3,
                    "rim4" to Rim4,
                    "rim_soft1" to RimSoft1,
                    "rim_soft2" to RimSoft2,
                    "cap0" to Cap0,
                    "cap1" to Cap1,
                    "cap2" to Cap2,
                    "hair_edge" to HairEdge,
                    "hair_mid" to HairMid,
                    "shadow" to Shadow,
                    "scrim" to Scrim,
                    "toast_bg" to ToastBg,
                    "toast_ink" to ToastInk,
                    "status_contacting" to StatusContacting,
                    "status_connected" to StatusConnected,
                    "status_error" to StatusError,
                    "banner_fill" to BannerFill,
                    "banner_text" to BannerText,
                    "border" to Border,
                    "surface_raised" to SurfaceRaised,
                    "text_muted" to TextMuted,
                    "text_muted2" to TextMuted2,
                    "text_dim" to TextDim,
                    "amber_icon" to AmberIcon,
                    "orange" to Orange,
                    "rocker_red" to RockerRed,
                    "rocker_off" to RockerOff,
                    "midi_in" to MidiIn,
                    "midi_out" to MidiOut,
                    "midi_both" to MidiBoth,
                    "lamp_idle" to LampIdle,
                    "lamp_off" to LampOff,
                    "notes" to Notes,
                    "waveform" to Waveform,
                    "clip_base" to ClipBase,
                    "clip_edge_base" to ClipEdgeBase,
                    "model_haiku" to ModelHaiku,
                    "model_sonnet" to ModelSonnet,
                    "model_opus" to ModelOpus,
                    "model_fable" to ModelFable,
                )
            }
            /**
             * Day is the light palette. Its dark Ink (0xFF0B0D10) is the base for the alpha-tinted
             * entries, and those alphas run higher than Night's: 0.72, 0.67 and 0.62 against 0.60,
             * 0.55 and 0.40 for the three text tints.
             */
            object Day {
                val Page = Color(0xFFECEEF1)
                val Page2 = Color(0xFFE4E7EB)
                val Panel = Color(0xFFFFFFFF)
                val Panel2 = Color(0xFFF6F7F9)
                val Well = Color(0xFFF1F3F5)
                val Ink = Color(0xFF0B0D10)
                val Accent = Color(0xFF0091A3)
                val AccentText = Color(0xFF00707D)
                val AmberText = Color(0xFF8F5C00)
                val AccentInk = Color(0xFFFFFFFF)
                val Red = Color(0xFFD93A3F)
                val Amber = Color(0xFFC27C00)
                val Green = Color(0xFF14915A)
                val Rim0 = Color(0xFFFFFFFF)
                val Rim1 = Color(0xFFD3D8DE)
                val Rim2 = Color(0xFF9EA6AF)
                val Rim3 = Color(0xFFC9CFD6)
                val Rim4 = Color(0xFFF4F6F8)
                val RimSoft1 = Color(0xFFD8DDE2)
                val RimSoft2 = Color(0xFFB7BEC6)
                val Cap0 = Color(0xFFFFFFFF)
                val Cap1 = Color(0xFFF7F8FA)
                val Cap2 = Color(0xFFECEFF2)
                val HairEdge = Color(0xFF9EA6AF)
                val HairMid = Color(0xFFC9CFD6)
                /**
                 * Day is the only Studio palette whose Shadow is not 0xFF000000.
                 */
                val Shadow = Color(0xFF1E3246)
                /**
                 * Scrim uses Page's RGB (0xECEEF1) with alpha 0x99, about 60%, so an overlay here
                 * takes on the page colour.
                 */
                val Scrim = Color(0x99ECEEF1)
                val ToastBg = Color(0xFF0B0D10)
                val ToastInk = Color(0xFFFFFFFF)
                val StatusContacting = Color(0xFFA16207)
                val StatusConnected = Color(0xFF15803D)
                val StatusError = Color(0xFFB91C1C)
                /**
                 * Fully opaque, unlike the 0xF2 alpha of the dark palettes' BannerFill.
                 */
                val BannerFill = Color(0xFFFFF8EB)
                val BannerText = Color(0xFF8A5A00)
                val Border = Color(0xFF0B0D10).copy(alpha = 0.10f)
                val SurfaceRaised = Color(0xFFF1F3F5)
                val TextMuted = Color(0xFF0B0D10).copy(alpha = 0.72f)
                val TextMuted2 = Color(0xFF0B0D10).copy(alpha = 0.67f)
                val TextDim = Color(0xFF0B0D10).copy(alpha = 0.62f)
                val AmberIcon = Color(0xFFB36F00)
                val Orange = Color(0xFFC2410C)
                val RockerRed = Color(0xFF8A2020)
                val RockerOff = Color(0xFFC9CED4)
                val MidiIn = Color(0xFF22A53A)
                val MidiOut = Color(0xFFD93A3F)
                val MidiBoth = Color(0xFFD9822B)
                val LampIdle = Color(0xFFB5BCC4)
                val LampOff = Color(0xFFDDE1E5)
                val Notes = Color(0xFF4C5FD6)
                val Waveform = Color(0xFF0B0D10).copy(alpha = 0.34f)
                val ClipBase = Color(0xFFFFFFFF)
                val ClipEdgeBase = Color(0xFFC1C7CE)
                val ModelHaiku = Color(0xFF046C4E)
                val ModelSonnet = Color(0xFF0369A1)
                val ModelOpus = Color(0xFF6D28D9)
                val ModelFable = Color(0xFFBE123C)
                /**
                 * Same 56 keys as the other three Studio maps.
                 */
                val byKey = mapOf(
                    "page" to Page,
                    "page2" to Page2,
                    "panel" to Panel,
                    "panel2" to Panel2,
                    "well" to Well,
                    "ink" to Ink,
                    "accent" to Accent,
                    "accent_text" to AccentText,
                    "amber_text" to AmberText,
                    "accent_ink" to AccentInk,
                    "red" to Red,
                    "amber" to Amber,
                    "green" to Green,
                    "rim0" to Rim0,
                    "rim1" to Rim1,
                    "rim2" to Rim2,
                    "rim3" to Rim3,
                    "rim4" to Rim4,
                    "rim_soft1" to RimSoft1,
                    "rim_soft2" to RimSoft2,
                    "cap0" to Cap0,
                    "cap1" to Cap1,
                    "cap2" to Cap2,
                    "hair_edge" to HairEdge,
                    "hair_mid" to HairMid,
                    "shadow" to Shadow,
                    "scrim" to Scrim,
                    "toast_bg" to ToastBg,
                    "toast_ink" to ToastInk,
                    "status_contacting" to StatusContacting,
                    "status_connected" to StatusConnected,
                    "status_error" to StatusError,
                    "banner_fill" to BannerFill,
                    "banner_text" to BannerText,
                    "border" to Border,
                    "surface_raised" to SurfaceRaised,
                    "text_muted" to TextMuted,
                    "text_muted2" to TextMuted2,
                    "text_dim" to TextDim,
                    "amber_icon" to AmberIcon,
                    "orange" to Orange,
                    "rocker_red" to RockerRed,
                    "rocker_off" to RockerOff,
                    "midi_in" to MidiIn,
                    "midi_out" to MidiOut,
                    "midi_both" to MidiBoth,
                    "lamp_idle" to LampIdle,
                    "lamp_off" to LampOff,
                    "notes" to Notes,
                    "waveform" to Waveform,
                    "clip_base" to ClipBase,
                    "clip_edge_base" to ClipEdgeBase,
                    "model_haiku" to ModelHaiku,
                    "model_sonnet" to ModelSonnet,
                    "model_opus" to ModelOpus,
                    "model_fable" to ModelFable,
                )
            }
            /**
             * BluelightSource repeats Night's values except for twelve entries: AccentText,
             * AmberText, the three Status colours, BannerText, AmberIcon, Notes and the four Model
             * colours. Every entry outside those twelve matches Night exactly.
             */
            object BluelightSource {
                val Page = Color(0xFF0F1012)
                val Page2 = Color(0xFF0B0C0D)
                val Panel = Color(0xFF16181B)
                val Panel2 = Color(0xFF1B1D21)
                val Well = Color(0xFF0E0F11)
                val Ink = Color(0xFFECE8DE)
                val Accent = Color(0xFF40E0D0)
                /**
                 * Unlike Night, AccentText differs from Accent here (0xFFCDF7F3 against
                 * 0xFF40E0D0).
                 */
                val AccentText = Color(0xFFCDF7F3)
                val AmberText = Color(0xFFFDDA80)
                val AccentInk = Color(0xFF0B0D10)
                val Red = Color(0xFFF87171)
                val Amber = Color(0xFFFBBF24)
                val Green = Color(0xFF4ADE80)
                val Rim0 = Color(0xFF5C626A)
                val Rim1 = Color(0xFF363A40)
                val Rim2 = Color(0xFF202226)
                val Rim3 = Color(0xFF2C3035)
                val Rim4 = Color(0xFF4A5058)
                val RimSoft1 = Color(0xFF2A2D32)
                val RimSoft2 = Color(0xFF3A3E44)
                val Cap0 = Color(0xFF25282C)
                val Cap1 = Color(0xFF1C1E22)
                val Cap2 = Color(0xFF17191C)
                val HairEdge = Color(0xFF3A3F45)
                val HairMid = Color(0xFF6A717A)
                val Shadow = Color(0xFF000000)
                val Scrim = Color(0x8C050607)
                val ToastBg = Color(0xFF1E2024)
                val ToastInk = Color(0xFFECE8DE)
                val StatusContacting = Color(0xFFFDDC71)
                val StatusConnected = Color(0xFFCCF8DC)
                val StatusError = Color(0xFFFED2D2)
                val BannerFill = Color(0xF2140A02)
                val BannerText = Color(0xFFFDDA80)
                val Border = Color(0xFFECE8DE).copy(alpha = 0.09f)
                val SurfaceRaised = Color(0xFF22252A)
                val TextMuted = Color(0xFFECE8DE).copy(alpha = 0.60f)
                val TextMuted2 = Color(0xFFECE8DE).copy(alpha = 0.55f)
                val TextDim = Color(0xFFECE8DE).copy(alpha = 0.40f)
                val AmberIcon = Color(0xFFFDDA80)
                val Orange = Color(0xFFF97316)
                val RockerRed = Color(0xFF8A2020)
                val RockerOff = Color(0xFF333333)
                val MidiIn = Color(0xFF50DC64)
                val MidiOut = Color(0xFFDC5050)
                val MidiBoth = Color(0xFFDC9050)
                val LampIdle = Color(0xFF444444)
                val LampOff = Color(0xFF2E2B2C)
                val Notes = Color(0xFFDFE7FF)
                val Waveform = Color(0xFFECE8DE).copy(alpha = 0.38f)
                val ClipBase = Color(0xFF16181B)
                val ClipEdgeBase = Color(0xFF2A2D31)
                val ModelHaiku = Color(0xFFCEF7E7)
                val ModelSonnet = Color(0xFFD3F0FE)
                val ModelOpus = Color(0xFFE6E0FE)
                val ModelFable = Color(0xFFFED2D7)
                /**
                 * Same 56 keys as the other three Studio maps.
                 */
                val byKey = mapOf(
                    "page" to Page,
                    "page2" to Page2,
                    "panel" to Panel,
                    "panel2" to Panel2,
                    "well" to Well,
                    "ink" to Ink,
                    "accent" to Accent,
                    "accent_text" to AccentText,
                    "amber_text" to AmberText,
                    "accent_ink" to AccentInk,
                    "red" to Red,
                    "amber" to Amber,
                    "green" to Green,
                    "rim0" to Rim0,
                    "rim1" to Rim1,
                    "rim2" to Rim2,
                    "rim3" to Rim3,
                    "rim4" to Rim4,
                    "rim_soft1" to RimSoft1,
                    "rim_soft2" to RimSoft2,
                    "cap0" to Cap0,
                    "cap1" to Cap1,
                    "cap2" to Cap2,
                    "hair_edge" to HairEdge,
                    "hair_mid" to HairMid,
                    "shadow" to Shadow,
                    "scrim" to Scrim,
                    "toast_bg" to ToastBg,
                    "toast_ink" to ToastInk,
                    "status_contacting" to StatusContacting,
                    "status_connected" to StatusConnected,
                    "status_error" to StatusError,
                    "banner_fill" to BannerFill,
                    "banner_text" to BannerText,
                    "border" to Border,
                    "surface_raised" to SurfaceRaised,
                    "text_muted" to TextMuted,
                    "text_muted2" to TextMuted2,
                    "text_dim" to TextDim,
                    "amber_icon" to AmberIcon,
                    "orange" to Orange,
                    "rocker_red" to RockerRed,
                    "rocker_off" to RockerOff,
                    "midi_in" to MidiIn,
                    "midi_out" to MidiOut,
                    "midi_both" to MidiBoth,
                    "lamp_idle" to LampIdle,
                    "lamp_off" to LampOff,
                    "notes" to Notes,
                    "waveform" to Waveform,
                    "clip_base" to ClipBase,
                    "clip_edge_base" to ClipEdgeBase,
                    "model_haiku" to ModelHaiku,
                    "model_sonnet" to ModelSonnet,
                    "model_opus" to ModelOpus,
                    "model_fable" to ModelFable,
                )
            }
        }
        /**
         * Device has eight colours, each keyed by a lower-case string. The key "mmog-d" uses a
         * hyphen where the property is MmogD, so callers must pass keys exactly as written in
         * byKey.
         */
        object Device {
            val P5 = Color(0xFFD49A2A)
            val MmogD = Color(0xFFD8663C)
            val A4 = Color(0xFF5B7FE6)
            val Ar2 = Color(0xFFD9474A)
            val Dt2 = Color(0xFF20A57A)
            val Dn2 = Color(0xFF9A6BDB)
            val Tanzbar = Color(0xFF98A923)
            val Ahfx = Color(0xFFE08A12)
            /**
             * A get on a device key not listed here returns null. DeviceSpare below holds five
             * more colours under separate keys.
             */
            val byKey = mapOf(
                "p5" to P5,
                "mmog-d" to MmogD,
                "a4" to A4,
                "ar2" to Ar2,
                "dt2" to Dt2,
                "dn2" to Dn2,
                "tanzbar" to Tanzbar,
                "ahfx" to Ahfx,
            )
        }
        /**
         * Keys run "spare0" to "spare4" in order, so a number n from 0 to 4 maps to "spare$n". Any
         * other n has no entry.
         */
        object DeviceSpare {
            val Spare0 = Color(0xFF3FA7C9)
            val Spare1 = Color(0xFFC75B9B)
            val Spare2 = Color(0xFF7C8B3A)
            val Spare3 = Color(0xFFB0773C)
            val Spare4 = Color(0xFF6A7FB8)
            val byKey = mapOf(
                "spare0" to Spare0,
                "spare1" to Spare1,
                "spare2" to Spare2,
                "spare3" to Spare3,
                "spare4" to Spare4,
            )
        }
        /**
         * A single opaque pair of fill and ink. There is no per-palette variant, so it looks the
         * same under every Studio palette.
         */
        object Chrome {
            val CloseHover = Color(0xFFC42B1C)
            val CloseHoverInk = Color(0xFFFFFFFF)
            val byKey = mapOf(
                "close_hover" to CloseHover,
                "close_hover_ink" to CloseHoverInk,
            )
        }
    }

    /**
     * Per-palette float levels under the same names as Colour.Studio's Night, Bluelight and Day;
     * BluelightSource has no entry here. Every value lies between 0 and 1 inclusive. As const vals
     * they are inlined into the code that reads them, so a change takes effect only once that code
     * is rebuilt.
     */
    object Studio {
        object Night {
            /**
             * Glow is 1.0 in Night and Bluelight and 0.0 in Day.
             */
            const val Glow: kotlin.Float = 1.0f
            const val TextFloor: kotlin.Float = 0.52f
            const val AccentFloor: kotlin.Float = 0.0f
            const val RuleFloor: kotlin.Float = 0.0f
            const val EdgeFloor: kotlin.Float = 0.40f
            /**
             * The four Mix levels rise in order: Fill 0.17, Band 0.28, Edge 0.52, Note 0.82, with
             * Ink at 0.34. Bluelight copies all five, while Day lowers the first four by 0.04 to
             * 0.06 and raises Ink to 0.58.
             */
            const val MixFill: kotlin.Float = 0.17f
            const val MixBand: kotlin.Float = 0.28f
            const val MixEdge: kotlin.Float = 0.52f
            const val MixNote: kotlin.Float = 0.82f
            const val MixInk: kotlin.Float = 0.34f
        }
        /**
         * Differs from Night only in TextFloor (0.95 against 0.52) and EdgeFloor (0.71 against
         * 0.40).
         */
        object Bluelight {
            const val Glow: kotlin.Float = 1.0f
            const val TextFloor: kotlin.Float = 0.95f
            const val AccentFloor: kotlin.Float = 0.0f
            const val RuleFloor: kotlin.Float = 0.0f
            const val EdgeFloor: kotlin.Float = 0.71f
            const val MixFill: kotlin.Float = 0.17f
            const val MixBand: kotlin.Float = 0.28f
            const val MixEdge: kotlin.Float = 0.52f
            const val MixNote: kotlin.Float = 0.82f
            const val MixInk: kotlin.Float = 0.34f
        }
        /**
         * Day is the only set with Glow at 0, AccentFloor at 1.0 and a non-zero RuleFloor (0.20).
         */
        object Day {
            const val Glow: kotlin.Float = 0.0f
            const val TextFloor: kotlin.Float = 0.62f
            const val AccentFloor: kotlin.Float = 1.0f
            const val RuleFloor: kotlin.Float = 0.20f
            const val EdgeFloor: kotlin.Float = 0.46f
            const val MixFill: kotlin.Float = 0.12f
            const val MixBand: kotlin.Float = 0.22f
            const val MixEdge: kotlin.Float = 0.46f
            const val MixNote: kotlin.Float = 0.78f
            const val MixInk: kotlin.Float = 0.58f
        }
    }

    object Text {
        /**
         * Plain file names; nothing here checks that the files exist, so renaming a font asset
         * needs the same change here. The Mono family has four styles including two italics, Brand
         * has four with one italic, and Prose has three with no italic.
         */
        object Font {
            const val MonoRegular: String = "jetbrainsmono_nl_regular.ttf"
            const val MonoBold: String = "jetbrainsmono_nl_bold.ttf"
            const val MonoItalic: String = "jetbrainsmono_nl_italic.ttf"
            const val MonoBoldItalic: String = "jetbrainsmono_nl_bold_italic.ttf"
            const val BrandRegular: String = "poppins_regular.ttf"
            const val BrandMedium: String = "poppins_medium.ttf"
            const val BrandSemibold: String = "poppins_semibold.ttf"
            const val BrandSemiboldItalic: String = "poppins_semibold_italic.ttf"
            const val ProseRegular: String = "inter_regular.ttf"
            const val ProseMedium: String = "inter_medium.ttf"
            const val ProseSemibold: String = "inter_semibold.ttf"
        }
        /**
         * These sizes are in sp, which scales with the user's font-size setting, unlike dp. The
         * names mix a scale step (Xs is 12sp) with literal sizes (S13 is 13sp).
         */
        object Size {
            val Xs = 12.sp
            val S13 = 13.sp
            val S11 = 11.sp
            val S10 = 10.sp
            val S9 = 9.sp
            val S8 = 8.sp
            val HeaderSeq1 = 17.sp
        }
        /**
         * em values are multiples of the current font size, so tracking grows with the text. For
         * example, Widest (0.10em) on Role.Body's 14sp is 1.4sp, and on Role.Display's 28sp it is
         * 2.8sp.
         */
        object Track {
            val Wide = 0.025.em
            val Widest = 0.10.em
            val X2 = 0.20.em
            val X25 = 0.25.em
        }
        /**
         * Line heights paired by name with Role's font sizes below. Each shared name sits 4 to 7sp
         * above its size, for example Body 20sp over 14sp, Title 22sp over 15sp and Label 14sp
         * over 10sp. Terminal has no Role partner, and Role.Caption has no line height here.
         */
        object Line {
            /**
             * 14.3 is a Double, and the .sp extension accepts it, so fractional line heights are
             * allowed.
             */
            val Terminal = 14.3.sp
            val Display = 34.sp
            val Heading = 26.sp
            val Reading = 22.sp
            val Title = 22.sp
            val Body = 20.sp
            val Subtitle = 18.sp
            val Note = 16.sp
            val Key = 18.sp
            val Value = 18.sp
            val Meta = 17.sp
            val Label = 14.sp
        }
        /**
         * Font sizes run from Display 28sp down to Caption 9sp. Key and Subtitle share 13sp, and
         * Note and Value share 12sp, as separate literals so each can change alone.
         */
        object Role {
            val Display = 28.sp
            val Heading = 20.sp
            val Reading = 16.sp
            val Title = 15.sp
            val Body = 14.sp
            val Subtitle = 13.sp
            val Note = 12.sp
            val Key = 13.sp
            val Value = 12.sp
            val Meta = 11.sp
            val Label = 10.sp
            val Caption = 9.sp
        }
    }

    /**
     * A 4dp scale where the number after S is the multiple of 4dp, with an underscore marking a
     * half step. So S3_5 is 3.5 × 4 = 14dp and S16 is 64dp, while Px (1dp) and S0_5 (2dp) cover
     * the steps below 4dp.
     */
    object Space {
        val S0 = 0.dp
        val Px = 1.dp
        val S0_5 = 2.dp
        val S1 = 4.dp
        val S1_5 = 6.dp
        val S2 = 8.dp
        val S2_5 = 10.dp
        val S3 = 12.dp
        val S3_5 = 14.dp
        val S4 = 16.dp
        val S5 = 20.dp
        val S6 = 24.dp
        val S8 = 32.dp
        val S10 = 40.dp
        val S12 = 48.dp
        val S16 = 64.dp
    }

    /**
     * Layout values equal Space steps, such as Gutter 16dp = S4, SectionGap 24dp = S6,
     * CardPadDense 12dp = S3 and ListGap 8dp = S2. They are separate literals, so changing Space
     * leaves them as they are.
     */
    object Layout {
        val Gutter = 16.dp
        val SectionGap = 24.dp
        val GroupGap = 16.dp
        val CardPad = 16.dp
        val CardPadDense = 12.dp
        val ListGap = 8.dp
        val RowPadY = 8.dp
        val IconGap = 12.dp
        val InlineGap = 8.dp
        val ButtonGap = 8.dp
        val SheetPadX = 16.dp
        val SheetPadY = 24.dp
        val FieldGap = 16.dp
        /**
         * All on the 4dp scale. It is 4dp between a title and subtitle, a label and value, or meta
         * items; 8dp from a title or heading to what follows; and 12dp between paragraphs.
         */
        object Text {
            val TitleToSubtitle = 4.dp
            val TitleToBody = 8.dp
            val LabelToValue = 4.dp
            val MetaGap = 4.dp
            val HeadingToContent = 8.dp
            val ParagraphGap = 12.dp
        }
    }

    /**
     * Radii rise from None to Xxl. Vintage at 5dp is the only odd value among them.
     */
    object Radius {
        val None = 0.dp
        val Sm = 2.dp
        val Rounded = 4.dp
        val Vintage = 5.dp
        val Md = 6.dp
        val Lg = 8.dp
        val Xl = 12.dp
        val Xxl = 16.dp
        /**
         * 9999dp exceeds every length in Size, whose largest is BreakTri at 1500dp, so it is more
         * than half of any box sized from these tokens.
         */
        val Full = 9999.dp
    }

    /**
     * Hairline equals Space.Px and Focus equals Space.S0_5, again as separate literals.
     */
    object Stroke {
        val Hairline = 1.dp
        val Focus = 2.dp
    }

    /**
     * Fixed lengths in dp, which do not follow the font-size setting the way Text sizes in sp do.
     */
    object Size {
        val IconXs = 12.dp
        val IconS = 16.dp
        val Icon = 20.dp
        val IconL = 24.dp
        val AvatarS = 24.dp
        val Avatar = 32.dp
        val AvatarL = 40.dp
        val AvatarXl = 64.dp
        val KeyS = 32.dp
        val Key = 36.dp
        val KeyL = 40.dp
        /**
         * Target (44dp) and Component.Touch.Min (48dp) are two different minimum sizes.
         * Component.Question.OptionHeight repeats the 44dp figure as its own literal.
         */
        val Target = 44.dp
        /**
         * Measures rise 360, 420, 640, 720 and 960dp. MeasurePage's 720dp matches
         * Component.Notes.ListMax and EditorMax.
         */
        val MeasureNarrow = 360.dp
        val MeasureSheet = 420.dp
        val MeasureReading = 640.dp
        val MeasurePage = 720.dp
        val MeasureWide = 960.dp
        val KeyW = 96.dp
        val Tile = 56.dp
        val Thumb = 64.dp
        val Header = 64.dp
        val ColumnS = 72.dp
        val Column = 84.dp
        val ColumnL = 120.dp
        val KeyWide = 132.dp
        val ScrollCapS = 240.dp
        val ScrollCap = 400.dp
        val ScrollCapL = 560.dp
        /**
         * PaneMin and PaneMax (240 and 340dp) match Component.Notes.Tree and ListPane.
         */
        val PaneMin = 240.dp
        val PaneMax = 340.dp
        /**
         * Two width thresholds, 768dp and 1500dp. Component.Notes.ThreePaneMin at 840dp is a
         * separate threshold between them.
         */
        val BreakWide = 768.dp
        val BreakTri = 1500.dp
        val SkeletonLineS = 8.dp
        val SkeletonLine = 12.dp
        val SkeletonTitle = 24.dp
        /**
         * The handle is 36 × 4dp, so its height equals DotS.
         */
        val HandleW = 36.dp
        val HandleH = 4.dp
        val DotS = 4.dp
        val Dot = 8.dp
        val Banner = 120.dp
        val ProfileAvatar = 84.dp
        val Qr = 184.dp
        val EditorMin = 240.dp
        val BoardColumnMin = 300.dp
        val BoardColumnMax = 560.dp
        val PreviewCard = 168.dp
        val UnlockBox = 280.dp
        val KeyColumnSheet = 252.dp
    }

    /**
     * Elevations in dp, in rising order: None 0, Button 3, Overlay 8.
     */
    object Elevation {
        val None = 0.dp
        val Button = 3.dp
        val Overlay = 8.dp
    }

    /**
     * Durations are bare Ints with no unit in their type, so the reader supplies the unit, for
     * example as a Compose durationMillis. Press (100) is the shortest and LoginPulse (6000) is
     * the longest, 60 times Press. As const vals they are inlined at each use.
     */
    object Motion {
        object Duration {
            const val Press: Int = 100
            const val ThemeCrossfade: Int = 500
            const val Spin: Int = 900
            const val Pulse: Int = 2000
            const val Breathe: Int = 2400
            const val LoginPulse: Int = 6000
            const val Chrome: Int = 200
        }
        object Curve {
            /**
             * These are the control points Compose's FastOutSlowInEasing uses. The start tangent
             * runs from (0,0) to (0.4,0) and the end tangent from (0.2,1) to (1,1), so the curve
             * leaves 0 and arrives at 1 with zero slope.
             */
            val Standard = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f)
            /**
             * With both control points on the diagonal the curve is exactly y = x, so every
             * fraction maps to itself; for example, 0.25 gives 0.25.
             */
            val Linear = CubicBezierEasing(0.0f, 0.0f, 1.0f, 1.0f)
        }
    }

    object Component {
        /**
         * Window chrome sizes. A WinCaption button is 46 × 32dp, taller than the 28dp RowCompact,
         * and WinResizeBand matches MacLightGap at 6dp.
         */
        object Chrome {
            val RowCompact = 28.dp
            val MacLightLead = 20.dp
            val MacLightSlot = 86.dp
            val MacLightGap = 6.dp
            val WinCaptionWidth = 46.dp
            val WinCaptionHeight = 32.dp
            val WinResizeBand = 6.dp
            val WinCaptionGlyph = 10.dp
            val MacControlTopClear = 9.dp
        }
        object Lamp {
            /**
             * 6dp, the same as Space.S1_5 but as its own literal.
             */
            val Size = 6.dp
        }
        /**
         * Height 48dp minus InnerInset 4dp on each side leaves 40dp. That fits both Key (36dp) and
         * IconKey (32dp), with 4dp and 8dp to spare.
         */
        object Composer {
            val Height = 48.dp
            val InnerInset = 4.dp
            val Key = 36.dp
            val IconKey = 32.dp
        }
        /**
         * Ring at 1.5dp shows that dp accepts fractional values. Size 56dp minus a 2dp Rim on each
         * side is 52dp.
         */
        object LaunchKey {
            val Size = 56.dp
            val Rim = 2.dp
            val Ring = 1.5.dp
        }
        /**
         * Matches Size.Target's 44dp as a separate literal.
         */
        object Question {
            val OptionHeight = 44.dp
        }
        /**
         * Matches Size.Tile's 56dp as a separate literal.
         */
        object ListRow {
            val MinHeight = 56.dp
        }
        /**
         * 48dp, larger than Size.Target's 44dp.
         */
        object Touch {
            val Min = 48.dp
        }
        /**
         * Tree (240dp) plus ListPane (340dp) is 580dp. ThreePaneMin at 840dp minus 580dp leaves
         * 260dp, which is above Size.EditorMin's 240dp. Swipe at 96dp equals Size.KeyW.
         */
        object Notes {
            val Main = 56.dp
            val FolderRow = 56.dp
            val NoteRow = 72.dp
            val Search = 48.dp
            val ListMax = 720.dp
            val EditorMax = 720.dp
            val ThreePaneMin = 840.dp
            val Tree = 240.dp
            val ListPane = 340.dp
            val Swipe = 96.dp
        }
        /**
         * If the padding and border apply on both sides, they add (4 + 1) × 2 = 10dp to the
         * content's width and (1 + 1) × 2 = 4dp to its height.
         */
        object ModelBadge {
            val PadX = 4.dp
            val PadY = 1.dp
            val Border = 1.dp
        }
        /**
         * Bevel halves from 4dp to BevelPressed's 2dp, and PressOffset is 1dp. Radius.Vintage
         * (5dp) and Colour.Seq1's VintageFace and VintageInk carry the same name.
         */
        object VintageButton {
            val PadX = 20.dp
            val PadY = 14.dp
            val Bevel = 4.dp
            val BevelPressed = 2.dp
            val PressOffset = 1.dp
        }
        /**
         * Size.Qr (184dp) plus a 14dp pad on each side is 212dp.
         */
        object Qr {
            val Pad = 14.dp
        }
    }

    object Lens {
        /**
         * Green (0.30) lies inside GreenMin to GreenMax (0.20 to 0.50), Blue is 0.0f and Chroma is
         * 0.30. Nothing here clamps values, so that range holds only because of these literals.
         */
        object Bluelight {
            const val Green: kotlin.Float = 0.30f
            const val Blue: kotlin.Float = 0.0f
            const val Chroma: kotlin.Float = 0.30f
            const val GreenMin: kotlin.Float = 0.20f
            const val GreenMax: kotlin.Float = 0.50f
            /**
             * Equals the "hearth" entry in Stops; both are the literal 0.6667f, so they compare
             * equal. Change both together to keep the default on a named stop.
             */
            const val DefaultIntensity: kotlin.Float = 0.6667f
            /**
             * Four named stops in rising order, about a third apart from 0.0 to 1.0. Being a list
             * rather than a map, finding a stop by name means scanning it, and finding one by
             * value needs exact float equality or a nearest-value search.
             */
            val Stops: List<Pair<String, kotlin.Float>> = listOf(
                "candle" to 0.0f,
                "firelight" to 0.3333f,
                "hearth" to 0.6667f,
                "ember" to 1.0f,
            )
            /**
             * 21 rows whose first component runs from 0.00 to 1.00 in steps of 0.05, sorted by it.
             * The second and third components never fall as the first rises, going from 0.82 to
             * 1.00 and from 0.61 to 0.76. For 0.6667 the neighbouring rows are 0.65 (0.95, 0.71)
             * and 0.70 (0.96, 0.72); the list holds only these rows. Float here resolves to
             * kotlin.Float, the same type the other fields spell out.
             */
            val Floors: List<Triple<Float, Float, Float>> = listOf(
                Triple(0.00f, 0.82f, 0.61f),
                Triple(0.05f, 0.83f, 0.62f),
                Triple(0.10f, 0.84f, 0.63f),
                Triple(0.15f, 0.85f, 0.63f),
                Triple(0.20f, 0.86f, 0.64f),
                Triple(0.25f, 0.87f, 0.65f),
                Triple(0.30f, 0.88f, 0.66f),
                Triple(0.35f, 0.89f, 0.67f),
                Triple(0.40f, 0.90f, 0.67f),
                Triple(0.45f, 0.91f, 0.68f),
                Triple(0.50f, 0.92f, 0.69f),
                Triple(0.55f, 0.93f, 0.70f),
                Triple(0.60f, 0.94f, 0.71f),
                Triple(0.65f, 0.95f, 0.71f),
                Triple(0.70f, 0.96f, 0.72f),
                Triple(0.75f, 0.97f, 0.73f),
                Triple(0.80f, 0.98f, 0.73f),
                Triple(0.85f, 0.98f, 0.74f),
                Triple(0.90f, 0.99f, 0.74f),
                Triple(0.95f, 1.00f, 0.75f),
                Triple(1.00f, 1.00f, 0.76f),
            )

            /** 4x5 colour matrix; a fresh copy on every access. */
            val matrix: FloatArray get() = floatArrayOf(
                0.4488f, 0.5006f, 0.0505f, 0f, 0f,
                0.0446f, 0.2402f, 0.0152f, 0f, 0f,
                0f, 0f, 0f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            )
        }
    }
}
