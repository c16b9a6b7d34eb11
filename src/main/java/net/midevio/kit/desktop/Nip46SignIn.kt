package net.midevio.kit.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import net.midevio.kit.core.AuthClient
import net.midevio.kit.core.Nip46Client
import net.midevio.kit.core.Nip46Pairing
import net.midevio.kit.core.Nip46Signer
import net.midevio.kit.core.SessionToken
import net.midevio.kit.core.nip46Perms
import net.midevio.kit.ui.ClientReporter
import net.midevio.kit.ui.QrCode
import net.midevio.kit.ui.QuietButton
import net.midevio.kit.ui.SignInMethod
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.consoleColours
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.signInErrorMessage
import okhttp3.OkHttpClient

/**
 * "Scan with Amber" (NIP-46): shows a `nostrconnect://` pairing QR and signs in
 * **in this window**.
 *
 * This client mints the pairing payload and completes the handshake itself
 * through `Nip46Client`/`Nip46Signer`, then hands the public key, the session
 * token and the pairing to the [onSignedIn] callback.
 */
class Nip46SignIn(
    private val http: OkHttpClient,
    private val apiBase: String,
    private val appName: String,
    private val serverName: String,
    private val copyToClipboard: (String) -> Unit,
    private val onSignedIn: suspend (String, SessionToken, Nip46Pairing?) -> Unit,
    /** Sign-in endpoint on [apiBase]. */
    private val authPath: String = "/api/auth/session",
    /** Requested NIP-46 permissions; [nip46Perms] by default. */
    private val perms: String = nip46Perms(),
    /** Relays the pairing goes through; [Nip46Client.DEFAULT_RELAYS] by default. */
    private val relays: List<String> = Nip46Client.DEFAULT_RELAYS
) : SignInMethod {

    override val note = "Your key stays in Amber on your phone. This computer never sees your nsec."

    @Composable
    override fun Panel(onChange: (String?) -> Unit) {
        // One Nip46Client per attempt: reused across connect + get_public_key +
        // sign_event, and replaced by a fresh one on "New code". `attempt` keys the
        // session, its states and the flow, so a new code = new session+flow together.
        // `DisposableEffect` closes it on a new code and on panel unmount.
        var attempt by remember { mutableIntStateOf(0) }
        val session = remember(attempt) { Nip46Client(http, Nip46Client.newPairing(relays)).start() }
        DisposableEffect(session) { onDispose { session.close() } }
        // "scan with Amber" means waiting on your phone, "connected" means the link is up.
        var status by remember(attempt) { mutableStateOf("SCAN WITH AMBER") }
        var failed by remember(attempt) { mutableStateOf(false) }
        // Keyed on the session, so the QR and the copied link always carry the current pairing,
        // never one that has been closed.
        val uri = remember(session) { session.connectUri(appName = appName, perms = perms) }

        // Keyed on the session: a new code tears this down (scope cancellation)
        // and starts one fresh, so a stale failure can't bleed into the new QR.
        LaunchedEffect(session) {
            // Clears any message left by the previous attempt as soon as the new code is shown.
            onChange(null)
            // TimeoutCancellationException is itself a CancellationException, so its catch has to stay
            // above the other two or a request that timed out would not show as an expired code.
            try {
                // Ten minutes to pair before the code expires.
                if (session.awaitPairing(600_000L) == null) {
                    failed = true
                    status = "CODE EXPIRED"
                    return@LaunchedEffect
                }
                status = "CONNECTED · APPROVE IN AMBER"
                // Asked only after pairing, because the session has no peer to answer before then.
                val pubkey = session.getPublicKey()
                status = "SIGNING IN…"
                val authClient =
                    AuthClient(baseUrl = apiBase, http = http, path = authPath, product = appName)
                // Login signatures are requested over the paired session for this public key, not
                // made with a local key.
                val signer = Nip46Signer(session, pubkey)
                val token = authClient.login(signer)
                // Runs inside the effect, so if the panel leaves composition before this returns,
                // the callback is cancelled along with the flow.
                onSignedIn(pubkey, token, session.paired(pubkey))
            } catch (e: TimeoutCancellationException) {
                failed = true
                status = "CODE EXPIRED"
                // no error message: the panel itself offers a new code.
            } catch (e: CancellationException) {
                // A new code or the panel leaving composition: not a sign-in failure.
                throw e
            } catch (e: Exception) {
                failed = true
                status = "NOT SIGNED IN"
                onChange(signInErrorMessage(e, serverName))
                ClientReporter.error("nip46 sign-in", e)
            }
        }

        // QR, status and pairing link; a failed attempt offers a new code.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            QrCode(uri)
            Spacer(Modifier.height(16.dp))
            Text(
                status, color = if (failed) consoleColours.red else consoleColours.textInk(0.6f),
                textAlign = TextAlign.Center, style = mono(11, letterSpacing = Track.x2)
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "copy pairing link",
                color = consoleColours.textInk(0.46f), style = mono(9, letterSpacing = Track.wide),
                modifier = Modifier.clickable { copyToClipboard(uri) }.padding(4.dp)
            )
            // Offered only after a failure: while waiting, the shown code is still live.
            if (failed) {
                Spacer(Modifier.height(12.dp))
                // Bumping attempt re-keys the session, status, failed flag, URI and effect
                // together; the old session is closed by its DisposableEffect.
                QuietButton("New code", Modifier.width(264.dp)) { attempt++ }
            }
        }
    }
}
