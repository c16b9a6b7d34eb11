package net.midevio.kit.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

private val SEGMENT_W = 36.dp
private val HEIGHT = 30.dp
private const val FADE_MS = 250
private const val RING_DELAY_MS = 120L
private const val OPEN_MS = 200
private const val CLOSE_MS = 250
private const val STEP_MS = 140

/** The mode before [shown], stopping at the first. */
fun ConsoleTheme.previous(shown: ThemeMode): ThemeMode =
    ThemeMode.entries[max(shown.ordinal - 1, 0)]

/** The mode after [shown], stopping at the last. */
fun ConsoleTheme.following(shown: ThemeMode): ThemeMode =
    ThemeMode.entries[min(shown.ordinal + 1, ThemeMode.entries.size - 1)]

/** A single appearance glyph, filled and tinted. */
@Composable
fun AppearanceGlyph(
    shown: ThemeMode,
    tint: Color,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    Image(
        imageVector = AppearanceIcons.of(shown, true),
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint),
    )
}

/**
 * The appearance switch: three discrete radio controls, one glyph per mode
 * from [AppearanceIcons]. Blue alone carries a hold ring and, when [tunable],
 * opens the warmth line.
 *
 * [tunable] = false shows and picks all three but gives Blue no warmth picker.
 */
@Composable
fun AppearanceSwitch(
    shown: ThemeMode,
    onPick: (ThemeMode) -> Unit,
    modifier: Modifier = Modifier,
    tagPrefix: String = "menu-theme",
    tunable: Boolean = true,
) {
    val p = consoleColours
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The pointerInput(Unit) blocks are never restarted, so they read the current mode and
    // callback through these holders rather than through captured parameters.
    val shownNow = rememberUpdatedState(shown)
    val pick = rememberUpdatedState(onPick)
    val warmth by ConsoleTheme.warmth.collectAsStateWithLifecycle()
    // With no stored warmth, 0.6667 is used, the detent drawn as the tall seam in emberTrack.
    val stored = warmth ?: ConsoleLens.DEFAULT_WARMTH
    val storedNow = rememberUpdatedState(stored)

    // openAt holds the warmth at opening; non-null means the picker is open.
    val openAt = remember { mutableStateOf<Float?>(null) }
    val byKeys = remember { mutableStateOf(false) }
    val dragging = remember { mutableStateOf(false) }
    val saved = remember { mutableStateOf(false) }
    val live = remember { mutableFloatStateOf(stored) }
    val lingerKey = remember { mutableIntStateOf(0) }
    // Starts at 1 so the pixel-to-fraction division never divides by zero before the track is
    // measured.
    val trackPx = remember { mutableFloatStateOf(1f) }
    val ring = remember { Animatable(0f) }
    val focus = remember { FocusRequester() }

    fun moveEmber(to: Float) = move(haptic, live, to)
    fun keepWarmth() = keep(live, storedNow, saved)
    fun closePicker() {
        if (openAt.value == null) return
        keepWarmth()
        openAt.value = null
        dragging.value = false
    }
    fun cancelPicker() {
        val entry = openAt.value ?: return
        // Escape path: restores the warmth from opening and writes nothing, unlike closePicker.
        live.floatValue = entry
        ConsoleTheme.previewWarmth(null)
        openAt.value = null
        dragging.value = false
    }
    fun openPicker(keys: Boolean) =
        open(haptic, shownNow, pick, storedNow, live, saved, byKeys, openAt, lingerKey, keys)

    // Close the picker after a pause with no input; longer when opened by keys.
    LaunchedEffect(openAt.value != null, lingerKey.intValue, dragging.value) {
        // Any change to the open state, lingerKey or dragging cancels the pending delay and starts
        // over. Each input bumps lingerKey, so the picker closes only after a full quiet pause,
        // and never mid-drag.
        if (openAt.value != null && !dragging.value) {
            // Keyboard and accessibility openings get 4000 ms to act; a touch hold gets 1400 ms.
            delay(if (byKeys.value) EmberLine.LINGER_KEYS_MS else EmberLine.LINGER_MS)
            closePicker()
        }
    }
    // Once the picker is open, wait a frame, then move focus to the warmth line.
    LaunchedEffect(openAt.value != null) {
        if (openAt.value != null) {
            // The focusRequester is attached only once the open bar is composed, so this waits a
            // frame for it. runCatching covers a request made before it is attached.
            withFrameNanos {}
            runCatching { focus.requestFocus() }
        }
    }

    // The glyph row fades out as the warmth line fades in over the same place,
    // and back again on dismissal.
    val targetReveal = if (openAt.value != null) 1f else 0f
    val reveal by animateFloatAsState(
        targetReveal,
        motionTween(if (openAt.value != null) OPEN_MS else CLOSE_MS),
        label = "ember-line",
    )
    // Live drags track instantly; external settles glide as one quiet step.
    val track by animateFloatAsState(
        live.floatValue,
        if (dragging.value || reduceMotion()) snap() else tween(STEP_MS),
        label = "ember-thumb",
    )

    Box(
        modifier = modifier
            .consoleWell(p, Seq1Tokens.Radius.Full)
            .padding(3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The row stays laid out at zero alpha under the line, which keeps the switch the same
        // size in both states.
        Row(modifier = Modifier.alpha(1f - reveal), verticalAlignment = Alignment.CenterVertically) {
            for (m in ThemeMode.entries) {
                val on = m == shown
                val warm = tunable && m == ThemeMode.BLUE
                val keycapW by animateFloatAsState(
                    if (on) 1f else 0f, tween(FADE_MS), label = "appearance-cap",
                )
                val glyphTint by animateColorAsState(
                    if (on) p.ink(0.95f) else p.textInk(0.5f),
                    tween(FADE_MS), label = "appearance-tint",
                )
                val base = Modifier
                    .width(SEGMENT_W)
                    .height(HEIGHT)
                    .consoleChrome(p, Seq1Tokens.Radius.Full, alpha = keycapW)
                val gestured = when {
                    // No picker at all: a plain click choice.
                    !warm -> base.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.RadioButton,
                        onClickLabel = "Switch to ${m.label}",
                        onClick = { pick.value(m) },
                    )
                    // Blue with the warmth picker: a tap picks, a hold opens the
                    // picker; keys and accessibility actions do the same.
                    else -> base
                        .pointerInput(Unit) {
                            awaitEachGesture {
                                // requireUnconsumed = false lets the hold start even if an
                                // ancestor already consumed the down. Consuming it keeps the press
                                // from reaching outer gestures.
                                val down = awaitFirstDown(requireUnconsumed = false)
                                down.consume()
                                val holdMs = viewConfiguration.longPressTimeoutMillis
                                // The ring starts sweeping only once the press has lasted a beat.
                                val ringJob = scope.launch {
                                    delay(RING_DELAY_MS)
                                    ring.animateTo(
                                        1f,
                                        tween(
                                            (holdMs - RING_DELAY_MS).toInt().coerceAtLeast(1),
                                            easing = LinearEasing,
                                        ),
                                    )
                                }
                                // true: released in time (a tap); false: moved away or
                                // taken by another gesture; null: held long enough.
                                val released = withTimeoutOrNull(holdMs) {
                                    var outcome: Boolean? = null
                                    while (outcome == null) {
                                        // Only the pointer that started the press counts; other
                                        // fingers are ignored.
                                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                                        outcome = when {
                                            // A vanished or consumed pointer means another gesture
                                            // took it, so this is neither a tap nor a hold.
                                            change == null || change.isConsumed -> false
                                            change.changedToUp() -> true
                                            (change.position - down.position).getDistance() >
                                                viewConfiguration.touchSlop -> false
                                            else -> null
                                        }
                                    }
                                    outcome
                                }
                                ringJob.cancel()
                                // AwaitPointerEventScope only allows its own suspend calls, so
                                // resetting the ring has to go through the outer scope, as the
                                // ring job above does.
                                scope.launch { ring.snapTo(0f) }
                                when (released) {
                                    true -> pick.value(m)
                                    false -> Unit
                                    null -> {
                                        openPicker(keys = false)
                                        // The same touch goes on to move the ember.
                                        dragging.value = true
                                        try {
                                            drag(down.id) { change ->
                                                change.consume()
                                                // Relative move: the pixel delta divided by the
                                                // track width becomes a warmth fraction. On a 200px
                                                // track, a 50px drag adds 0.25. Moves before the new
                                                // track is measured are not counted.
                                                if (trackPx.floatValue > 1f) moveEmber(live.floatValue + change.positionChangeIgnoreConsumed().x / trackPx.floatValue)
                                            }
                                        } finally {
                                            // Runs on release and on cancellation alike, so an
                                            // interrupted drag still commits or clears its
                                            // preview.
                                            keepWarmth()
                                            dragging.value = false
                                            // Restarts the close timer now that dragging is false.
                                            lingerKey.intValue++
                                        }
                                    }
                                }
                            }
                        }
                        .focusable()
                        .onKeyEvent { ev ->
                            // Enter or Space picks this mode; Down opens the warmth picker.
                            if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                            when (ev.key) {
                                // Returning true consumes the key so it doesn't reach other
                                // handlers.
                                Key.Enter, Key.NumPadEnter, Key.Spacebar -> { pick.value(m); true }
                                Key.DirectionDown -> { openPicker(keys = true); true }
                                else -> false
                            }
                        }
                        .semantics(mergeDescendants = true) {
                            role = Role.RadioButton
                            onClick(label = "Switch to ${m.label}") { pick.value(m); true }
                            // Both accessibility routes open the picker as keys do, so they get
                            // the longer linger.
                            onLongClick(label = "Tune warmth") { openPicker(keys = true); true }
                            customActions = listOf(
                                CustomAccessibilityAction("Tune warmth") { openPicker(keys = true); true },
                            )
                        }
                }
                val segment = gestured
                    .testTag("$tagPrefix-${m.wire}")
                    .semantics(mergeDescendants = true) {
                        contentDescription = m.label
                        selected = on
                        stateDescription = if (on) "on" else "off"
                    }
                    // Blue alone wears the hold ring, drawn over the segment as an overlay.
                    .then(if (m == ThemeMode.BLUE) Modifier.holdRing(p) { ring.value } else Modifier)
                Box(segment, contentAlignment = Alignment.Center) {
                    // The glyph itself changes with selection, not only its tint.
                    Image(
                        imageVector = AppearanceIcons.of(m, on),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        colorFilter = ColorFilter.tint(glyphTint),
                    )
                }
            }
        }
        // The warmth line, while the picker is open or still fading out.
        if (openAt.value != null || reveal > 0f) {
            val name = EmberLine.nameAt(live.floatValue)
            val barDescription = "Blue light warmth"
            // Focus, keys and touch attach only while open. During the fade-out the line keeps
            // only its alpha and semantics.
            var barMod = Modifier
                .matchParentSize()
                .alpha(reveal)
                .testTag("$tagPrefix-warmth")
                .semantics(mergeDescendants = true) {
                    contentDescription = barDescription
                    stateDescription = name
                    progressBarRangeInfo = ProgressBarRangeInfo(live.floatValue, 0f..1f)
                    // An accessibility set commits at once instead of waiting for close, then
                    // restarts the linger.
                    setProgress(label = "Set warmth") { v ->
                        moveEmber(v)
                        keepWarmth()
                        lingerKey.intValue++
                        true
                    }
                }
            if (openAt.value != null) {
                barMod = barMod
                    .focusRequester(focus)
                    .focusable()
                    .onKeyEvent { ev ->
                        if (ev.type != KeyEventType.KeyDown) return@onKeyEvent false
                        when (ev.key) {
                            Key.DirectionLeft -> { moveEmber(EmberLine.step(live.floatValue, -1)); lingerKey.intValue++; true }
                            Key.DirectionRight -> { moveEmber(EmberLine.step(live.floatValue, 1)); lingerKey.intValue++; true }
                            // Escape discards the change; Enter keeps it.
                            Key.Escape -> { cancelPicker(); true }
                            Key.Enter, Key.NumPadEnter -> { closePicker(); true }
                            else -> false
                        }
                    }
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            val down = awaitFirstDown(requireUnconsumed = false)
                            down.consume() // claim the gesture — never travels to the page scroll
                            dragging.value = true
                            try {
                                drag(down.id) { change ->
                                    change.consume()
                                    // Absolute move: the touch position over the track width is
                                    // the warmth. 150px on a 200px track gives 0.75.
                                    moveEmber(change.position.x / trackPx.floatValue)
                                    lingerKey.intValue++ // the name lingers after each touch
                                }
                            } finally {
                                // Cancelled drags must not strand a preview mutation.
                                keepWarmth()
                                dragging.value = false
                                lingerKey.intValue++
                            }
                        }
                    }
            }
            Row(
                modifier = barMod.padding(horizontal = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(AppearanceIcons.glassesOutline, null, Modifier.size(12.dp),
                    colorFilter = ColorFilter.tint(p.ink(0.55f)))
                Spacer(Modifier.width(7.dp))
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .onSizeChanged { trackPx.floatValue = it.width.coerceAtLeast(1).toFloat() }
                        // The track: a gradient core, the detents drawn in, the ember on top.
                        .emberTrack(p) { track },
                )
                Spacer(Modifier.width(7.dp))
                Image(AppearanceIcons.glassesFilled, null, Modifier.size(12.dp),
                    colorFilter = ColorFilter.tint(p.ink(0.55f)))
            }
            // The warmth name in a popup below the switch, fading with the line.
            LensPopup(Below, properties = PopupProperties(focusable = false)) {
                Box(
                    Modifier
                        .alpha(reveal)
                        .consoleChrome(p, Seq1Tokens.Radius.Full, elevated = true)
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                        .testTag("$tagPrefix-warmth-name")
                        .semantics {
                            // "saved" appears only after keepWarmth has written a changed value
                            // since opening.
                            contentDescription = if (saved.value) "$name, saved" else name
                        },
                ) {
                    CapsLabel(
                        text = if (saved.value) "$name \u00b7 saved" else name,
                        colour = p.textInk(0.9f),
                        size = 9,
                    )
                }
            }
        }
    }
}

/**
 * The hold ring: one hairline arc around the segment, swept by the hold that
 * opens the warmth line. Reads the animated value only from a draw-phase
 * lambda, so the per-frame invalidation never leaves the draw scope.
 */
private fun Modifier.holdRing(p: ConsolePalette, progress: () -> Float): Modifier = drawWithContent {
    // The content is drawn first so the arc sits on top of it.
    drawContent()
    val t = progress()
    if (t > 0f) {
        // Inset 2dp from the smaller side. A 72x60px segment at density 2 gives a radius of 30 − 4
        // = 26px.
        val r = size.minDimension / 2f - 2.dp.toPx()
        val c = Offset(size.width / 2f, size.height / 2f)
        // A start of -90° is twelve o'clock; the sweep grows clockwise to a full circle at t = 1.
        drawArc(
            color = p.ink(0.7f),
            startAngle = -90f,
            sweepAngle = 360f * t,
            useCenter = false,
            topLeft = Offset(c.x - r, c.y - r),
            size = Size(r * 2, r * 2),
            style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round),
        )
    }
}

/**
 * The track: a 2dp core shifting from ink through Amber to Red, with the
 * detents drawn in and the ember sitting at the given position.
 */
private fun Modifier.emberTrack(p: ConsolePalette, at: () -> Float): Modifier = drawBehind {
    val y = size.height / 2f
    val stroke = 2.dp.toPx()
    val core = Brush.horizontalGradient(
        listOf(p.ink(0.9f), p.amber, p.red),
    )
    drawLine(brush = core, start = Offset(0f, y), end = Offset(size.width, y),
        strokeWidth = stroke, cap = StrokeCap.Round)
    // The detents; the one at 0.6667 stands taller and darker.
    for (d in EmberLine.detents) {
        // Detent positions are fractions of the track width, on the same scale as the ember.
        val x = size.width * d
        // A tolerance match, since the detent value need not equal 0.6667 exactly.
        val seam = abs(d - ConsoleLens.DEFAULT_WARMTH) < 0.001f
        val h = (if (seam) 10.dp else 6.dp).toPx()
        drawLine(
            color = p.ink(if (seam) 0.5f else 0.28f),
            start = Offset(x, y - h / 2),
            end = Offset(x, y + h / 2),
            strokeWidth = 1.dp.toPx(),
        )
    }
    // at() is read here in the draw phase, so thumb animation frames only redraw.
    val ember = size.width * at()
    // A faint 9dp halo is drawn first, then the 6dp ember over it.
    drawCircle(color = p.ink(0.12f), radius = 9.dp.toPx(), center = Offset(ember, y))
    drawCircle(color = p.ink(0.95f), radius = 6.dp.toPx(), center = Offset(ember, y))
}

/** Moves the ember to [to], snapped to the line, with a tick on each detent crossed; previews it. */
internal fun move(haptic: HapticFeedback, live: MutableFloatState, to: Float) {
    val n = EmberLine.snap(to)
    // Checked before live is overwritten, because ticks compares the old and new positions.
    if (EmberLine.ticks(live.floatValue, n)) haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
    live.floatValue = n
    ConsoleTheme.previewWarmth(n)
}

/** Stores the live warmth when it differs from [storedNow], marking it [saved]; ends the preview. */
internal fun keep(live: MutableFloatState, storedNow: State<Float>, saved: MutableState<Boolean>) {
    // Writes only a real change, so float noise or an unmoved ember never stores a value or
    // shows "saved".
    if (abs(live.floatValue - storedNow.value) > 0.0001f) {
        ConsoleTheme.setWarmth(live.floatValue)
        saved.value = true
    }
    // The preview is always cleared, whether or not anything was written.
    ConsoleTheme.previewWarmth(null)
}

/** Opens the warmth picker (selecting Blue first) at the stored warmth. */
internal fun open(
    haptic: HapticFeedback,
    shownNow: State<ThemeMode>,
    pick: State<(ThemeMode) -> Unit>,
    storedNow: State<Float>,
    live: MutableFloatState,
    saved: MutableState<Boolean>,
    byKeys: MutableState<Boolean>,
    openAt: MutableState<Float?>,
    lingerKey: MutableIntState,
    keys: Boolean,
) {
    // Opening the picker from another mode selects Blue first.
    if (shownNow.value != ThemeMode.BLUE) pick.value(ThemeMode.BLUE)
    live.floatValue = storedNow.value
    saved.value = false
    byKeys.value = keys
    openAt.value = storedNow.value
    ConsoleTheme.previewWarmth(storedNow.value)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // Bumped even if the picker is already open, so reopening restarts the linger timer.
    lingerKey.intValue++
}

/** Places a popup just under its anchor, centred on it and kept inside the window. */
internal object Below : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = anchorBounds.left + (anchorBounds.width - popupContentSize.width) / 2
        return IntOffset(x.coerceIn(0, max(0, windowSize.width - popupContentSize.width)), anchorBounds.bottom)
    }
}
