package net.midevio.kit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.midevio.kit.core.AuthError
import java.net.UnknownHostException

/**
 * Sign-in surface. The [signIn] method draws its panel beneath the product wordmark, and every
 * failure it reports surfaces as a selectable message.
 *
 * [product] is shown in the wordmark.
 *
 * [anchored] places the wordmark and panel inside a WordmarkStage(). When it's false the wordmark
 * sits in a plain column between two weighted spaces instead.
 */
@Composable
fun LoginScreen(
    product: String,
    signIn: SignInMethod,
    anchored: Boolean = false,
) {
    // Null means no message. Only the panel's callback sets it, and remember keeps it only while
    // this screen stays composed.
    var error by remember { mutableStateOf<String?>(null) }

    if (anchored) {
        Box(
            modifier = Modifier.fillMaxSize().background(Seq1.lockBg).padding(horizontal = 32.dp),
        ) {
            WordmarkStage(
                wordmark = { Seq1Wordmark(product, it) },
                content = {
                    Spacer(Modifier.height(48.dp))
                    signIn.Panel { error = it }
                    Spacer(Modifier.height(20.dp))
                    Text(
                        text = signIn.note,
                        color = Seq1.display(0.35f),
                        textAlign = TextAlign.Center,
                        style = mono(10, letterSpacing = Track.wide),
                    )
                    Box(
                        modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 20.dp),
                        contentAlignment = Alignment.TopCenter,
                    ) {
                        // With no error the weighted box still reserves its space, so the panel
                        // doesn't shift when a message appears.
                        error?.let { msg ->
                            SelectionContainer {
                                Text(
                                    text = msg,
                                    modifier = Modifier.fillMaxWidth(),
                                    color = Seq1.red400,
                                    textAlign = TextAlign.Center,
                                    style = mono(11),
                                )
                            }
                        }
                    }
                },
            )
        }
        // Returning here keeps the column layout below from being composed as well, which would
        // draw a second wordmark and panel.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Seq1.lockBg).padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the weighted error box share the leftover height equally, so the
        // wordmark and panel stay centred whether or not a message is shown.
        Spacer(Modifier.weight(1f))
        Seq1Wordmark(product = product, sizeSp = 48)
        Spacer(Modifier.height(48.dp))
        signIn.Panel { error = it }
        Spacer(Modifier.height(20.dp))
        Text(
            text = signIn.note,
            color = Seq1.display(0.35f),
            textAlign = TextAlign.Center,
            style = mono(10, letterSpacing = Track.wide),
        )
        // Errors take the space below the note. Selectable, so a key can be copied.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 20.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            error?.let { msg ->
                SelectionContainer {
                    Text(
                        text = msg,
                        modifier = Modifier.fillMaxWidth(),
                        color = Seq1.red400,
                        textAlign = TextAlign.Center,
                        style = mono(11),
                    )
                }
            }
        }
    }
}

/** The human sentence for a failed sign-in. An unauthorised key gets the literal key text.
 *
 *  [host] names the server when it can't be reached. */
fun signInErrorMessage(e: Throwable, host: String = "the server"): String {
    // This check runs before the generic fallback so the key ends up on its own line, where it can
    // be selected and copied.
    if (e is AuthError.UnauthorisedPubkey) {
        return "This key isn't authorised yet:\n${e.pubkey}"
    }
    // With the default host this reads "Can't reach the server. Check the connection and try
    // again."
    if (e is UnknownHostException) return "Can't reach $host. Check the connection and try again."
    // A throwable with a null message falls back to toString, which names its class.
    return e.message ?: e.toString()
}
