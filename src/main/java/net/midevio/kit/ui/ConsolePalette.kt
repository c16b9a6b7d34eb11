package net.midevio.kit.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** The Studio colour palette for Compose: one colour per [Tok], read from the tokens.toml tables in
 *  [Seq1Tokens], plus the legibility floors and the theme/lens interpolants that shape how they draw. */
class ConsolePalette(
    val isDay: Boolean,
    val glow: Float, // 0 for Day, 1 for Night and BlueLight
    private val colours: Array<Color>,
    // How strongly a clip's device colour displaces the base token, per surface:
    // fill, band, edge, note, ink.
    private val mix: FloatArray = FloatArray(5),
    // Alpha floors: the lowest alpha each kind of ink is drawn at.
    val textFloor: Float = 0f, // body text
    val accentFloor: Float = 0f, // state labels on the accent (accentText)
    val ruleFloor: Float = 0f, // rules
    val edgeFloor: Float = 0f, // edges and frames
    /** Design-family interpolant: 1 = Day, 0 = Night. Used by [byTheme]. */
    val day: Float = if (isDay) 1f else 0f,
    /** Blue-light lens interpolant: 0 = off, 1 = on. Colours drawn via [onScreen] go through [ConsoleLens]
     * at this strength; [byTheme] blends toward its blue value by it. */
    val lens: Float = 0f,
    /** Eye-comfort strength 0..1 handed to [ConsoleLens]; set through [withWarmth]. */
    val warmth: Float = ConsoleLens.DEFAULT_WARMTH,
) {
    /** Whether the blue-light lens is on. */
    val isBlueLight: Boolean get() = lens >= 0.5f

    // ── Tokens, one per tokens.toml key ──
    enum class Tok {
        /**
         * Each name maps to its tokens.toml key through Tok.key, e.g. StatusContacting →
         * status_contacting and RimSoft1 → rim_soft1, so renaming a token changes the key that
         * must exist.
         */
        Page, Page2, Panel, Panel2, Well, Ink, Accent, AccentInk, Red, Amber, Green,
        Rim0, Rim1, Rim2, Rim3, Rim4, RimSoft1, RimSoft2,
        Cap0, Cap1, Cap2, HairEdge, HairMid, Shadow, Scrim, ToastBg, ToastInk,
        StatusContacting, StatusConnected, StatusError, BannerFill, BannerText,
        Border, SurfaceRaised, TextMuted, TextMuted2, TextDim, AmberIcon, Orange,
        RockerRed, RockerOff, MidiIn, MidiOut, MidiBoth, LampIdle, LampOff, Notes, Waveform,
        // Per-clip base tokens.
        ClipBase, ClipEdgeBase,
        // High-contrast state-text tokens.
        AccentText, AmberText,
        // Model tints, see [model].
        ModelHaiku, ModelSonnet, ModelOpus, ModelFable
    }

    /**
     * Indexes by ordinal, so each colours[i] must hold the colour of Tok.entries[i]; build fills the
     * array in that order, so reordering Tok is safe only for palettes made through build.
     */
    private fun colourOf(t: Tok): Color = colours[t.ordinal]

    // ── Chrome surfaces ──
    val page: Color get() = colourOf(Tok.Page)
    val page2: Color get() = colourOf(Tok.Page2)
    val panel: Color get() = colourOf(Tok.Panel)
    val panel2: Color get() = colourOf(Tok.Panel2)
    val well: Color get() = colourOf(Tok.Well)

    /** Ink, the base colour for text and icons. */
    val ink: Color get() = colourOf(Tok.Ink)
    /**
     * Sets alpha outright with no floor, unlike textInk, ruleInk and edgeInk.
     */
    fun ink(alpha: Float): Color = ink.copy(alpha = alpha)
    val accent: Color get() = colourOf(Tok.Accent)
    fun accent(alpha: Float): Color = accent.copy(alpha = alpha)

    // ── Colour-legibility text/edge tokens ────────────────────────────────────────────────────
    // Each raises the call site's alpha to at least its floor — `max(alpha, floor)` — so alphas
    // already at or above the floor are unchanged.

    /** Ink at a floored alpha, for body text. */
    fun textInk(alpha: Float): Color = ink.copy(alpha = maxOf(alpha, textFloor))

    /** The accent for state-label text. */
    val accentText: Color get() = colourOf(Tok.AccentText)

    /** The amber for state-label text. */
    val amberText: Color get() = colourOf(Tok.AmberText)

    /** [accentText] at an alpha floored to [accentFloor]. */
    fun accentText(alpha: Float): Color = accentText.copy(alpha = maxOf(alpha, accentFloor))

    /**
     * Night and BlueLight have a rule floor of 0, so there the call site's alpha always passes
     * through.
     */
    fun ruleInk(alpha: Float): Color = ink.copy(alpha = maxOf(alpha, ruleFloor))  // rules
    fun edgeInk(alpha: Float): Color = ink.copy(alpha = maxOf(alpha, edgeFloor))  // edges and frames

    /** Night value for Night and BlueLight, day value for Day. */
    fun byTheme(dayValue: Float, nightValue: Float): Float = byTheme(dayValue, nightValue, nightValue)

    /** Blends by [day] between the night and day values, then by [lens] toward the blue value. */
    fun byTheme(dayValue: Float, nightValue: Float, blueValue: Float): Float {
        // Worked example: day 0.5, dayValue 0.8, nightValue 0.4 gives 0.6; lens 0.5 toward
        // blueValue 1.0 then gives 0.8. The Day, Night and BlueLight palettes return dayValue,
        // nightValue and blueValue exactly.
        val dark = nightValue + (dayValue - nightValue) * day
        return dark + (blueValue - dark) * lens
    }

    /** Routes a colour that is about to be drawn through [ConsoleLens] at this palette's lens and warmth. */
    fun onScreen(colour: Color): Color = ConsoleLens.apply(colour, lens, warmth)

    // Model tints, keyed by the model name (case-insensitive); an unrecognised or null name
    // returns null.
    fun model(name: String?): Color? = when (name?.lowercase()) {
        "sonnet" -> colourOf(Tok.ModelSonnet)
        "opus" -> colourOf(Tok.ModelOpus)
        "fable" -> colourOf(Tok.ModelFable)
        "haiku" -> colourOf(Tok.ModelHaiku)
        else -> null
    }

    // ── State / semantic ──
    val accentInk: Color get() = colourOf(Tok.AccentInk)
    val red: Color get() = colourOf(Tok.Red)
    val amber: Color get() = colourOf(Tok.Amber)
    val green: Color get() = colourOf(Tok.Green)

    // ── Modulation rim ramp ──
    val rim: List<Color>
        get() = listOf(
            colourOf(Tok.Rim0), colourOf(Tok.Rim1), colourOf(Tok.Rim2), colourOf(Tok.Rim3), colourOf(Tok.Rim4),
        )
    /** The softer rim ramp; stops 0 and 4 are shared with [rim]. */
    val rimSoft: List<Color>
        get() = listOf(colourOf(Tok.Rim0), colourOf(Tok.RimSoft1), colourOf(Tok.RimSoft2), colourOf(Tok.Rim4))

    // ── Key cap face ramp ──
    val capFace: List<Color> get() = listOf(colourOf(Tok.Cap0), colourOf(Tok.Cap1), colourOf(Tok.Cap2))
    // Hairline + shadow + scrim edges.
    val hairEdge: Color get() = colourOf(Tok.HairEdge)
    val hairMid: Color get() = colourOf(Tok.HairMid)
    val shadow: Color get() = colourOf(Tok.Shadow)
    val scrim: Color get() = colourOf(Tok.Scrim)

    // ── Surface-specific tokens ──
    val toastBg: Color get() = colourOf(Tok.ToastBg)
    val toastInk: Color get() = colourOf(Tok.ToastInk)
    val statusContacting: Color get() = colourOf(Tok.StatusContacting)
    val statusConnected: Color get() = colourOf(Tok.StatusConnected)
    val statusError: Color get() = colourOf(Tok.StatusError)
    val bannerFill: Color get() = colourOf(Tok.BannerFill)
    val bannerText: Color get() = colourOf(Tok.BannerText)
    val border: Color get() = colourOf(Tok.Border)
    val surfaceRaised: Color get() = colourOf(Tok.SurfaceRaised)
    val textMuted: Color get() = colourOf(Tok.TextMuted)
    val textMuted2: Color get() = colourOf(Tok.TextMuted2)
    val textDim: Color get() = colourOf(Tok.TextDim)
    val amberIcon: Color get() = colourOf(Tok.AmberIcon)
    val orange: Color get() = colourOf(Tok.Orange)
    val rockerRed: Color get() = colourOf(Tok.RockerRed)
    val rockerOff: Color get() = colourOf(Tok.RockerOff)
    // MIDI activity lamps: in, out, both.
    val midiIn: Color get() = colourOf(Tok.MidiIn)
    val midiOut: Color get() = colourOf(Tok.MidiOut)
    val midiBoth: Color get() = colourOf(Tok.MidiBoth)
    // Lamps: idle and off.
    val lampIdle: Color get() = colourOf(Tok.LampIdle)
    val lampOff: Color get() = colourOf(Tok.LampOff)
    val notes: Color get() = colourOf(Tok.Notes)
    val waveform: Color get() = colourOf(Tok.Waveform)

    /** The middle stop of [capFace]. */
    val cap1: Color get() = colourOf(Tok.Cap1)

    /** Resolved device colour for [instrumentId]. */
    fun device(instrumentId: String): Color = DeviceColours.of(instrumentId)

    /** k = 0 gives the base token, k = 1 the device colour. */
    private fun over(dc: Color, base: Color, k: Float): Color = lerp(base, dc, k)

    /** Clip fill: the device colour over the clip base token. */
    fun clipFill(dc: Color): Color = over(dc, colourOf(Tok.ClipBase), mix[0])

    /** Clip band: the device colour over the clip base token. */
    fun clipBand(dc: Color): Color = over(dc, colourOf(Tok.ClipBase), mix[1])

    /** Clip edge: the device colour over the clip edge base token. */
    fun clipEdge(dc: Color): Color = over(dc, colourOf(Tok.ClipEdgeBase), mix[2])

    /** Clip note: the device colour over ink. */
    fun clipNote(dc: Color): Color = over(dc, ink, mix[3])

    /** Clip text: the device colour over ink. */
    fun clipInk(dc: Color): Color = over(dc, ink, mix[4])

    /** A copy at the given warmth (clamped to 0..1); with the lens fully on and a non-default warmth,
     * the text and edge floors are re-derived by [ConsoleLens.floorsAt]. */
    fun withWarmth(warmth: Float): ConsolePalette {
        // Out-of-range warmth is clamped rather than rejected.
        val w = warmth.coerceIn(0f, 1f)
        // Exact float match on the default, and only at a fully-on lens, so palettes partway
        // through lerpTo keep their floors; accent and rule floors are never re-derived.
        val (text, edge) = if (lens >= 1f && w != ConsoleLens.DEFAULT_WARMTH) ConsoleLens.floorsAt(w, textFloor, edgeFloor)
        else textFloor to edgeFloor
        // The copy shares the colours and mix arrays with this palette, which is fine only while nothing
        // writes to them.
        return ConsolePalette(isDay, glow, colours, mix, text, accentFloor, ruleFloor, edge, day, lens, w)
    }

    /** Interpolates every colour, mix and floor toward [to]; [isDay] switches at the midpoint. */
    fun lerpTo(to: ConsolePalette, t: Float): ConsolePalette =
        if (t <= 0f) {
            // t below 0 and above 1 clamp to the end palettes, which are returned as the same
            // instances, not copies.
            this
        } else if (t >= 1f) {
            to
        } else {
            // Reads to.colours and to.mix at this palette's indices, so [to] needs at least as many
            // colours and mixes or the index throws.
            ConsolePalette(
                if (t < 0.5f) isDay else to.isDay,
                glow + (to.glow - glow) * t,
                Array(colours.size) { lerp(colours[it], to.colours[it], t) },
                FloatArray(mix.size) { mix[it] + (to.mix[it] - mix[it]) * t },
                textFloor + (to.textFloor - textFloor) * t,
                accentFloor + (to.accentFloor - accentFloor) * t,
                ruleFloor + (to.ruleFloor - ruleFloor) * t,
                edgeFloor + (to.edgeFloor - edgeFloor) * t,
                day + (to.day - day) * t,
                lens + (to.lens - lens) * t,
                warmth + (to.warmth - warmth) * t,
            )
        }

    companion object {
        /** Builds a palette from a tokens.toml colour table; every [Tok] must have an entry. */
        private fun build(
            isDay: Boolean,
            glow: Float,
            mix: FloatArray,
            textFloor: Float,
            accentFloor: Float,
            ruleFloor: Float,
            edgeFloor: Float,
            colours: Map<String, Color>,
            lens: Float = 0f,
        ): ConsolePalette {
            // Lists every absent key in one failure rather than letting getValue throw on the
            // first; extra keys in the table are ignored.
            val missing = Tok.entries.filter { !colours.containsKey(it.key) }
            require(missing.isEmpty()) { "palette tokens missing from tokens.toml: $missing" }
            return ConsolePalette(
                isDay, glow, Array(Tok.entries.size) { colours.getValue(Tok.entries[it].key) },
                mix, textFloor, accentFloor, ruleFloor, edgeFloor, lens = lens,
            )
        }

        // CamelCase token name → snake_case tokens.toml key.
        private val Tok.key: String
            get() = Regex("(?<=[a-z0-9])(?=[A-Z])").replace(name, "_").lowercase()

        /**
         * Positional arguments: mix for fill, band, edge, note and ink, then the text, accent,
         * rule and edge floors. Day clip fill is 12% device colour over 88% ClipBase, and the
         * accent floor of 1 draws accentText at full alpha whatever alpha is asked for.
         */
        val Day: ConsolePalette = with(Seq1Tokens.Studio.Day) {
            build(
                true, 0f, floatArrayOf(0.12f, 0.22f, 0.46f, 0.78f, 0.58f), 0.62f, 1f, 0.2f, 0.46f,
                Seq1Tokens.Colour.Studio.Day.byKey,
            )
        }

        /**
         * Night's accent floor of 0 leaves accentText at the caller's alpha.
         */
        val night: ConsolePalette = with(Seq1Tokens.Studio.Night) {
            build(
                false, 1f, floatArrayOf(0.17f, 0.28f, 0.52f, 0.82f, 0.34f), 0.52f, 0f, 0f, 0.4f,
                Seq1Tokens.Colour.Studio.Night.byKey,
            )
        }

        /**
         * Same mixes as Night, with higher text and edge floors (0.95, 0.71) and lens at 1, so
         * onScreen applies ConsoleLens at full strength and withWarmth can re-derive these floors.
         */
        val BlueLight: ConsolePalette = with(Seq1Tokens.Studio.Bluelight) {
            build(
                false, 1f, floatArrayOf(0.17f, 0.28f, 0.52f, 0.82f, 0.34f), 0.95f, 0f, 0f, 0.71f,
                Seq1Tokens.Colour.Studio.BluelightSource.byKey, 1f,
            )
        }

        /**
         * Returns the shared companion instances; callers that want a variant go through
         * withWarmth or lerpTo, which build new palettes.
         */
        fun of(mode: ThemeMode): ConsolePalette = when (mode) {
            ThemeMode.DAY -> Day
            ThemeMode.NIGHT -> night
            ThemeMode.BLUE -> BlueLight
        }
    }
}
