/*
 * Compose UI tests for the sign-in, lock and wordmark screens. The login test supplies a
 * SignInMethod whose panel reports an error through onChange and checks both the note and the
 * error appear, then checks how an unauthorised-pubkey error is worded. The lock test drives
 * LockScreen through a mutable status, and the wordmark test measures its layout with a real
 * TextMeasurer.
 */
package net.midevio.kit.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.npubOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import kotlin.math.abs

class ScreensTest {
    @get:Rule val rule = createComposeRule()

    @Test fun u1LoginScreenShowsPanelNoteAndReportedError() {
        val method = object : SignInMethod {
            override val note = "Scan the code with your signer"
            // Tapping this button passes the message to onChange, which LoginScreen is expected to
            // show.
            @Composable override fun Panel(onChange: (String?) -> Unit) =
                QuietButton("Sign in") { onChange("The relay did not answer") }
        }
        rule.setContent { LoginScreen("Sessions", method) }
        rule.onNodeWithText("Scan the code with your signer").assertExists()
        rule.onNodeWithContentDescription("Sign in").performClick()
        rule.onNodeWithText("The relay did not answer").assertExists()

        val hex = DeviceKey.generate().pubkey
        // The revoked key has to appear as its npub, and the text has to mention removal.
        val msg = signInErrorMessage(AuthError.UnauthorisedPubkey(hex, reason = "revoked"), "studio")
        assertTrue(msg, msg.contains(npubOf(hex)) && msg.contains("removed"))
    }

    @Test fun u2LockScreenUnlocksWhenIdleAndShowsFailure() {
        var unlocks = 0
        // A mutable state, so changing status after setContent recomposes LockScreen in place.
        var status by mutableStateOf("LOCKED")
        rule.setContent { LockScreen("Sessions", status) { unlocks++ } }
        // In LOCKED status the unlock tag fires the callback once.
        rule.onNodeWithTag("lock-unlock").performClick()
        assertEquals(1, unlocks)
        // FAILED switches the text to the retry prompt.
        status = "FAILED"
        rule.onNodeWithText("Tap the key to try again").assertExists()
    }

    @Test fun u3WordmarkIsMeasuredOnItsInk() {
        var taps = 0
        rule.setContent { Seq1Wordmark("Sessions"); VintageButton("Open") { taps++ } }
        rule.onNodeWithContentDescription("SEQ1 Sessions").assertExists()
        // VintageButton shows its label upper-cased, so the node is found as OPEN.
        rule.onNodeWithText("OPEN").performClick()
        assertEquals(1, taps)

        // Density 1 makes a pixel one dp, so the widths below are plain comparable numbers.
        val density = Density(1f)
        val measurer = TextMeasurer(createFontFamilyResolver(), density, LayoutDirection.Ltr)
        val l = wordmarkLayout(measurer, TextStyle.Default, 48.sp, density, "SESSIONS")
        // SEQ1's ink needs a real width and the whole layout has to be wider; the SESSIONS ink is
        // expected to match it within 1 px.
        assertTrue(l.seq1Ink.width > 10f && l.width > l.seq1Ink.width)
        assertTrue("${l.sessionsInk.width} vs ${l.seq1Ink.width}", abs(l.sessionsInk.width - l.seq1Ink.width) < 1f)
    }
}
