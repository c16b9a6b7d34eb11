package net.midevio.kit.ui

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import java.awt.Toolkit

/** Whether motion is reduced, as [KitMotion] reports it. */
@Composable
fun reduceMotion(): Boolean = KitMotion.reduced.collectAsState().value

/** A [ms] tween, or a snap while motion is reduced. */
@Composable
fun <T> motionTween(ms: Int): AnimationSpec<T> = motionTweenOf(reduceMotion(), ms)

/** A [ms] tween, or a snap when [reduced]. */
fun <T> motionTweenOf(reduced: Boolean, ms: Int): AnimationSpec<T> =
    if (reduced) snap() else tween(ms, easing = Seq1Tokens.Motion.Curve.Standard)

/** The desktop's "animations off" setting where the JVM exposes it (GTK's XSettings), else false. */
fun systemReducesMotion(): Boolean =
    Toolkit.getDefaultToolkit().getDesktopProperty("gnome.Gtk/EnableAnimations") == 0
