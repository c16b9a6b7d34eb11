// The host app's part, and no more: a KitHost for the desktop, the kit's start-up in the order its
// comments give, and one window that signs in, locks and shows the signed-in screen.
// Settings: KIT_API_BASE (or -Dkit.api) is the sign-in service, KIT_RELAYS (or -Dkit.relays) the
// comma-separated NIP-46 relays.
package net.midevio.kit.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import net.midevio.kit.core.npubOf
import net.midevio.kit.desktop.DesktopPaths
import net.midevio.kit.desktop.FilePrefs
import net.midevio.kit.desktop.GuiSession
import net.midevio.kit.desktop.Java2dPipeline
import net.midevio.kit.desktop.NativeCrashScan
import net.midevio.kit.desktop.Nip46SignIn
import net.midevio.kit.desktop.ReportedWindowErrors
import net.midevio.kit.desktop.TokenStore
import net.midevio.kit.desktop.UnifiedChrome
import net.midevio.kit.ui.AppearanceSwitch
import net.midevio.kit.ui.ClientReporter
import net.midevio.kit.ui.ConsoleTheme
import net.midevio.kit.ui.E2eReadOnly
import net.midevio.kit.ui.Haptic
import net.midevio.kit.ui.Kit
import net.midevio.kit.ui.KitHost
import net.midevio.kit.ui.KeyValueStore
import net.midevio.kit.ui.LockScreen
import net.midevio.kit.ui.LoginScreen
import net.midevio.kit.ui.ProvideConsolePalette
import net.midevio.kit.ui.Seq1HeaderLockup
import net.midevio.kit.ui.Seq1Theme
import net.midevio.kit.ui.ThemeMode
import net.midevio.kit.ui.consoleColours
import net.midevio.kit.ui.consoleThemeMode
import okhttp3.OkHttpClient

private const val PRODUCT = "KIT"
private val started = System.currentTimeMillis()

private fun setting(env: String, prop: String, default: String) = System.getProperty(prop) ?: System.getenv(env) ?: default

class DesktopHost : KitHost {
    override val productName = PRODUCT
    override val debug = true
    override val http: OkHttpClient = OkHttpClient.Builder().addInterceptor(E2eReadOnly.interceptor).build()
    override val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    override val storageDir: File get() = DesktopPaths.home
    override fun prefs(name: String): KeyValueStore = FilePrefs(name)
    override fun haptic(kind: Haptic) = Unit
    override fun copyToClipboard(text: String) =
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    override fun openUrl(url: String) = Desktop.getDesktop().browse(URI(url))
    override fun log(tag: String, message: String) = println("[$tag] $message")
    override val clientName = "kit-example"
    override val appVersion = "1.0.0"
    override val deviceDescription: String = "${System.getProperty("os.name")} ${System.getProperty("os.arch")}"
    override fun windowDescription() = "main"
    override fun msSinceProcessStart() = System.currentTimeMillis() - started
}

fun main() {
    Java2dPipeline.configure()
    GuiSession.require("kit-example")
    DesktopPaths.configure("KitExample", "KIT_EXAMPLE_HOME")
    val host = DesktopHost()
    Kit.install(host)
    ClientReporter.install { println("client report: $it") }
    ConsoleTheme.load(host.prefs("appearance"))
    NativeCrashScan.start(DesktopPaths.home, listOf("java"), host.appVersion, ClientReporter::platform)
    val tokens = TokenStore()
    val apiBase = setting("KIT_API_BASE", "kit.api", "http://127.0.0.1:8787")
    val relays = setting("KIT_RELAYS", "kit.relays", "ws://127.0.0.1:7777").split(',').map(String::trim)

    application {
        ReportedWindowErrors {
            Window(onCloseRequest = ::exitApplication, title = "Kit example") {
                UnifiedChrome(fullscreen = false, rowHeight = 40.dp, dark = consoleThemeMode() != ThemeMode.DAY) {
                    Seq1Theme {
                        ProvideConsolePalette {
                            var state by remember { mutableStateOf(tokens.read()) }
                            var unlocked by remember { mutableStateOf(false) }
                            val signIn = remember {
                                Nip46SignIn(host.http, apiBase, "Kit example", apiBase, host::copyToClipboard, { pubkey, token, pairing ->
                                    tokens.write(TokenStore.State(pubkey = pubkey, token = token, pairing = pairing, signer = "nip46"))
                                    state = tokens.read()
                                    unlocked = true
                                }, relays = relays)
                            }
                            when {
                                state.token == null -> LoginScreen(PRODUCT, signIn)
                                !unlocked -> LockScreen(PRODUCT, "") { unlocked = true }
                                else -> SignedIn(state.pubkey.orEmpty())
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SignedIn(pubkey: String) {
    val mode by ConsoleTheme.choice.collectAsState()
    Column(
        Modifier.fillMaxSize().background(consoleColours.page).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Seq1HeaderLockup(PRODUCT)
        Text(runCatching { npubOf(pubkey) }.getOrDefault(pubkey), color = consoleColours.ink)
        AppearanceSwitch(shown = mode ?: consoleThemeMode(), onPick = ConsoleTheme::set)
    }
}
