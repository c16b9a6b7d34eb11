/*
 * Exercises the desktop persistence helpers against a temporary home: a login item that reports
 * itself unavailable on Linux, named preferences that land in prefs/<name>.properties and read
 * back from a new instance, home-directory resolution from OS name and environment, and a token
 * file rewritten and cleared through fresh TokenStore instances. Tests that need the redirected
 * home touch TestHome.user before anything resolves DesktopPaths.
 */
package net.midevio.kit.desktop

import java.io.File
import java.nio.file.Files
import net.midevio.kit.core.SessionToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class StoresTest {
    @Test fun loginItemIsUnavailableOnLinux() {
        val item = LoginItem("net.midevio.kit.test")
        assertFalse(item.available)
        assertFalse(item.setEnabled(true, home = TestHome.user))
        assertFalse(item.isEnabled(TestHome.user))
    }

    @Test fun filePrefsSurviveANewInstance() {
        // Evaluated only for its side effect: initialising TestHome sets user.home and configures
        // DesktopPaths before FilePrefs resolves its directory.
        TestHome.user
        FilePrefs("d5").apply {
            putString("name", "kit"); putFloat("warmth", 0.25f); putBoolean("auto", false)
            // Putting null over an existing key is expected to remove it, which the getString null
            // check below confirms.
            putString("gone", "x"); putString("gone", null)
        }
        // A second instance with the same name has to read from disk, so these asserts show the
        // first instance's writes were persisted.
        val again = FilePrefs("d5")
        assertEquals("kit", again.getString("name"))
        assertEquals(0.25f, again.getFloat("warmth", 1f))
        assertFalse(again.getBoolean("auto", true))
        assertNull(again.getString("gone"))
        assertEquals(true, File(DesktopPaths.home, "prefs/d5.properties").isFile)
    }

    @Test fun desktopPathsFollowConfigure() {
        // With KitTest configured in TestHome, the Linux home falls under .local/share of the temp
        // user dir.
        assertEquals(File(TestHome.user, ".local/share/KitTest"), DesktopPaths.home)
        // When the lookup returns /d for DATA, the Linux case resolves to /d itself; with a null
        // variable name and a null lookup, the Mac OS X case resolves under the user dir's
        // Library/Application Support.
        assertEquals(File("/d"), DesktopPaths.homeFor("A", "Linux", File("/u"), "DATA") { if (it == "DATA") "/d" else null })
        assertEquals(File("/u/Library/Application Support/A"), DesktopPaths.homeFor("A", "Mac OS X", File("/u"), null) { null })
    }

    @Test fun tokenStoreWritesReadsUpdatesAndClears() {
        val file = File(Files.createTempDirectory("tokens").toFile(), "auth.json")
        val token = SessionToken("t", "pk", 1, 2)
        TokenStore(file).write(TokenStore.State(pubkey = "pk", token = token))
        assertEquals(token, TokenStore(file).read().token)
        // The full-state equality below shows update keeps the pubkey and token and changes only
        // signer.
        TokenStore(file).update { it.copy(signer = "nip46") }
        assertEquals(TokenStore.State(pubkey = "pk", token = token, signer = "nip46"), TokenStore(file).read())
        // The file is expected to be readable and writable by its owner only; this check needs a
        // POSIX file system.
        assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())))
        TokenStore(file).clear()
        // After clear, reading yields a default State, the same as a never-written store.
        assertEquals(TokenStore.State(), TokenStore(file).read())
    }
}
