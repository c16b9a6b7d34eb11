package net.midevio.kit.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import net.midevio.kit.core.Nip46Pairing
import net.midevio.kit.core.SessionToken

/**
 * On-disk auth record (`auth.json` under [DesktopPaths.home], mode 0600): the session token,
 * the cached pubkey, the signer, the serialized NIP-46 pairing, the device key and the host
 * pubkey. Because secrets are persisted, the `0600` file mode is load-bearing, see [write].
 */
class TokenStore(private val file: File = File(DesktopPaths.home, "auth.json")) {
  /** Everything persisted for the lifetime of the session. All fields optional. */
  @Serializable
  data class State(
    val pubkey: String? = null,
    val token: SessionToken? = null,
    val pairing: Nip46Pairing? = null,
    val signer: String? = null,
    val deviceKey: String? = null,
    val hostPubkey: String? = null,
  )

  /**
   * Unknown keys are ignored so a file with extra fields still decodes instead of resetting to an
   * empty State.
   */
  private val json = Json { ignoreUnknownKeys = true; prettyPrint = false }
  @Volatile private var cached: State? = null

  @Synchronized fun read(): State {
    cached?.let { return it }
    // Any failure here, such as a missing file or bad JSON, yields an empty State and caches it,
    // so later reads do not retry until write or clear.
    val s = runCatching { json.decodeFromString<State>(file.readText()) }.getOrElse { State() }
    cached = s
    return s
  }

  @Synchronized fun write(s: State) {
    file.parentFile?.mkdirs()
    // Create the temp file as 0600 from the start so it is never readable by others
    // between write and restrict.
    // Best-effort: only succeeds on POSIX; elsewhere we fall through to a plain
    // createNewFile + DesktopPaths.restrict chmod.
    val tmp = File(file.parentFile, file.name + ".tmp")
    // Deleting a leftover temp file first lets createFile apply the 0600 attribute instead of
    // failing.
    Files.deleteIfExists(tmp.toPath())
    runCatching {
      Files.createFile(tmp.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
    }.onFailure { tmp.createNewFile() }
    tmp.writeText(json.encodeToString(State.serializer(), s))
    // The atomic rename means readers see either the old file or the new one, never a partial
    // write.
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    // This covers the fallback path, where the temp file was created with default permissions.
    DesktopPaths.restrict(file, "rw-------")
    cached = s
  }

  /**
   * read and write run under the same reentrant lock, so no other call on this instance can
   * interleave between f's input and its write.
   */
  @Synchronized fun update(f: (State) -> State) = write(f(read()))

  /** Logout / unpair — wipe everything, including the device key. */
  @Synchronized fun clear() {
    file.delete()
    cached = State()
  }
}
