package net.midevio.kit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import net.midevio.kit.core.AuthError
import net.midevio.kit.core.npubOf
import java.net.UnknownHostException

/**
 * The sign-in stage: the page, the wordmark, the method's panel, its note, and a red error line. Any method
 * plugs into [signIn]; whatever error its panel reports is shown in the red line below it.
 */
@Composable
fun LoginScreen(
    product: String,
    signIn: SignInMethod,
    /**
     * Anchors the whole stage (wordmark, panel, the red line) to the top instead of centring it vertically.
     */
    anchored: Boolean = false,
) {
    // Kept here rather than in the panel, so the red line sits outside the panel. The last message
    // the panel reports replaces the previous one.
    var error by remember { mutableStateOf<String?>(null) }
    // Both layouts use the night palette; `p` must be read inside this provider, or it would pick
    // up the outer palette.
    CompositionLocalProvider(LocalConsolePalette provides ConsolePalette.night) {
        val p = consoleColours
        if (anchored) {
            // The shared `WordmarkStage` lays out the wordmark; the panel, note and error line go below it.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(p.page)
                    .padding(horizontal = 32.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                WordmarkStage(
                    wordmark = { size -> Seq1Wordmark(product, size) },
                ) {
                    Spacer(Modifier.height(48.dp))
                    signIn.Panel { error = it }
                    Spacer(Modifier.height(20.dp))
                    Text(signIn.note, color = p.textInk(0.46f), textAlign = TextAlign.Center, style = mono(10, letterSpacing = Track.wide))
                    // Must be called from column content, because `LoginError` applies
                    // `Modifier.weight`. In this layout it fills whatever height is left under the
                    // note.
                    LoginError(error)
                }
            }
        } else {
            // Centred on the page: a weighted spacer above, the weighted error box below.
            Column(
                Modifier
                    .fillMaxSize()
                    .background(p.page)
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Carries the same weight as the error box below, so the two share the free height
                // equally and the block stays centred however long the error text grows.
                Spacer(Modifier.weight(1f))
                Seq1Wordmark(product, 48)
                Spacer(Modifier.height(48.dp))
                signIn.Panel { error = it }
                Spacer(Modifier.height(20.dp))
                Text(signIn.note, color = p.textInk(0.46f), textAlign = TextAlign.Center, style = mono(10, letterSpacing = Track.wide))
                LoginError(error)
            }
        }
    }
}

/**
 * The red sign-in line: centred (the panel's own note above it is centred too, so the two read as one block)
 * and it grows with its text inside a weighted box that takes the space left in the column.
 */
@Composable
private fun ColumnScope.LoginError(error: String?) {
    // The box is always laid out; it only has content when there's an error.
    Box(
        Modifier.weight(1f).fillMaxWidth().padding(top = 20.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // On null the weighted box is still laid out empty, so the panel does not move when an
        // error appears or clears.
        error?.let {
            // Selectable, so the failure message can be copied.
            SelectionContainer {
                Text(it, Modifier.fillMaxWidth(), color = consoleColours.red, style = mono(11), textAlign = TextAlign.Center)
            }
        }
    }
}

// ── Shared console primitives ──────────────────────────────────────────────────────────────────────

/**
 * A console button with no filled surface: a pill in console chrome with centred spaced caps. When not
 * [enabled] it is dimmed.
 */
@Composable
fun QuietButton(label: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val p = consoleColours
    Box(
        modifier
            .height(48.dp)
            .alpha(if (enabled) 1f else 0.6f)
            .consoleChrome(p, radius = 24.dp)
            .semantics {
                contentDescription = label
                role = Role.Button
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClickLabel = label,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        CapsLabel(label, size = 12, colour = p.ink(0.90f))
    }
}

/** Turns a sign-in failure into a message for the user. */
fun signInErrorMessage(e: Throwable, host: String = "the server"): String = when {
    // Checked before the host test, so a rejected key always gets reason-specific text.
    e is AuthError.UnauthorisedPubkey -> unauthorisedKeyMessage(e, host)
    isUnknownHost(e) -> "Can't reach $host. Check the connection and try again."
    else -> e.message ?: e.toString()
}

/** Whether [e] is a failed host-name lookup. */
fun isUnknownHost(e: Throwable): Boolean = e is UnknownHostException

/**
 * Reason-aware copy for a login the server turned away, with the key named as an npub: the server's own
 * non-blank message if it sent one, else distinct text for `revoked` (the key was linked but removed),
 * `owner_app_only` (only the owner's app or its linked devices may sign in), and any other reason (not on
 * the allowlist).
 */
fun unauthorisedKeyMessage(e: AuthError.UnauthorisedPubkey, host: String = "the server"): String {
    // A server message wins even over a known reason. A blank one counts as absent.
    e.serverMessage?.takeIf { it.isNotBlank() }?.let { return it }
    // If the key can't be encoded as an npub, the raw pubkey is shown as it is.
    val npub = runCatching { npubOf(e.pubkey) }.getOrDefault(e.pubkey)
    // Reasons are matched exactly. A null or unknown reason gets the allowlist wording.
    return when (e.reason) {
        "revoked" ->
            "The key $npub was linked to $host but has been removed. Link this device again."
        "owner_app_only" ->
            "$host is the SEQ1 on that machine: only its own app, or a device linked to it, " +
                "signs in there. The key $npub is neither."
        else ->
            "$host doesn't accept the key $npub: it is not on its allowlist."
    }
}
