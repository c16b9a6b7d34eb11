/*
 * Compose UI tests for the kit's widgets, fonts and drawing helpers. Most tests set content with
 * the compose rule, find nodes by tag, text or content description, and assert clicks, presence or
 * size. Some render and inspect pixels, and the QR test decodes the generated matrix with ZXing to
 * prove it round-trips. Several change mutable state after setContent to check that widgets follow
 * new input.
 */
package net.midevio.kit.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import kotlin.math.roundToInt

class WidgetsTest {
    @get:Rule val rule = createComposeRule()

    @Test fun u5ConsoleLookRendersAndReacts() {
        var taps = 0
        rule.setContent {
            Column {
                // The tag is the handle the click below uses, and the caps label renders as REC.
                ChromeKey(48.dp, "Record", { taps++ }, Modifier.consoleWell(consoleColours, 8.dp), tag = "key") { CapsLabel("rec") }
                // A known model name shows upper-cased, while an unknown one renders no text.
                ModelBadge("opus"); ModelBadge("unknown")
                Lamp(DeviceColours.of("p5"), state = "armed")
                Spacer(Modifier.width(20.dp).height(10.dp).consoleChrome(consoleColours, DeckShapes.R4, elevated = true))
            }
        }
        rule.onNodeWithTag("key").performClick()
        assertEquals(1, taps)
        rule.onNodeWithText("REC").assertExists()
        rule.onNodeWithText("OPUS").assertExists()
        rule.onNodeWithText("UNKNOWN").assertDoesNotExist()
        // The p5 device name maps to the P5 token colour.
        assertEquals(Seq1Tokens.Colour.Device.P5, DeviceColours.of("p5"))
    }

    @Test fun u6LensWindowsShowTheirContent() {
        var dismissed = false
        rule.setContent {
            LensPopup { Text("in popup") }
            LensDialog(onDismissRequest = { dismissed = true }) { QuietButton("Close") { dismissed = true } }
        }
        rule.onNodeWithText("in popup").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()
        assertTrue(dismissed)
    }

    @Test fun u7KitTextLaysOutInTheBundledFonts() {
        // Two runs, the second in poppins; markedRuns against a mono base style is expected to
        // find exactly one.
        val text = buildAnnotatedString { append("run "); withStyle(SpanStyle(fontFamily = poppins)) { append("mark") } }
        var width = 0
        rule.setContent { Text(text, fontFamily = mono, onTextLayout = { width = it.size.width }) }
        rule.onNodeWithText("run mark").assertExists()
        assertTrue(width > 0)
        assertEquals(1, markedRuns(text, TextStyle(fontFamily = mono)).size)
        // Each bundled family holds at least three fonts.
        for (f in listOf(mono, sans, poppins, poppinsMark)) assertTrue((f as FontListFontFamily).fonts.size >= 3)
        // kitFontName maps a bold mono font to its resource name.
        assertEquals("jetbrainsmono_nl_bold", kitFontName(mono(12, androidx.compose.ui.text.font.FontWeight.Bold)))
    }

    @Test fun u7UnderlineRunsToTheEndOfALineWrappedMidWord() {
        var layout: TextLayoutResult? = null
        // Thirty-six capitals with no spaces in 120 dp force a break inside the word.
        val text = buildAnnotatedString { withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append("ABCDEFHIKLMNTUVWXZ".repeat(2)) } }
        rule.setContent {
            Text(text, Modifier.width(120.dp).testTag("u"), color = Color.Black, fontFamily = mono, fontSize = 14.sp, onTextLayout = { layout = it })
        }
        val shot = rule.onNodeWithTag("u").captureToImage().toPixelMap()
        val l = layout!!
        assertTrue(l.lineCount > 1)
        // The underline's row under the first line, below its baseline.
        val y = l.getLineBaseline(0).roundToInt() + (with(rule.density) { 14.sp.toPx() } * 0.155f).roundToInt()
        // Counts pixels in that row with alpha above one half; more than 90% of the first line's
        // right edge must be covered, so the underline reaches the wrap point.
        assertTrue((0 until shot.width).count { shot[it, y].alpha > 0.5f } > l.getLineRight(0) * 0.9f)
    }

    @Test fun u8GridTableShowsRowsAndFollowsThem() {
        // Both are state, so later edits to header or rows recompose the table.
        var header by mutableStateOf(listOf(AnnotatedString("name"), AnnotatedString("time")))
        var rows by mutableStateOf(listOf(listOf(AnnotatedString("alpha"), AnnotatedString("12 ms"))))
        rule.setContent {
            GridTable(header, rows, TextStyle(fontFamily = mono), TextStyle(fontFamily = mono),
                Color.Gray, Color.DarkGray, Modifier.width(300.dp).testTag("grid"))
        }
        rule.onNodeWithText("alpha").assertExists()
        rows = rows + listOf(listOf(AnnotatedString("beta"), AnnotatedString("7 ms")))
        rule.onNodeWithText("beta").assertExists()
        // The modifier's width holds whatever the content, so the grid stays exactly 300 dp.
        rule.onNodeWithTag("grid").assertWidthIsEqualTo(300.dp)
        // A column added to the header alone, the rows unchanged.
        header = header + AnnotatedString("host")
        rule.onNodeWithText("host").assertExists()
    }

    @Test fun u9QrMatrixDecodesBackToItsText() {
        val text = "seq1://link?v=1&secret=abc"
        val m = qrMatrix(text)
        // Four pixels per module with a four-module margin on each side: n = (size + 8) * 4, so a
        // 25-module matrix gives 132.
        val s = 4
        val n = (m.size + 8) * s
        // Maps a pixel index to module coordinates by dividing by the scale and subtracting the
        // margin; in the 25-module case index 16 maps to x = 16 / 4 - 4 = 0. Pixels outside the
        // matrix stay white (-1).
        val px = IntArray(n * n) { i ->
            val x = i % n / s - 4
            val y = i / n / s - 4
            if (x in 0 until m.size && y in 0 until m.size && m[x, y]) 0xFF000000.toInt() else -1
        }
        // ZXing has to read the same text back, showing the matrix encodes it.
        assertEquals(text, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(n, n, px)))).text)
        rule.setContent { QrCode(text, Modifier.testTag("qr"), size = 120.dp) }
        // QrCode's size argument sets the node width.
        rule.onNodeWithTag("qr").assertWidthIsEqualTo(120.dp)
    }

    @Test fun u11StepRailOpensDetailOfTheActiveStep() {
        // Sign is active, so only its detail, index 1, shows.
        var steps by mutableStateOf(listOf(RailStep("Pair", StepState.Done), RailStep("Sign", StepState.Active)))
        rule.setContent { StepRail(steps) { i -> Text("detail $i") } }
        rule.onNodeWithText("Pair").assertExists()
        rule.onNodeWithText("detail 1").assertExists()
        rule.onNodeWithText("detail 0").assertDoesNotExist()
        // With no active step, the failed step's detail opens instead.
        steps = listOf(RailStep("Pair", StepState.Failed), RailStep("Sign", StepState.Pending))
        rule.onNodeWithText("detail 0").assertExists()
    }

    @Test fun u12TextStackAndRhythmRow() {
        var taps = 0
        rule.setContent {
            Column {
                // Includes an empty Meta line; only the body text and the row click are asserted.
                TextStack(listOf(StackLine("Title", LineRole.Title), StackLine("", LineRole.Meta), StackLine("Body", LineRole.Body)))
                RhythmRow(tag = "row", onClick = { taps++ }) { Text("Row text") }
            }
        }
        rule.onNodeWithText("Body").assertExists()
        rule.onNodeWithTag("row").performClick()
        assertEquals(1, taps)
    }

    @Test fun u13HideOnScrollHidesTheHeaderWhileScrolling() {
        // Created outside composition so hiddenFraction can be read after the swipe.
        val state = HideOnScrollState()
        rule.setContent {
            // pad is the header space the content reserves with its top spacer.
            HideOnScrollFrame(state, 56.dp, Color.Black, topInset = 0.dp, header = { Text("Head") }) { pad ->
                val scroll = rememberScrollState()
                Column(Modifier.testTag("list").verticalScroll(scroll).scrollFadeEnd(scroll)) {
                    Spacer(Modifier.height(pad))
                    // Sixty rows make the column long enough to scroll.
                    repeat(60) { Text("item $it") }
                }
            }
        }
        rule.onNodeWithText("Head").assertExists()
        rule.onNodeWithTag("list").performTouchInput { swipeUp() }
        rule.waitForIdle()
        // The swipe up scrolls the list, which has to hide at least part of the header.
        assertTrue(state.hiddenFraction > 0f)
    }
}
