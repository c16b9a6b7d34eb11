package net.midevio.kit.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Lock screen: wordmark, fingerprint badge, status line, Unlock button. */
@Composable
fun LockScreen(product: String, status: String, anchored: Boolean = false, onUnlock: () -> Unit) {
    if (anchored) {
        Box(Modifier.fillMaxSize().background(Seq1.lockBg)) {
            WordmarkStage(wordmark = { Seq1Wordmark(product, it) }) {
                Spacer(Modifier.height(40.dp))
                LockBody(status, onUnlock)
            }
        }
        // Returns early so the centred column below is not drawn as well.
        return
    }
    Column(Modifier.fillMaxSize().background(Seq1.lockBg), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Seq1Wordmark(product, 48)
        Spacer(Modifier.height(40.dp))
        LockBody(status, onUnlock)
    }
}

@Composable
private fun ColumnScope.LockBody(s: String, onUnlock: () -> Unit) {
        Box(Modifier.size(72.dp).background(Color.White.copy(alpha = 0.05f), CircleShape), contentAlignment = Alignment.Center) {
            Fingerprint()
        }
        Spacer(Modifier.height(16.dp))
        // Only the exact text "FAILED" is replaced. Any other status is shown unchanged.
        Text(
            if (s == "FAILED") "Couldn't confirm — try again" else s,
            color = if (s == "FAILED") Color(0xFF4287F5) else Seq1.display,
            fontSize = 12.sp, fontFamily = mono, letterSpacing = 3.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        // "CONFIRMING…" must match with the single ellipsis character. Only the label changes, and
        // the click still reaches onUnlock.
        VintageButton(
            if (s == "CONFIRMING…") "Unlocking…" else "Unlock",
            modifier = Modifier.widthIn(min = 200.dp),
            onClick = { onUnlock() },
        )
}

@Composable
private fun Fingerprint() {
    Canvas(Modifier.size(36.dp)) {
        val c = Color(0xFF4287F5)
        val sw = 1.5.dp.toPx()
        // Concentric arcs around the centre, each wider and with a longer sweep.
        for (i in 1..4) {
            // With the 36dp canvas, half the size is 18dp, so the radii are 4, 8, 12 and 16dp. The
            // 1.5dp stroke reaches out to 16.75dp, so the outer arc is not clipped.
            val r = size.minDimension / 2 * i / 4.5f
            // Angles run clockwise from 3 o'clock. Starting at 200° with sweeps of 150–180° keeps
            // each arc across the upper half of its circle.
            drawArc(c, startAngle = 200f, sweepAngle = 140f + i * 10f, useCenter = false,
                topLeft = Offset(center.x - r, center.y - r),
                size = Size(r * 2, r * 2),
                style = Stroke(width = sw, cap = StrokeCap.Round))
        }
    }
}
